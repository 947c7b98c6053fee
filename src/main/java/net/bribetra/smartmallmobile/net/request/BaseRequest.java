/*
 * Base for HTTP request jobs that run on DefaultThreadPool. It holds the client, request, streams,
 * message and listener, and reports outcomes to that listener. run here only unregisters this job
 * from the pool. Cancelling sets a flag and aborts the live request; success callbacks are then
 * suppressed, while setFailResult still fires. closeStream releases the streams and shuts down the
 * client's connection manager.
 */
package net.bribetra.smartmallmobile.net.request;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import net.bribetra.smartmallmobile.data.json.JsonData;
import net.bribetra.smartmallmobile.data.json.JsonElement;
import net.bribetra.smartmallmobile.data.json.JsonParser;
import net.bribetra.smartmallmobile.entity.CacheInfo;
import net.bribetra.smartmallmobile.entity.ResponseInfo;
import net.bribetra.smartmallmobile.net.exception.RequestException;
import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;
import net.bribetra.smartmallmobile.net.utils.CacheUtil;
import net.bribetra.smartmallmobile.utils.FileUtil;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class BaseRequest implements Runnable, Serializable {
	private static final long serialVersionUID = 1L;

	public static final String TAG = "BaseRequest";

	protected int mConnectTimeout = 20000;
	protected int mSocketTimeout = 20000;
	
	protected boolean mCancel = false;
	
	protected boolean mError = false;
	
	protected String mVersion = "";
	
	protected DefaultHttpClient mHttpClient = null;
	
	protected HttpUriRequest mRequest = null;
	
	protected InputStream mInputStream = null;
	
	protected OutputStream mOutputStream = null;
	
	protected RequestMessage mMessage = null;
	
	protected BaseRequestListener mListener = null;
	
	protected RequestException mException = null;
	
	public void run() {
		remove();
	}

	protected void setConnectTimeout(int _connectTimeout) {
		mConnectTimeout = _connectTimeout;
	}
	
	protected void setSocketTimeout(int _socketTimeout) {
		mSocketTimeout = _socketTimeout;
	}
	
	public DefaultHttpClient getHttpClient() {
		return mHttpClient;
	}

	public HttpUriRequest getRequest() {
		return mRequest;
	}
	
	public RequestMessage getMessage() {
		return mMessage;
	}
	
	/**
	 * The flag is set before the abort, so any later setSuccessResult call returns false without
	 * calling onSuccess.
	 */
	public void onCancel() {
		mCancel = true;
		
		if (mRequest != null) {
			mRequest.abort();
		}
	}

	public boolean isCancel() {
		return mCancel;
	}
	
	public void onError() {
		mError = true;
	}

	public boolean isError() {
		return mError;
	}

	protected void remove() {
		DefaultThreadPool.getInstance().removeRequest(this);
	}
	
	/**
	 * Returns null when the message's local file does not exist. mMessage must already be set, or
	 * this throws NullPointerException.
	 */
	protected CacheInfo getCacheInfo() {
		CacheInfo cacheInfo = null;
				
		if (FileUtil.isFileExists(mMessage.getLocalFile())){
			cacheInfo = CacheUtil.getCacheInfoFromLocal(mMessage.getLocalFile());
		}
		
		return cacheInfo;
	}
	
	protected CacheInfo getCacheInfo(String result) {
		return CacheUtil.getCacheInfoFromJson(result);
	}
	
	/**
	 * Takes Code and Message from a nested ResponseInfo object when one exists, otherwise from the
	 * top level. If either key is missing or Code is not an integer, it falls back to code 100
	 * with an empty message; for example {"Code":"abc"} gives 100. It returns null only when the
	 * parser yields no JsonData.
	 */
	protected ResponseInfo getResponseInfo(String result){
		ResponseInfo responseInfo = null;
		
		JsonData jsonData = JsonParser.getInstance().readJsonByString(result);
		if(jsonData != null){
			JsonElement responseElement = jsonData.get("ResponseInfo");
			if(responseElement != null){
				responseInfo = new ResponseInfo();
			} else {
				responseInfo = new ResponseInfo();
			}
			
			if(responseElement != null){
				try{
					responseInfo.code = Integer.parseInt(responseElement.get("Code").getValue());
					responseInfo.message = responseElement.get("Message").getValue();
				}catch(Exception e){
					responseInfo.code = 100;
					responseInfo.message = "";
				}
			} else {
				try{
					responseInfo.code = Integer.parseInt(jsonData.get("Code").getValue());
					responseInfo.message = jsonData.get("Message").getValue();
				}catch(Exception e){
					responseInfo.code = 100;
					responseInfo.message = "";
				}
			}
		}
		
		return responseInfo;
	}
	
	protected boolean setSuccessResult(String result) {
		return setSuccessResult(JsonParser.getInstance().readJsonByString(result));
	}
	
	/**
	 * Returns true whenever data is present and the request is not cancelled, even with no
	 * listener. In that case res.req is never filled in.
	 */
	protected boolean setSuccessResult(JsonData jsonData) {
		boolean ret = false;
		
		if (jsonData != null && !isCancel()) {
			RequestSuccessResult res = new RequestSuccessResult();
			res.data = jsonData;
			if (mListener != null) {
				res.req = mMessage;
				mListener.onSuccess(res);
			}
			
			ret = true;
		}
		

		
		return ret;
	}
	
	protected boolean setSuccessResult() {
		boolean ret = false;
		if (!isCancel()) {			
			RequestSuccessResult res = new RequestSuccessResult();
			if (mListener != null) {
				res.req = mMessage;
				mListener.onSuccess(res);
			}
			
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Fires regardless of cancellation and passes whatever mException currently holds, which may
	 * be null.
	 */
	protected void setFailResult() {
		RequestFailResult res = new RequestFailResult();
		res.req = mMessage;
		res.ex = mException;
		if (mListener != null) {		
			mListener.onFail(res);
		}
	}

	
	/**
	 * Output is flushed before closing. Each close failure is logged and skipped so the remaining
	 * resources are still released. Because the fields are nulled, a second call does nothing, and
	 * getHttpClient returns null afterwards.
	 */
	protected void closeStream() {
		if (null != mOutputStream) {
			try {
				mOutputStream.flush();
				mOutputStream.close();
			} catch (Exception e) {
				Log.e(TAG, "output stream close failed!");
			}
			mOutputStream = null;
		}	
		if (null != mInputStream) {
			try {
				mInputStream.close();
			} catch (Exception e) {
				Log.e(TAG, "input stream close failed!");
			}
			mInputStream = null;
		}
		if (null != mHttpClient) {
			mHttpClient.getConnectionManager().shutdown();
			mHttpClient = null;
		}
	}

}
