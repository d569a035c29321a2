/*
 * First registration step: the user enters a phone number, requests an SMS code and may fill in
 * optional shop, address, name, ID card and email fields. getYzm posts the phone and type and
 * stores the code the server returns in yzmStr. Meanwhile a 60-second CountDownTimer keeps the
 * send button disabled. Submit checks the agreement box and compares the typed code with yzmStr,
 * then forwards everything as Intent extras to Registe1Activity and finishes. type and nickname
 * come from this screen's own launching Intent when present.
 */
package com.caldatra.app.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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

public class RegisteActivity extends BaseActivity{

	private View backView;
	private EditText phoneEditText,yzmEditText;
	private TextView yzmBtn;
	private Button submitBtn;
	/**
	 * Stays empty until a send succeeds. An empty code field is rejected first, and any typed text
	 * differs from "", so submit cannot pass before the server has returned a code.
	 */
	private String yzmStr = "";
	/**
	 * Used as both the SMS request type and the registration type. It stays "1" unless the
	 * launching Intent supplies another value.
	 */
	private String type = "1";
	/**
	 * Null when not supplied; the nickname extra passed on is then null, and the next screen
	 * starts with an empty field.
	 */
	private String nickName;
	private CheckBox checkBox;
	private TextView xieyiTextView;
	private EditText shopNameEditText,addressEditText,nameEditText,cardnoEditText,emailEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registe);
		initView();
		initOnclick();
	}

	public void initView(){
		backView = findViewById(R.id.back_view);
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		xieyiTextView = (TextView) findViewById(R.id.xieyi);
		// Underlines the agreement link. Tapping it opens WebViewActivity on ApiUrl.xieyiUrl with
		// a title extra.
		xieyiTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		checkBox = (CheckBox) findViewById(R.id.checkbox);
		
		xieyiTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(RegisteActivity.this,WebViewActivity.class);
				intent.putExtra("url", ApiUrl.xieyiUrl);
				intent.putExtra("title", "用户协议");
				startActivity(intent);
			}
		});
		
		if(getIntent().getStringExtra("type")!=null){
			type  = getIntent().getStringExtra("type");
		}
		if(getIntent().getStringExtra("nickname")!=null){
			nickName = getIntent().getStringExtra("nickname");
		}
		
		

		phoneEditText = (EditText) findViewById(R.id.phone);
		yzmEditText = (EditText) findViewById(R.id.yzm);
		yzmBtn = (TextView) findViewById(R.id.yzm_btn);
		submitBtn = (Button) findViewById(R.id.confirm);
		
		shopNameEditText = (EditText) findViewById(R.id.shop_name);
		addressEditText =   (EditText) findViewById(R.id.address);
		nameEditText	=	(EditText) findViewById(R.id.name);
		cardnoEditText	=  (EditText) findViewById(R.id.cardno);
		emailEditText	= (EditText) findViewById(R.id.email);
	}

	public void initOnclick(){
		yzmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(TextUtils.isEmpty(phoneEditText.getText())){
					Toast.makeText(getApplicationContext(), "请填入手机号", Toast.LENGTH_SHORT).show();
				}else{
					// The button is disabled and the countdown started before the request is sent.
					// A repeat tap therefore cannot send another code for 60 s, even if the
					// request fails, because only onFinish re-enables the button.
					yzmBtn.setEnabled(false);
					timer.start();
					getYzm();
				}
			}
		});

		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!checkBox.isChecked()){
					Toast.makeText(getApplicationContext(), "请勾选用户协议", Toast.LENGTH_SHORT).show();
				}else if(TextUtils.isEmpty(yzmEditText.getText())){
					Toast.makeText(getApplicationContext(), "请填入验证码", Toast.LENGTH_SHORT).show();
				}else if(!yzmStr.equals(yzmEditText.getText().toString())){
					Toast.makeText(getApplicationContext(), "验证码输入错误", Toast.LENGTH_SHORT).show();
				}else{
						Intent intent = new Intent(RegisteActivity.this,Registe1Activity.class);
						intent.putExtra("phone", phoneEditText.getText().toString());
						intent.putExtra("yzm", yzmStr);
						intent.putExtra("type", type);
						intent.putExtra("nickname", nickName);
						// openid is forwarded as-is and may be null; Registe1Activity sends it
						// only when it is non-null.
						intent.putExtra("openid", getIntent().getStringExtra("openid"));
						
						// Optional fields are put only when they are non-empty, so
						// Registe1Activity's null checks leave blank fields out of the request.
						if(!TextUtils.isEmpty(shopNameEditText.getText())){
							intent.putExtra("shopname", shopNameEditText.getText().toString());
						}
						
						if(!TextUtils.isEmpty(addressEditText.getText())){
							intent.putExtra("address", addressEditText.getText().toString());
						}
						
						if(!TextUtils.isEmpty(nameEditText.getText())){
							intent.putExtra("truename", nameEditText.getText().toString());
						}
						if(!TextUtils.isEmpty(cardnoEditText.getText())){
							intent.putExtra("cardno", cardnoEditText.getText().toString());
						}
						
						if(!TextUtils.isEmpty(emailEditText.getText())){
							intent.putExtra("email", emailEditText.getText().toString());
						}
						
						startActivity(intent);
						// Finishing here means that pressing back from the next step does not
						// return to this screen.
						finish();
				}
			}
		});
	}


	/**
	 * Runs 60000 ms in total with ticks every 1000 ms. The label shows whole seconds left: with
	 * 59500 ms remaining, integer division gives 59.
	 */
	CountDownTimer timer = new CountDownTimer(60000, 1000) {

		public void onTick(long millisUntilFinished) {
			yzmBtn.setText("重新获取("+(millisUntilFinished / 1000)+")");
			yzmBtn.setBackgroundResource(R.color.gray);
		}

		public void onFinish() {
			yzmBtn.setEnabled(true);
			yzmBtn.setText("发送验证码");
			yzmBtn.setBackgroundResource(R.color.bg_menu);
		}
	};

	public void getYzm(){
		String uriStr = ApiUrl.sendMsg;
		String token = Auth.getToken(getApplicationContext());
		uriStr+= "&token=" + token;

		final Map<String, String> PARAM = new HashMap<String, String>();

		PARAM.put("phone", phoneEditText.getText().toString());
		PARAM.put("type", type);
		CustomRequest jsonObjectRequest = new CustomRequest(Method.POST,
				uriStr, PARAM,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
			            try {
			    			int status = response.getInt("ret");
			            	if(status == 200){
			            		Toast.makeText(getApplicationContext(), "发送成功", Toast.LENGTH_SHORT).show();
			            		// The code is read from data.yzm. If a key is missing, a
			            		// JSONException is thrown and only printed, and yzmStr keeps its
			            		// old value.
			            		JSONObject data = response.getJSONObject("data");
			            		yzmStr = data.getString("yzm");
			            	}else if(status == 406){
			            		Toast.makeText(getApplicationContext(), response.getString("msg"), Toast.LENGTH_SHORT).show();
			            		Intent intent = new Intent(RegisteActivity.this,LoginActivity.class);
			            		startActivity(intent);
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
						// A network failure is only logged, and the countdown keeps running, so
						// the user must wait out the 60 s before retrying.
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
