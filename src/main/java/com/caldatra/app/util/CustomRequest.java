/*
 * Adapts Volley's Request to form posts with JSON answers. The constructor stores the parameter
 * map that Volley reads through getParams. parseNetworkResponse turns the body into a JSONObject
 * on a Volley worker thread, and deliverResponse hands it to the success listener. Decoding or
 * parsing failures become a ParseError and go to the error listener given to the superclass.
 */
package com.caldatra.app.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the given map as form parameters (nothing for null) and hands the JSON answer on.
 */
public class CustomRequest extends Request<JSONObject> {
	private Listener<JSONObject> listener;
	private Map<String, String> params;

	public CustomRequest(int method, String url, Map<String, String> params,
			Listener<JSONObject> listener, ErrorListener errorListener) {
		super(method, url, errorListener);
		this.listener = listener;
		this.params = params;
	}

	@Override
	protected Map<String, String> getParams() {
		return params;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the response headers, falling back to UTF-8 when none is
			// named.
			String json = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			// The response's cache headers are kept with the parsed object so Volley can cache it
			// by them.
			return Response.success(new JSONObject(json),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		// Volley delivers on the main thread, so listeners can update views directly.
		listener.onResponse(response);
	}
}
