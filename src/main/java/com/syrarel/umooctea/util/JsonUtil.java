package com.syrarel.umooctea.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lenient JSONObject readers: a missing or null key gives 0, false, "" or null instead of throwing.
 */
public class JsonUtil {

	public static boolean exists(JSONObject jo, String key) {
		return jo.has(key) && !jo.isNull(key);
	}

	public static int getInt(JSONObject jo, String key) {
		return exists(jo, key) ? jo.optInt(key) : 0;
	}

	public static float getFloat(JSONObject jo, String key) {
		return exists(jo, key) ? (float) jo.optDouble(key, 0) : 0;
	}

	public static boolean getBoolean(JSONObject jo, String key) {
		return exists(jo, key) && jo.optBoolean(key);
	}

	public static String getString(JSONObject jo, String key) {
		return exists(jo, key) ? jo.optString(key) : "";
	}

	/**
	 * Accepts milliseconds or a "yyyy-MM-dd[ HH:mm:ss]" text; null when missing or unreadable.
	 */
	public static Date getDate(JSONObject jo, String key) {
		if (!exists(jo, key)) {
			return null;
		}
		Object value = jo.opt(key);
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		String text = value.toString();
		try {
			return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/** The array's elements as they are (Integer, String, ...), in order. */
	@SuppressWarnings("unchecked")
	public static <T> ArrayList<T> jsonArrayToList(JSONArray ja) throws JSONException {
		ArrayList<T> list = new ArrayList<T>();
		for (int i = 0; i < ja.length(); i++) {
			list.add((T) ja.get(i));
		}
		return list;
	}
}
