/*
 * Second registration step: it collects a nickname and a password typed twice, then posts them to
 * the registration endpoint along with the phone number, verification code, type and optional
 * details passed in the launching Intent's extras. The first step fills those extras. onCreate
 * inflates the layout, and initView wires the confirm button, whose checks must all pass before
 * regist is called. A JSON reply with ret 200 closes the screen; any other ret shows the server's
 * msg and keeps the screen open.
 */
package com.caldatra.app.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class Registe1Activity extends BaseActivity{

	private EditText phoneEditText,nickEditText;
	private EditText passwordEditText1;
	private EditText passwordEditText2;
	private Button btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registe1);
		initView();
	}

	public void initView(){

		phoneEditText = (EditText) findViewById(R.id.phone);
		// Phone and nickname are prefilled from extras. A missing extra yields null, which the
		// EditText shows as empty text.
		phoneEditText.setText(getIntent().getStringExtra("phone"));

		nickEditText = (EditText) findViewById(R.id.nickname);
		nickEditText.setText(getIntent().getStringExtra("nickname"));

		passwordEditText1 = (EditText) findViewById(R.id.password1);
		passwordEditText2 = (EditText) findViewById(R.id.password2);

		btn = (Button) findViewById(R.id.confirm);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The checks run in order and stop at the first failure, so each tap shows at most
				// one toast. The phone field is not checked on this screen.
				if(TextUtils.isEmpty(nickEditText.getText())){
					Toast.makeText(getApplicationContext(), "请填写昵称", Toast.LENGTH_SHORT).show();
				}else if(TextUtils.isEmpty(passwordEditText1.getText())){
					Toast.makeText(getApplicationContext(), "请填入密码", Toast.LENGTH_SHORT).show();
				}else if(TextUtils.isEmpty(passwordEditText2.getText())){
					Toast.makeText(getApplicationContext(), "请填入确认密码", Toast.LENGTH_SHORT).show();
				}else if(!passwordEditText1.getText().toString().equals(passwordEditText2.getText().toString())){
					Toast.makeText(getApplicationContext(), "两次输入密码不相同", Toast.LENGTH_SHORT).show();
				}else{
					regist();
				}
			}
		});
	}

	public void regist(){
		String uriStr = ApiUrl.registe;
		String token = Auth.getToken(getApplicationContext());
		// The token is joined with '&', which assumes the base URL already has a query part.
		uriStr+= "&token=" + token;

		final Map<String, String> PARAM = new HashMap<String, String>();

		PARAM.put("phone", phoneEditText.getText().toString());
		// yzm and type are copied from extras even if they are null. The optional fields below are
		// added only when their extra exists, so absent values become missing keys.
		PARAM.put("yzm", getIntent().getStringExtra("yzm"));
		PARAM.put("password", passwordEditText1.getText().toString());
		PARAM.put("nickname", nickEditText.getText().toString());
		PARAM.put("type", getIntent().getStringExtra("type"));
		
		if(getIntent().getStringExtra("shopname")!=null){
			PARAM.put("shopname", getIntent().getStringExtra("shopname"));
		}
		
		if(getIntent().getStringExtra("address")!=null){
			PARAM.put("address", getIntent().getStringExtra("address"));
		}
		
		if(getIntent().getStringExtra("truename")!=null){
			PARAM.put("truename", getIntent().getStringExtra("truename"));
		}
		if(getIntent().getStringExtra("cardno")!=null){
			// The extra named cardno is sent under the request key idcard.
			PARAM.put("idcard", getIntent().getStringExtra("cardno"));
		}
		if(getIntent().getStringExtra("openid")!=null){
			PARAM.put("openid", getIntent().getStringExtra("openid"));
		}
		
		if(getIntent().getStringExtra("email")!=null){
			PARAM.put("email", getIntent().getStringExtra("email"));
		}
		
		CustomRequest jsonObjectRequest = new CustomRequest(Method.POST,
				uriStr, PARAM,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
			            try {
			    			// If ret or msg is missing from the reply, a JSONException is thrown
			    			// and only printed, so the user sees no feedback.
			    			int status = response.getInt("ret");
			            	if(status == 200){
			            		Toast.makeText(getApplicationContext(),"注册成功", Toast.LENGTH_SHORT).show();
			            		// The first step finished itself after launching this one, so
			            		// closing here skips back past both registration screens.
			            		finish();
			            	}else{
			            		Toast.makeText(getApplicationContext(), response.getString("msg"), Toast.LENGTH_SHORT).show();
			            	}

			            } catch (JSONException e) {
			                e.printStackTrace();
			            }

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A network failure is only logged; the screen stays open with its input
						// intact, so the user can tap confirm again.
						Log.e("JsonObjectRequest", String.valueOf(error.getMessage()));
					}
				});
		SingleVolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest);
	}

}
