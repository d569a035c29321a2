/*
 * Logs a member in with a phone number and an SMS code. Tapping the code button needs a phone
 * number; it then disables the button, starts a 60-second countdown and posts a send-code request
 * whose successful reply stores the returned code in yzmStr. Submitting compares the typed code
 * with yzmStr and posts a login request only on a match. A ret of 200 saves the returned utoken in
 * shared preferences and opens MainActivity, while leaving by the back row or the back key returns
 * to LoginActivity.
 */
package com.caldatra.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.caldatra.app.ApiUrl;
import com.caldatra.app.Auth;
import com.caldatra.app.R;
import com.caldatra.app.SingleVolleyRequestQueue;
import com.caldatra.app.util.CustomRequest;
import com.caldatra.app.util.SharedPreferencesHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickLoginActivity extends BaseActivity {
	private View backView;
	private EditText phoneEditText;
	private EditText yzmEditText;
	private TextView yzmBtn;
	private Button submitBtn;
	/**
	 * Starts empty, so until a code reply arrives, any non-empty entry is reported as wrong.
	 */
	private String yzmStr = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_login);
		initView();
		initOnclick();
	}

	public void initView() {
		backView = findViewById(R.id.back_view);
		backView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(QuickLoginActivity.this,
						LoginActivity.class);
				startActivity(intent);
				finish();
			}
		});
		phoneEditText = (EditText) findViewById(R.id.phone);
		yzmEditText = (EditText) findViewById(R.id.yzm);
		yzmBtn = (TextView) findViewById(R.id.yzm_btn);
		submitBtn = (Button) findViewById(R.id.confirm);
	}

	public void initOnclick() {
		yzmBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(phoneEditText.getText())) {
					Toast.makeText(getApplicationContext(), "请填入手机号",
							Toast.LENGTH_SHORT).show();
				} else {
					// The button stays disabled until the timer's onFinish, so no second code can
					// be requested during the 60 seconds. The timer runs whether or not the
					// request succeeds.
					yzmBtn.setEnabled(false);
					timer.start();
					getYzm();
				}

			}

		});
		submitBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(yzmEditText.getText())) {
					Toast.makeText(getApplicationContext(), "请填入验证码",
							Toast.LENGTH_SHORT).show();
				} else if (!yzmStr.equals(yzmEditText.getText().toString())) {
					Toast.makeText(getApplicationContext(), "验证码输入错误",
							Toast.LENGTH_SHORT).show();
				} else {
					quickLogin();
				}

			}
		});
	}

	/**
	 * The typed code goes in the "password" field with type "2", and the URL carries the app token
	 * from getToken rather than a user token.
	 */
	public void quickLogin() {
		String token = Auth.getToken(getApplicationContext());
		String url = ApiUrl.memberLogin + "&token=" + token;
		Map<String, String> map = new HashMap<String, String>();
		map.put("phone", phoneEditText.getText().toString());
		map.put("password", yzmEditText.getText().toString());
		map.put("type", "2");
		CustomRequest jsonObjectRequest = new CustomRequest(Method.POST, url,
				map, new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// 登陆
							if (response.getInt("ret") == 200) {
								String utoken = response.getJSONObject("data")
										.getString("utoken");
								// Saved before MainActivity starts, so it is already in
								// preferences when the next screen opens.
								SharedPreferencesHelper.setSP(
										getApplicationContext(), "utoken",
										utoken);
								Toast.makeText(getApplicationContext(), "登录成功",
										Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(
										QuickLoginActivity.this,
										MainActivity.class);
								startActivity(intent);
								finish();
							} else {
								Toast.makeText(getApplicationContext(),
										(response.getString("msg")),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("JsonObjectRequest", String.valueOf(error.getMessage()));
					}
				});

		SingleVolleyRequestQueue.getInstance(getApplicationContext())
				.addToRequestQueue(jsonObjectRequest);
	}

	public void getYzm() {
		String token = Auth.getToken(getApplicationContext());
		String url = ApiUrl.sendMsg + "&token=" + token;
		Map<String, String> map = new HashMap<String, String>();
		map.put("phone", phoneEditText.getText().toString());
		// Type "1" marks this as the send-code request; the phone number is sent as typed, with no
		// format check.
		map.put("type", "1");
		CustomRequest jsonObjectRequest = new CustomRequest(Method.POST, url,
				map, new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 200) {
								JSONObject object = response
										.getJSONObject("data");
								yzmStr = object.getString("yzm");
							} else {
								Toast.makeText(getApplicationContext(),
										(response.getString("msg")),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("JsonObjectRequest", String.valueOf(error.getMessage()));
					}
				});

		SingleVolleyRequestQueue.getInstance(getApplicationContext())
				.addToRequestQueue(jsonObjectRequest);
	}

	/**
	 * Counts down 60 seconds in one-second ticks. The label shows whole seconds by integer
	 * division; for example, 59500 ms left shows 59.
	 */
	CountDownTimer timer = new CountDownTimer(1000 * 60, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
			yzmBtn.setText("重新获取(" + millisUntilFinished / 1000 + ")");
		}

		@Override
		public void onFinish() {
			yzmBtn.setEnabled(true);
			yzmBtn.setText("发送验证码");
		}
	};

	/**
	 * A back key press opens LoginActivity and closes this screen. The method returns false for
	 * every key, so no key event is reported as consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(QuickLoginActivity.this,
					LoginActivity.class);
			startActivity(intent);
			finish();

		}
		return false;
	}

	/** A countdown still running when the screen closes stops with it. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}
}
