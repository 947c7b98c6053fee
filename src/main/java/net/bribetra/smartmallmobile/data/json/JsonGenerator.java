/*
 * Serializes an entity to JSON text by reflection. Every public non-static field, inherited ones
 * included, becomes a member under its field name, and a value that is not a String, Number or
 * Boolean becomes a nested object built the same way. Example: a RemoteDevice whose
 * remoteDevice.MAC is "m" gives {"remoteDevice":{"MAC":"m"}}.
 */
package net.bribetra.smartmallmobile.data.json;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

public class JsonGenerator {

	public static final String TAG = "JsonGenerator";

	private static JsonGenerator mInstance = null;

	private JsonGenerator() {
	}

	public static synchronized JsonGenerator getInstance() {
		if (mInstance == null) {
			mInstance = new JsonGenerator();
		}
		return mInstance;
	}

	/**
	 * Public instance fields under their Java names; nulls are left out. Returns null on failure.
	 */
	public String generateEntityJson(Object entity) {
		// A null entity, or a value JSONObject.put rejects such as a NaN double, throws into the
		// catch and yields null.
		try {
			return toJsonObject(entity).toString();
		} catch (Exception e) {
			Log.e(TAG, "generate json failed", e);
			return null;
		}
	}

	private JSONObject toJsonObject(Object entity) throws Exception {
		JSONObject obj = new JSONObject();
		for (Field field : entity.getClass().getFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			Object value = field.get(entity);
			if (value != null) {
				obj.put(field.getName(), toJsonValue(value));
			}
		}
		return obj;
	}

	private Object toJsonValue(Object value) throws Exception {
		if (value instanceof String || value instanceof Number || value instanceof Boolean) {
			return value;
		}
		return toJsonObject(value);
	}
}
