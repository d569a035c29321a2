/*
 * Resets a password with two requests that share one post method. getYzm asks the server to send a
 * code to the typed phone, and the success branch keeps the code the server returns in yzmStr. The
 * confirm button compares the typed code with yzmStr before posting phone, code and new password.
 * As a result, a reset can only be posted after a successful code request in this screen's
 * lifetime. post appends the app token to either URL and picks the response branch by comparing
 * the bare URL it was given.
 */
package com.caldatra.app.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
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
 * Sets a new password for a phone after the code sent to it.
 */
public class ForgetPasswordActivity extends BaseActivity {

	private EditText phoneEditText, yzmEditText, passwordEditText1, passwordEditText2;
	private TextView yzmBtn;
	/**
	 * Starts empty and is filled only by a successful code response; until then, a non-empty typed
	 * code never matches it.
	 */
	private String yzmStr = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		findViewById(R.id.back_view).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		phoneEditText = (EditText) findViewById(R.id.phone);
		yzmEditText = (EditText) findViewById(R.id.yzm);
		passwordEditText1 = (EditText) findViewById(R.id.password1);
		passwordEditText2 = (EditText) findViewById(R.id.password2);
		yzmBtn = (TextView) findViewById(R.id.yzm_btn);
		yzmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only an empty phone is rejected; the timer and the request start for any other
				// text.
				if (TextUtils.isEmpty(phoneEditText.getText())) {
					Toast.makeText(getApplicationContext(), "请填入手机号", Toast.LENGTH_SHORT).show();
				} else {
					yzmBtn.setEnabled(false);
					timer.start();
					getYzm();
				}
			}
		});
		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks stop at the first failure, in this order: empty code, code different from
				// the stored one, empty password, then the two passwords differing.
				if (TextUtils.isEmpty(yzmEditText.getText())) {
					Toast.makeText(getApplicationContext(), "请填入验证码", Toast.LENGTH_SHORT).show();
				} else if (!yzmStr.equals(yzmEditText.getText().toString())) {
					Toast.makeText(getApplicationContext(), "验证码输入错误", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(passwordEditText1.getText())) {
					Toast.makeText(getApplicationContext(), "请填入密码", Toast.LENGTH_SHORT).show();
				} else if (!passwordEditText1.getText().toString().equals(passwordEditText2.getText().toString())) {
					Toast.makeText(getApplicationContext(), "两次输入密码不相同", Toast.LENGTH_SHORT).show();
				} else {
					Map<String, String> params = new HashMap<String, String>();
					// The phone is read again at submit time, so it can differ from the number the
					// code was sent to.
					params.put("phone", phoneEditText.getText().toString());
					params.put("yzm", yzmEditText.getText().toString());
					params.put("password", passwordEditText1.getText().toString());
					post(ApiUrl.forgetPassword, params);
				}
			}
		});
	}

	CountDownTimer timer = new CountDownTimer(60000, 1000) {

		public void onTick(long millisUntilFinished) {
			// Shows whole seconds left by integer division, e.g. 30500 ms displays 30; onFinish
			// restores the label and enables the button.
			yzmBtn.setText("重新获取(" + (millisUntilFinished / 1000) + ")");
		}

		public void onFinish() {
			yzmBtn.setEnabled(true);
			yzmBtn.setText("发送验证码");
		}
	};

	public void getYzm() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phoneEditText.getText().toString());
		params.put("type", "1");
		post(ApiUrl.sendMsg, params);
	}

	/** Sends the code request or the new password; the answer decides what the screen does. */
	private void post(final String url, Map<String, String> params) {
		// The token is appended here rather than by callers, so url stays bare and the equals
		// check below can recognise the code request.
		String uriStr = url + "&token=" + Auth.getToken(getApplicationContext());
		CustomRequest jsonObjectRequest = new CustomRequest(Method.POST, uriStr, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") != 200) {
								Toast.makeText(getApplicationContext(), response.getString("msg"), Toast.LENGTH_SHORT).show();
							} else if (url.equals(ApiUrl.sendMsg)) {
								Toast.makeText(getApplicationContext(), "发送成功", Toast.LENGTH_SHORT).show();
								// If data.yzm is missing, the JSONException skips this assignment
								// and the stored code stays as before, even though the success
								// toast has already shown.
								yzmStr = response.getJSONObject("data").getString("yzm");
							} else {
								Toast.makeText(getApplicationContext(), "密码修改成功", Toast.LENGTH_SHORT).show();
								finish();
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
		SingleVolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest);
	}

	/** A countdown still running when the screen closes stops with it. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}
}
