/*
 * Runs a withdrawal screen. The code button starts a 60-second countdown and posts a code request
 * for the phone taken from the launching intent. The submit button posts amount and code once both
 * fields are filled. Both requests go through post, which tells the answers apart by URL prefix.
 * The countdown timer is shared between the code button and onDestroy, which cancels it.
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
 * Withdraws an amount to the bound Alipay account (extras "alipayuser", "alipayaccount"), with a
 * code sent to the extra "phone"; the extra "amount" is the balance.
 */
public class CashDetailsActivity extends BaseActivity {

	private EditText amountEditText, yzmEditText;
	private TextView yzmBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cash_details);
		findViewById(R.id.back_view).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.name)).setText(getIntent().getStringExtra("alipayuser"));
		((TextView) findViewById(R.id.account)).setText(getIntent().getStringExtra("alipayaccount"));
		amountEditText = (EditText) findViewById(R.id.editText);
		// The balance appears only as a hint; the amount sent is whatever the field holds.
		amountEditText.setHint("可提现" + getIntent().getStringExtra("amount") + "元");
		yzmEditText = (EditText) findViewById(R.id.yzm);
		yzmBtn = (TextView) findViewById(R.id.yzm_btn);
		yzmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button is disabled before the request is sent, so taps during the 60 seconds
				// start no second timer or request; onFinish enables it again.
				yzmBtn.setEnabled(false);
				timer.start();
				Map<String, String> params = new HashMap<String, String>();
				params.put("phone", getIntent().getStringExtra("phone"));
				params.put("type", "1");
				// The code request carries the app token, while the withdrawal below carries the
				// member token saved at login.
				post(ApiUrl.sendMsg + "&token=" + Auth.getToken(getApplicationContext()), params);
			}
		});
		findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks stop at the first empty field, so one tap shows at most one toast;
				// nothing else about the amount is checked before posting.
				if (TextUtils.isEmpty(amountEditText.getText())) {
					Toast.makeText(getApplicationContext(), "请输入提现金额", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(yzmEditText.getText())) {
					Toast.makeText(getApplicationContext(), "请输入验证码", Toast.LENGTH_SHORT).show();
				} else {
					Map<String, String> params = new HashMap<String, String>();
					params.put("amount", amountEditText.getText().toString());
					params.put("yzm", yzmEditText.getText().toString());
					post(ApiUrl.withdraw + "&utoken=" + Auth.getUToken(getApplicationContext()), params);
				}
			}
		});
	}

	/**
	 * Ticks once a second for 60 seconds and shows whole seconds left by integer division, e.g.
	 * 45300 ms left displays 45.
	 */
	private CountDownTimer timer = new CountDownTimer(60000, 1000) {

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

	/** Sends the code request or the withdrawal; a withdrawal that passes closes the screen. */
	private void post(final String url, Map<String, String> params) {
		CustomRequest request = new CustomRequest(Method.POST, url, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// Any ret other than 200 shows the server's msg, for either request.
							if (response.getInt("ret") != 200) {
								Toast.makeText(getApplicationContext(), response.getString("msg"), Toast.LENGTH_SHORT).show();
							} else if (url.startsWith(ApiUrl.sendMsg)) {
								Toast.makeText(getApplicationContext(), "发送成功", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(), "提现申请成功", Toast.LENGTH_SHORT).show();
								// Only a successful withdrawal closes the screen; a sent code
								// leaves the screen open so the code can be typed.
								finish();
							}
						} catch (JSONException e) {
							// A missing ret or msg field is only logged, and the user sees no
							// message.
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network and parse failures reach only the log; no toast is shown, and
						// the countdown keeps running.
						Log.e("JsonObjectRequest", String.valueOf(error.getMessage()));
					}
				});
		SingleVolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(request);
	}

	/** A countdown still running when the screen closes stops with it. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}
}
