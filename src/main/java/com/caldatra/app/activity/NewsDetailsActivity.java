/*
 * Shows one article. onCreate binds the header views and the WebView, then getData posts the
 * article id from the launching intent with the member token. On ret 200, the data object fills
 * the title, time and view count, and its content is rendered as HTML. Any other ret shows the
 * server's msg.
 */
package com.caldatra.app.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caldatra.app.ApiUrl;
import com.caldatra.app.Auth;
import com.caldatra.app.R;
import com.caldatra.app.SingleVolleyRequestQueue;
import com.caldatra.app.util.CustomRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the article of the extra "id" and shows it; the read is credited to the member.
 */
public class NewsDetailsActivity extends BaseActivity {
	private TextView titleTextView, timeTextView, readTextView;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_details);
		findViewById(R.id.back_view).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleTextView = (TextView) findViewById(R.id.title1);
		timeTextView = (TextView) findViewById(R.id.time);
		readTextView = (TextView) findViewById(R.id.read_num);
		webView = (WebView) findViewById(R.id.webview);
		getData();
	}

	public void getData() {
		String url = ApiUrl.newsDetails + "&utoken=" + Auth.getUToken(getApplicationContext());
		Map<String, String> map = new HashMap<String, String>();
		// getStringExtra yields null when the extra is absent, and that null goes into the
		// parameter map as the id.
		map.put("id", getIntent().getStringExtra("id"));
		CustomRequest jsonObjectRequest = new CustomRequest(Method.POST, url, map,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 200) {
								JSONObject obj = response.getJSONObject("data");
								titleTextView.setText(obj.getString("title"));
								timeTextView.setText(obj.getString("time"));
								// The view count is shown as the server's string plus a fixed
								// suffix, with no number formatting.
								readTextView.setText(obj.getString("views") + "阅读");
								// Loading with the host as base lets relative links and images in
								// the content resolve against the backend, and naming utf-8 makes
								// non-ASCII text render.
								webView.loadDataWithBaseURL(ApiUrl.host,
										obj.getString("content"), "text/html", "utf-8", null);
							} else {
								Toast.makeText(getApplicationContext(), response.getString("msg"),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Failures reach only the log, so the header and page stay blank.
						Log.e("JsonObjectRequest", String.valueOf(error.getMessage()));
					}
				});
		SingleVolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest);
	}
}
