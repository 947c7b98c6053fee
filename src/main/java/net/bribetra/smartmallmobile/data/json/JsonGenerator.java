package net.bribetra.smartmallmobile.data.json;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonGenerator {

	public static final String TAG = "JsonGenerator";

	private static JsonGenerator sInstance = null;

	private JsonGenerator() {
	}

	public static synchronized JsonGenerator getInstance() {
		if (sInstance == null) {
			sInstance = new JsonGenerator();
		}
		return sInstance;
	}

	/**
	 * Public instance fields under their Java names; nulls are left out. Returns null on failure.
	 */
	public String generateEntityJson(Object entity) {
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
			field.setAccessible(true);
			Object value = field.get(entity);
			if (value != null) {
				obj.put(field.getName(), toJsonValue(value));
			}
		}
		return obj;
	}

	private Object toJsonValue(Object value) throws Exception {
		if (value == null) {
			return JSONObject.NULL;
		}
		if (value instanceof String || value instanceof Number || value instanceof Boolean) {
			return value;
		}
		if (value instanceof Character || value instanceof Enum) {
			return value.toString();
		}
		if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>) value) {
				array.put(toJsonValue(item));
			}
			return array;
		}
		if (value.getClass().isArray()) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < Array.getLength(value); i++) {
				array.put(toJsonValue(Array.get(value, i)));
			}
			return array;
		}
		return toJsonObject(value);
	}
}
