/*
 * Entry point for requests. get picks the request class from the message type and hands it to
 * DefaultThreadPool. resolveUrl lets one system property send every request to another server
 * while keeping the path and query.
 */
package net.bribetra.smartmallmobile.net;

import net.bribetra.smartmallmobile.net.request.BaseRequest;
import net.bribetra.smartmallmobile.net.request.DataRequest;
import net.bribetra.smartmallmobile.net.request.ImageRequest;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;
import net.bribetra.smartmallmobile.utils.StringUtils;

public class Net {

	public static final String TAG = "Net";

	private static Net mInstance = null;

	private Net() {
	}

	public static synchronized Net getInstance() {
		if (mInstance == null) {
			mInstance = new Net();
		}
		return mInstance;
	}

	/**
	 * Queues the request on DefaultThreadPool; the listener is called on a worker thread.
	 */
	public void get(RequestMessage msg, RequestDataListener listener) {
		BaseRequest request;
		// Only the exact type "image" gives an ImageRequest; any other type, null included,
		// becomes a DataRequest.
		if ("image".equals(msg.getType())) {
			request = new ImageRequest(msg, listener);
		} else {
			request = new DataRequest(msg, listener);
		}
		DefaultThreadPool.getInstance().execute(request);
	}

	/**
	 * When the system property smartmall.server is set, replaces the url's scheme://host[:port]
	 * by its value. Otherwise, or for a url without scheme, returns the url unchanged.
	 */
	public static String resolveUrl(String url) {
		String server = System.getProperty("smartmall.server");
		if (url == null || StringUtils.isBlank(server)) {
			return url;
		}
		int schemeEnd = url.indexOf("://");
		if (schemeEnd < 0) {
			return url;
		}
		int pathStart = url.length();
		// The host part ends at the first '/', '?' or '#' after "://". With none, the whole url is
		// host and only the server is returned.
		for (int i = schemeEnd + 3; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c == '/' || c == '?' || c == '#') {
				pathStart = i;
				break;
			}
		}
		return server + url.substring(pathStart);
	}
}
