/*
 * Gives every screen the same Volley queue: the first getInstance call creates it, and later calls
 * ignore their context argument and return the same object.
 */
package com.caldatra.app;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley request queue of the app, built on the application context.
 */
public class SingleVolleyRequestQueue {
	private static SingleVolleyRequestQueue instance;
	private RequestQueue requestQueue;

	private SingleVolleyRequestQueue(Context context) {
		// Building on the application context keeps the queue from holding on to whichever screen
		// asked first, since that screen may close.
		requestQueue = Volley.newRequestQueue(context.getApplicationContext());
	}

	public static synchronized SingleVolleyRequestQueue getInstance(Context context) {
		if (instance == null) {
			instance = new SingleVolleyRequestQueue(context);
		}
		return instance;
	}

	public <T> void addToRequestQueue(Request<T> request) {
		requestQueue.add(request);
	}
}
