/*
 * Converts JSON to beans and back through one shared Gson instance, which can be reused across
 * threads.
 */
package com.syrarel.umooctea.util;

import com.google.gson.Gson;

public class GsonUtil {

	private static final Gson GSON = new Gson();

	public static <T> T jsonToBean(String json, Class<T> clazz) {
		return GSON.fromJson(json, clazz);
	}

	public static String beanToJson(Object bean) {
		return GSON.toJson(bean);
	}
}
