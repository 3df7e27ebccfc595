/*
 * Static wrapper over the private "App.Config" preferences. setup() must run once
 * StaticApplication has a context and before any get or list call, because those calls read the
 * field it sets.
 */
package ru.talriria.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Config {

	public static final String PREFS_NAME = "App.Config";

	private static SharedPreferences sPreferencies = null;

	public static void setup() {
		sPreferencies = StaticApplication.getContext()
									   .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String get(String key) {
		// A missing key reads as an empty string here.
		return sPreferencies.getString(key, "");
	}

	public static String get(String key, String defaultValue) {
		return sPreferencies.getString(key, defaultValue);
	}
	
	public static String list() {
		return Util.mapToString(sPreferencies.getAll());
	}
}
