/*
 * Reads and writes strings in one private preferences file named by NAME. setSP writes
 * synchronously with commit, and getSP returns an empty string for a missing key.
 */
package com.caldatra.app.util;

import android.content.Context;

public class SharedPreferencesHelper {
	private static final String NAME = "config";

	public static void setSP(Context context, String key, String value) {
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
				.putString(key, value).commit();
	}

	public static String getSP(Context context, String key) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
				.getString(key, "");
	}
}
