/*
 * Wraps one org.json value (JSONObject, JSONArray, String, Number, Boolean or JSONObject.NULL) and
 * gives access by key. A key or type that does not fit returns null instead of throwing.
 */
package net.bribetra.smartmallmobile.data.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One JSON node: object, array or scalar.
 */
public class JsonElement {

	private final Object mValue;

	JsonElement(Object value) {
		mValue = value;
	}

	/**
	 * Member of an object node, or null when absent (or this is no object).
	 */
	public JsonElement get(String key) {
		// has() is true for a key mapped to JSON null, so that key yields an element whose
		// getValue is null. A missing key yields null, so get(k).getValue() throws only when k is
		// missing.
		if (mValue instanceof JSONObject && ((JSONObject) mValue).has(key)) {
			return new JsonElement(((JSONObject) mValue).opt(key));
		}
		return null;
	}

	/**
	 * Strings as is, numbers and booleans as text, JSON null as null.
	 */
	public String getValue() {
		if (mValue == null || mValue == JSONObject.NULL) {
			return null;
		}
		// An object or array comes back as its JSON text.
		return mValue.toString();
	}

	/**
	 * Array member in order, or null when absent or not an array.
	 */
	public List<JsonElement> getArray(String key) {
		if (!(mValue instanceof JSONObject)) {
			return null;
		}
		JSONArray array = ((JSONObject) mValue).optJSONArray(key);
		if (array == null) {
			return null;
		}
		List<JsonElement> list = new ArrayList<JsonElement>();
		for (int i = 0; i < array.length(); i++) {
			list.add(new JsonElement(array.opt(i)));
		}
		return list;
	}
}
