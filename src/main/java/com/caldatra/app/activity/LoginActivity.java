/*
 * Runs the launch screen: onCreate builds the views through initView, and one onClick routes the
 * four buttons by view id. The login branch checks that both fields are filled, then login posts
 * phone, password and type "1" with the app token. A ret of 200 saves the returned member token
 * under "utoken", where Auth.getUToken reads it for later screens. It then opens MainActivity and
 * closes this screen.
 */
package com.caldatra.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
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

/**
 * The launcher: logs in with phone and password and links to quick login, register and
 * forget password.
 */
public class LoginActivity extends BaseActivity implements OnClickListener {
	private EditText phoneEditText;
	private EditText passwordEditText;
	private Button loginBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
	}

	public void initView() {
		phoneEditText = (EditText) findViewById(R.id.phone);
		passwordEditText = (EditText) findViewById(R.id.password);
		loginBtn = (Button) findViewById(R.id.login);
		loginBtn.setOnClickListener(this);
		findViewById(R.id.quick_login).setOnClickListener(this);
		findViewById(R.id.regeist).setOnClickListener(this);
		findViewById(R.id.forget_password).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			// Phone is checked before password, so an empty phone reports only the phone.
			if (TextUtils.isEmpty(phoneEditText.getText())) {
				Toast.makeText(getApplicationContext(), "请填入手机号",
						Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(passwordEditText.getText())) {
				Toast.makeText(getApplicationContext(), "请填入密码",
						Toast.LENGTH_SHORT).show();
			} else {
				login();
			}
			break;
		case R.id.quick_login:
			// Quick login replaces this screen. Register and forget password open on top of it and
			// return here when they close.
			startActivity(new Intent(LoginActivity.this, QuickLoginActivity.class));
			finish();
			break;
		case R.id.regeist:
			startActivity(new Intent(LoginActivity.this, RegisteActivity.class));
			break;
		case R.id.forget_password:
			startActivity(new Intent(LoginActivity.this, ForgetPasswordActivity.class));
			break;
		}
	}

	public void login() {
		String token = Auth.getToken(getApplicationContext());
		String url = ApiUrl.memberLogin + "&token=" + token;
		Map<String, String> map = new HashMap<String, String>();
		map.put("phone", phoneEditText.getText().toString());
		map.put("password", passwordEditText.getText().toString());
		map.put("type", "1");
		CustomRequest jsonObjectRequest = new CustomRequest(Method.POST, url,
				map, new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 200) {
								// The member token is saved before MainActivity starts because
								// later screens read it through Auth; if data.utoken is missing,
								// nothing is saved or opened.
								String utoken = response.getJSONObject("data")
										.getString("utoken");
								SharedPreferencesHelper.setSP(
										getApplicationContext(), "utoken",
										utoken);
								Toast.makeText(getApplicationContext(), "登录成功",
										Toast.LENGTH_SHORT).show();
								startActivity(new Intent(LoginActivity.this,
										MainActivity.class));
								finish();
							} else {
								// Any other ret leaves the screen open and shows the server's msg.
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
						// Network and parse failures reach only the log, and the user sees no
						// message.
						Log.e("JsonObjectRequest", String.valueOf(error.getMessage()));
					}
				});

		SingleVolleyRequestQueue.getInstance(getApplicationContext())
				.addToRequestQueue(jsonObjectRequest);
	}
}
