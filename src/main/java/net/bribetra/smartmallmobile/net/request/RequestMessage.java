/*
 * Describes one network request as a serializable value. The url, method, type and parameters are
 * fixed at construction. The grouping tag, priority, cache bypass and target file can be set
 * afterwards. DefaultThreadPool orders requests by priority and cancels them by belong tag, and
 * ImageRequest writes to getLocalFile.
 */
package net.bribetra.smartmallmobile.net.request;

import java.io.Serializable;

import net.bribetra.smartmallmobile.net.utils.CacheUtil;

public class RequestMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mUrl;

	/** "GET" or "POST" */
	private String mMethod;

	/** "data" or "image" */
	private String mType;

	private RequestParameter mParams;

	/**
	 * Group tag matched by DefaultThreadPool.cancelThreadByBelong; a request left at null is never
	 * matched.
	 */
	private String mBelong = null;

	/** A higher value runs first. */
	private int mPriority = 1;

	private boolean mForceRequest = false;

	private String mLocalFile = null;

	public RequestMessage(String url, String method, String type, RequestParameter params) {
		mUrl = url;
		mMethod = method;
		mType = type;
		// Null params become an empty RequestParameter, so getParams never returns null.
		mParams = params != null ? params : new RequestParameter();
	}

	public String getUrl() {
		return mUrl;
	}

	public String getMethod() {
		return mMethod;
	}

	public String getType() {
		return mType;
	}

	public RequestParameter getParams() {
		return mParams;
	}

	public void setBelong(String belong) {
		mBelong = belong;
	}

	public String getBelong() {
		return mBelong;
	}

	public void setPriority(int priority) {
		mPriority = priority;
	}

	public int getPriority() {
		return mPriority;
	}

	/**
	 * true: skip the local data cache and always ask the server.
	 */
	public void setForceRequest(boolean forceRequest) {
		mForceRequest = forceRequest;
	}

	public boolean isForceRequest() {
		return mForceRequest;
	}

	/**
	 * The download goes to path + ".tmp" and is renamed to path when complete.
	 */
	public void setLocalFileWithTmp(String path) {
		mLocalFile = path;
	}

	/**
	 * The set file, or by default the one CacheUtil derives from the type and url.
	 */
	public String getLocalFile() {
		if (mLocalFile == null) {
			// Derived once and cached, so later calls return the same path.
			mLocalFile = CacheUtil.parseUrlToLocal(mType, mUrl);
		}
		return mLocalFile;
	}
}
