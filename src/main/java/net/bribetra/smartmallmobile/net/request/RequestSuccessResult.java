/*
 * Pairs a succeeded RequestMessage with the JsonData parsed for it, if any.
 */
package net.bribetra.smartmallmobile.net.request;

import net.bribetra.smartmallmobile.data.json.JsonData;

public class RequestSuccessResult {

	/** Unset for image requests. */
	public JsonData data;

	public RequestMessage req;
}
