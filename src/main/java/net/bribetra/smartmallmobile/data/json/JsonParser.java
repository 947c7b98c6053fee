/*
 * Turns JSON text, or the contents of a file, into a JsonData when the root value is an object.
 * Every failure is logged and becomes null, whether it is a missing file, an I/O error or
 * malformed text. The file path reads the whole file into memory, decodes it as UTF-8 and then
 * reuses the string parsing.
 */
package net.bribetra.smartmallmobile.data.json;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonParser {

	public static final String TAG = "JsonParser";

	private static JsonParser mInstance = null;

	private JsonParser() {
	}

	public static synchronized JsonParser getInstance() {
		if (mInstance == null) {
			mInstance = new JsonParser();
		}
		return mInstance;
	}

	/**
	 * Returns null when the text is not a JSON object.
	 */
	public JsonData readJsonByString(String json) {
		JsonData data = null;

		if (json != null) {
			try {
				// nextValue reads one value. A root that is an array or a plain string leaves data
				// null, and empty text throws into the catch.
				Object value = new JSONTokener(json).nextValue();
				if (value instanceof JSONObject) {
					data = new JsonData((JSONObject) value);
				}
			} catch (Exception e) {
				Log.w(TAG, "not json");
			}
		}

		return data;
	}

	/**
	 * Returns null when the file is missing or does not hold a JSON object.
	 */
	public JsonData readJson(String localFilePath) {
		if (localFilePath == null || !new File(localFilePath).isFile()) {
			return null;
		}

		InputStream in = null;
		try {
			in = new FileInputStream(localFilePath);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			// Decoding happens only after all bytes are read, so a multi-byte character split
			// across two 4096-byte chunks still decodes correctly.
			return readJsonByString(new String(out.toByteArray(), "UTF-8"));
		} catch (Exception e) {
			Log.e(TAG, "read " + localFilePath + " failed");
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					Log.e(TAG, "close failed");
				}
			}
		}
	}
}
