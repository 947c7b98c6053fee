/*
 * Outcome callbacks for one request; a cancelled DataRequest reports no failure.
 */
package net.bribetra.smartmallmobile.net.request;

public interface BaseRequestListener {

	void onSuccess(RequestSuccessResult result);

	void onFail(RequestFailResult result);
}
