/*
 * Holds a request's parameters and headers in two insertion-ordered maps; adding an existing key
 * replaces its value but keeps its first position. The getters return the live maps, not copies.
 */
package net.bribetra.smartmallmobile.net.request;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class RequestParameter implements Serializable {
	private static final long serialVersionUID = 1L;

	private LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();

	private LinkedHashMap<String, String> mHeaders = new LinkedHashMap<String, String>();

	public void addParam(String key, String value) {
		mParams.put(key, value);
	}

	public void addHeader(String name, String value) {
		mHeaders.put(name, value);
	}

	public LinkedHashMap<String, String> getParams() {
		return mParams;
	}

	public LinkedHashMap<String, String> getHeaders() {
		return mHeaders;
	}
}
