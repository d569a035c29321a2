package com.caldatra.app;

import android.content.Context;

import com.caldatra.app.util.SharedPreferencesHelper;

/**
 * Tokens kept in the app's preferences: the member token that login saves under "utoken", and
 * the app token sent before login.
 */
public class Auth {

	public static String getUToken(Context context) {
		return SharedPreferencesHelper.getSP(context, "utoken");
	}

	public static String getToken(Context context) {
		return SharedPreferencesHelper.getSP(context, "token");
	}
}
