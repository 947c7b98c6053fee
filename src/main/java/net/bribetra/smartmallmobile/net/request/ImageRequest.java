/*
 * Streams one request's url into a ".tmp" file beside its local path and renames it into place
 * only when complete, so the final path never holds a partly written body. run checks cancellation
 * and connectivity before downloading. Every failure deletes the temp file and goes through fail.
 * The finally block always closes the streams and calls remove, however run ends.
 */
package net.bribetra.smartmallmobile.net.request;

import java.io.File;
import java.io.FileOutputStream;

import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.exception.RequestException;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobile.utils.FileUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Downloads the url to getLocalFile() through a ".tmp" file that is renamed when complete.
 */
public class ImageRequest extends BaseRequest {
	private static final long serialVersionUID = 1L;

	public static final String TAG = "ImageRequest";

	// Failure code of our own: 2 connection or I/O error.
	private static final int CODE_IO = 2;

	public ImageRequest(RequestMessage message, BaseRequestListener listener) {
		mMessage = message;
		mListener = listener;
	}

	@Override
	public void run() {
		try {
			if (isCancel()) {
				return;
			}
			if (!ConnectionUtil.getInstance().isConnected()) {
				// Code 501 is reported here before any connection is tried; the other failure
				// codes are CODE_IO or the HTTP status.
				fail(new RequestException(501, "network unavailable"));
				return;
			}

			String local = mMessage.getLocalFile();
			File tmp = new File(local + ".tmp");
			try {
				download(tmp);
				if (!tmp.renameTo(new File(local))) {
					throw new RequestException(CODE_IO, "rename failed: " + local);
				}
			} catch (RequestException e) {
				tmp.delete();
				fail(e);
				return;
			} catch (Exception e) {
				tmp.delete();
				// Any other exception, such as an IOException or timeout from the client, is
				// wrapped with CODE_IO and its toString as the message.
				fail(new RequestException(CODE_IO, String.valueOf(e)));
				return;
			}
			setSuccessResult();
		} finally {
			closeStream();
			remove();
		}
	}

	private void download(File tmp) throws Exception {
		mHttpClient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(mHttpClient.getParams(), mConnectTimeout);
		HttpConnectionParams.setSoTimeout(mHttpClient.getParams(), mSocketTimeout);

		mRequest = new HttpGet(Net.resolveUrl(mMessage.getUrl()));
		// Checked again after setup; the exception only serves to reach cleanup, because fail
		// reports nothing for a cancelled request.
		if (isCancel()) {
			throw new RequestException(CODE_IO, "cancelled");
		}

		HttpResponse response = mHttpClient.execute(mRequest);
		int status = response.getStatusLine().getStatusCode();
		if (status != 200) {
			// Any status but 200, for example 404, becomes the failure code itself, with the
			// status line's reason phrase as the message.
			throw new RequestException(status, response.getStatusLine().getReasonPhrase());
		}

		File parent = tmp.getParentFile();
		if (parent != null && !parent.exists()) {
			FileUtil.createDir(parent.getPath());
		}
		mInputStream = response.getEntity().getContent();
		mOutputStream = new FileOutputStream(tmp);
		byte[] buf = new byte[8192];
		int n;
		while ((n = mInputStream.read(buf)) != -1) {
			mOutputStream.write(buf, 0, n);
		}
		// Closed before the rename.
		closeStream();
	}

	private void fail(RequestException e) {
		// A cancelled request reports nothing.
		if (isCancel()) {
			return;
		}
		mException = e;
		setFailResult();
	}
}
