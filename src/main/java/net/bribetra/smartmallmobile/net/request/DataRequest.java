/*
 * Runs one JSON request on a pool thread. It first checks for cancellation, then answers from the
 * local cache file when a TTL rule there has not expired and the message is not forced. Otherwise
 * it checks connectivity, sends the request, and checks the HTTP status and the reply's Code. A
 * TTL reply is stored in the cache file before success is reported. Every failure becomes a
 * RequestException passed to fail(), and closeStream and remove run in the finally block on every
 * path, early returns included.
 */
package net.bribetra.smartmallmobile.net.request;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Map;

import net.bribetra.smartmallmobile.entity.CacheInfo;
import net.bribetra.smartmallmobile.entity.ResponseInfo;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.exception.RequestException;
import net.bribetra.smartmallmobile.net.utils.CacheUtil;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * A JSON request: GET with the params as query string, or POST with the "json" param as body.
 */
public class DataRequest extends BaseRequest {
	private static final long serialVersionUID = 1L;

	public static final String TAG = "DataRequest";

	// Failure codes of our own: 1 the reply is not JSON, 2 connection or I/O error.
	private static final int CODE_NOT_JSON = 1;
	private static final int CODE_IO = 2;

	public DataRequest(RequestMessage message, BaseRequestListener listener) {
		mMessage = message;
		mListener = listener;
	}

	@Override
	public void run() {
		try {
			// Checked first so a request cancelled while queued does no work.
			if (isCancel()) {
				return;
			}
			// A forced request skips reading the cache but still writes a fresh TTL reply through
			// saveCache.
			if (!mMessage.isForceRequest() && answerFromCache()) {
				return;
			}
			if (!ConnectionUtil.getInstance().isConnected()) {
				fail(new RequestException(501, "network unavailable"));
				return;
			}

			String body;
			try {
				// Status failures from execute already arrive as RequestExceptions with the status
				// as code. Timeouts and other I/O errors reach the second catch.
				body = execute();
				ResponseInfo info = getResponseInfo(body);
				if (info == null) {
					throw new RequestException(CODE_NOT_JSON, "reply is not JSON");
				}
				// Only Code 100 counts as success; for example, a reply with Code 101 fails with
				// code 101 and the reply's message.
				if (info.code != 100) {
					throw new RequestException(info.code, info.message);
				}
				// Written before success is reported. A failed write is only logged and does not
				// stop success.
				saveCache(body);
			} catch (RequestException e) {
				fail(e);
				return;
			} catch (Exception e) {
				fail(new RequestException(CODE_IO, String.valueOf(e)));
				return;
			}
			setSuccessResult(body);
		} finally {
			closeStream();
			remove();
		}
	}

	private String execute() throws Exception {
		// A new client for every run, with connect and read timeouts taken from the base class
		// fields.
		mHttpClient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(mHttpClient.getParams(), mConnectTimeout);
		HttpConnectionParams.setSoTimeout(mHttpClient.getParams(), mSocketTimeout);

		// resolveUrl may swap scheme and host when the smartmall.server property is set.
		String url = Net.resolveUrl(mMessage.getUrl());
		RequestParameter params = mMessage.getParams();
		if ("POST".equalsIgnoreCase(mMessage.getMethod())) {
			HttpPost post = new HttpPost(url);
			// Params other than "json" are not sent in a POST, and a missing "json" gives an empty
			// body.
			String json = params.getParams().get("json");
			post.setEntity(new StringEntity(json != null ? json : "", "UTF-8"));
			mRequest = post;
		} else {
			mRequest = new HttpGet(appendQuery(url, params.getParams()));
		}
		for (Map.Entry<String, String> header : params.getHeaders().entrySet()) {
			mRequest.setHeader(header.getKey(), header.getValue());
		}
		// This is the last check before the network call. The exception it throws is dropped by
		// fail(), because the request is cancelled.
		if (isCancel()) {
			throw new RequestException(CODE_IO, "cancelled");
		}

		HttpResponse response = mHttpClient.execute(mRequest);
		int status = response.getStatusLine().getStatusCode();
		if (status != 200) {
			// Any status other than 200, 204 included, fails with the status as code, for example
			// 404 with its reason phrase.
			throw new RequestException(status, response.getStatusLine().getReasonPhrase());
		}
		return response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
	}

	private static String appendQuery(String url, Map<String, String> params) throws Exception {
		if (params.isEmpty()) {
			return url;
		}
		StringBuilder sb = new StringBuilder(url);
		// Example: ".../index.php?c=api&a=yungou" with id=1 gives "...&a=yungou&id=1". A null
		// value is sent as "id=", and URLEncoder writes a space as '+'.
		sb.append(url.indexOf('?') >= 0 ? '&' : '?');
		boolean first = true;
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (!first) {
				sb.append('&');
			}
			first = false;
			String value = param.getValue() != null ? param.getValue() : "";
			sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(value, "UTF-8"));
		}
		return sb.toString();
	}

	/**
	 * Answers from the local file while its TTL has not expired.
	 */
	private boolean answerFromCache() {
		String cached = null;
		try {
			CacheInfo cacheInfo = getCacheInfo();
			if (cacheInfo != null && CacheUtil.TYPE_TTL.equals(cacheInfo.type)
					&& !CacheUtil.isExpired(cacheInfo.expire)) {
				// A missing or unreadable file throws into the catch and leaves cached null, so
				// the request goes to the network.
				cached = readFile(mMessage.getLocalFile());
			}
		} catch (Exception e) {
			Log.e(TAG, "read cache failed");
		}
		// The cache answers only when setSuccessResult accepts the cached text; otherwise run
		// continues to the network.
		return cached != null && setSuccessResult(cached);
	}

	/**
	 * Keeps a TTL reply in the local file with its expiry date in place of the TTL.
	 */
	private void saveCache(String body) {
		try {
			CacheInfo cacheInfo = getCacheInfo(body);
			if (cacheInfo == null || !CacheUtil.TYPE_TTL.equals(cacheInfo.type)) {
				return;
			}
			Calendar cal = Calendar.getInstance();
			// Example: ttl 600 at 12:00:00 gives an expiry date of 12:10:00.
			cal.add(Calendar.SECOND, cacheInfo.ttl);
			String saved = CacheUtil.saveExpireTime(body, cacheInfo.ttl, cal.getTime());
			// Unchanged means no expiry date went in (TTL not first): such a file would never expire.
			if (!saved.equals(body)) {
				writeFile(mMessage.getLocalFile(), saved);
			}
		} catch (Exception e) {
			Log.e(TAG, "save cache failed");
		}
	}

	private void fail(RequestException e) {
		// A cancelled request reports nothing.
		if (isCancel()) {
			return;
		}
		mException = e;
		setFailResult();
	}

	private static String readFile(String path) throws Exception {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}

	private static void writeFile(String path, String text) throws Exception {
		File parent = new File(path).getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		// Opening without append truncates, so the file holds only the new text.
		OutputStream out = new FileOutputStream(path);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
