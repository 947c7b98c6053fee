/*
 * Pairs a failed RequestMessage with the RequestException that describes the failure.
 */
package net.bribetra.smartmallmobile.net.request;

import net.bribetra.smartmallmobile.net.exception.RequestException;

public class RequestFailResult {

	public RequestMessage req;

	/** Never null. */
	public RequestException ex;
}
