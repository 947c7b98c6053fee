/*
 * Wraps the root JSON object in a JsonElement and forwards top-level lookups to it. The
 * package-private constructor means only this package, through JsonParser, builds one.
 */
package net.bribetra.smartmallmobile.data.json;

import java.util.List;

import org.json.JSONObject;

/**
 * A parsed JSON document whose root is an object.
 */
public class JsonData {

	private final JsonElement mRoot;

	JsonData(JSONObject root) {
		mRoot = new JsonElement(root);
	}

	/**
	 * Top-level member, or null when absent.
	 */
	public JsonElement get(String key) {
		return mRoot.get(key);
	}

	/**
	 * Top-level array in order, or null when absent or not an array.
	 */
	public List<JsonElement> getArray(String key) {
		return mRoot.getArray(key);
	}
}
