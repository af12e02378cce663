package com.torrotix.commons.webext.util;

import org.codehaus.jettison.json.JSONObject;

/**
 * Reads optional values of a JSON object: each answers null when the key is absent or null.
 */
public class JSONUtilities {

	private static boolean present(JSONObject json, String key) {
		return json.has(key) && !json.isNull(key);
	}

	public static Integer getIntegerFromJsonObject(JSONObject json, String key) {
		return present(json, key) ? Integer.valueOf(json.optInt(key)) : null;
	}

	public static String getStringFromJsonObject(JSONObject json, String key) {
		return present(json, key) ? json.optString(key) : null;
	}

	public static JSONObject getJsonObjectFromJsonObject(JSONObject json, String key) {
		return present(json, key) ? json.optJSONObject(key) : null;
	}

	public static Boolean getBooleanFromJsonObject(JSONObject json, String key) {
		return present(json, key) ? Boolean.valueOf(json.optBoolean(key)) : null;
	}
}
