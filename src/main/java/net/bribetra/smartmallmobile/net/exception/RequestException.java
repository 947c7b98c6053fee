/*
 * Carries a numeric code next to the message so listeners can tell kinds of failure apart; the
 * code is set only by the constructor.
 */
package net.bribetra.smartmallmobile.net.exception;

/**
 * Failure of a request. Codes: 501 offline, an HTTP status other than 200, a reply Code other
 * than 100, 1 for a reply that is not JSON, 2 for a connection or I/O error.
 */
public class RequestException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int mCode;

	public RequestException(int code, String message) {
		super(message);
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}
}
