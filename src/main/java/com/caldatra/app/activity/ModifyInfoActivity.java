/*
 * Shows one of three edit forms, chosen by the integer "type" extra of the launching intent:
 * nickname (1), Alipay binding confirmed by an SMS code (2), or master binding (3). onCreate
 * inflates the layout, initView caches the views and wires the back and clear buttons, then
 * initIntent hides the two unused sections, pre-fills fields from extras and attaches the submit
 * handler for the chosen form. Each submit handler checks that its fields are non-empty and posts
 * them through the shared Volley queue, with a token appended to the URL. A response whose "ret"
 * is 200 sets an activity result whose code equals the type, carries the saved value under
 * "result", and closes the screen.
 */
package com.caldatra.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity serves all three forms, and the shared submit button gets at most one click
 * listener, set in initIntent.
 */
public class ModifyInfoActivity extends BaseActivity {

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_modify_info);
    // initView must run first, because initIntent reads every view field that initView assigns.
    initView();
    initIntent();
}

private View backView;

/**
 * Each form keeps its section view so that initIntent can hide it with GONE; the EditTexts inside
 * stay in the view tree either way.
 */
private View nickView;
private EditText nickEditText;
private ImageView delImg;

private View maseterView;
private EditText masterEditText;

private View alipayView;
private EditText alipayuserEditText;
private EditText alipayaccountEditText;

/**
 * Only the type 2 flow attaches listeners to the code field and its send button.
 */
private EditText yzmEditText;
private TextView yzmBtn;
/**
 * Shared submit button; what a tap does depends entirely on the listener initIntent sets for the
 * current type.
 */
private Button btn;
public void initView(){
    backView = findViewById(R.id.back_view);

    backView.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View arg0) {
            finish();

        }
    });
    btn = (Button)findViewById(R.id.btn);


    nickView = findViewById(R.id.nickname_view);
    nickEditText = (EditText)findViewById(R.id.nickname);
    delImg = (ImageView)findViewById(R.id.nick_del);
    // Clearing only empties the nickname field; nothing is sent until the submit button is tapped.
    delImg.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View arg0) {
            nickEditText.setText("");

        }
    });

    maseterView = findViewById(R.id.maseter_view);
    masterEditText = (EditText)findViewById(R.id.maseter_name);

    yzmEditText = (EditText)findViewById(R.id.yzm);
    yzmBtn = (TextView)findViewById(R.id.yzm_btn);

    alipayView = findViewById(R.id.alipay_view);
    alipayuserEditText = (EditText)findViewById(R.id.alipayuser);//支付宝账户名
    alipayaccountEditText = (EditText)findViewById(R.id.alipayaccount);//支付宝账号

}
/**
 * Sixty-second countdown ticking once per second, started when a code is requested. onTick shows
 * the whole seconds left by integer division, so 42500 ms left shows 42. The button stays disabled
 * until onFinish re-enables it and restores its text and color. The timer is built with the
 * activity, but it only touches yzmBtn after a click, and by then initView has set that field.
 */
private CountDownTimer timer = new CountDownTimer(60000, 1000) {

    @Override
    public void onTick(long millisUntilFinished) {
       yzmBtn.setText("重新获取("+millisUntilFinished/1000+")");
       yzmBtn.setBackgroundResource(R.color.gray);

    }

    @Override
    public void onFinish() {
        yzmBtn.setEnabled(true);
        yzmBtn.setText("发送验证码");
        yzmBtn.setBackgroundResource(R.color.bg_menu);

    }
};
public void initIntent(){
    Intent intent = this.getIntent();
    // A missing extra yields 0, which matches no case. All three sections then stay visible, and
    // the submit button has no listener.
    int type = intent.getIntExtra("type", 0);
    switch(type){
        case 1: alipayView.setVisibility(View.GONE);
                maseterView.setVisibility(View.GONE);
                String nickname = intent.getStringExtra("nickname");
                // Without a nickname extra, the field keeps whatever text the layout gives it.
                if(nickname!=null){
                    nickEditText.setText(nickname);
                }
                btn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(TextUtils.isEmpty(nickEditText.getText())) {
                            Toast.makeText(getApplicationContext(), "请输入昵称", Toast.LENGTH_SHORT).show();
                        }
                        else{
                            modifyNick(nickEditText.getText().toString());
                        }

                    }
                });
                break;
        case 2: nickView.setVisibility(View.GONE);
                maseterView.setVisibility(View.GONE);
                String alipayuser = this.getIntent().getStringExtra("alipayuser");
                // phone is final so the click listener below can capture it. The code is sent to
                // this number from the intent, not to anything the user types.
                final String phone = intent.getStringExtra("phone");
                // The account field is filled only when the user name extra is present.
                if(alipayuser!=null){
                    alipayuserEditText.setText(alipayuser);
                    alipayaccountEditText.setText(intent.getStringExtra("alipayaccount"));
                }
                yzmBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Disabling before starting the timer and sending keeps a second tap from
                        // starting another countdown or request. The button stays disabled for the
                        // full minute whatever the request's outcome.
                        yzmBtn.setEnabled(false);
                        timer.start();
                        getYzm(phone);

                    }
                });
                btn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The checks run in order and stop at the first empty field, so each tap
                        // shows at most one toast.
                        if(TextUtils.isEmpty(alipayuserEditText.getText())) {
                            Toast.makeText(getApplicationContext(), "请输入用户名", Toast.LENGTH_SHORT).show();
                        }
                        else if(TextUtils.isEmpty(alipayaccountEditText.getText())){
                            Toast.makeText(getApplicationContext(), "请输入支付宝账号", Toast.LENGTH_SHORT).show();
                        }
                        else if(TextUtils.isEmpty(yzmEditText.getText())){
                            Toast.makeText(getApplicationContext(), "请输入验证码", Toast.LENGTH_SHORT).show();
                        }
                        else{
                            bangdingAlipay();
                        }

                    }
                });
                break;
        case 3: nickView.setVisibility(View.GONE);
                alipayView.setVisibility(View.GONE);
                // The extra is read twice from the same intent; the field is only overwritten when
                // it is present.
                if(getIntent().getStringExtra("masterid")!=null){
                    masterEditText.setText(getIntent().getStringExtra("masterid"));
                }
                btn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(TextUtils.isEmpty(masterEditText.getText())) {
                            Toast.makeText(getApplicationContext(), "请输入师傅编号", Toast.LENGTH_SHORT).show();
                        }
                        else{
                            bangdingMaster();
                        }

                    }
                });
                break;
    }
}
/**
 * Posts the nickname to the modifyNickName URL with the user token from getUToken. Only ret 200 is
 * acted on: a toast, result code 1 with the new name under "result", and finish. Any other ret
 * leaves the screen open with no message, and network errors are only logged.
 */
public void modifyNick(final String nickname){
    String token = Auth.getUToken(getApplicationContext());
    String url  = ApiUrl.modifyNickName + "&utoken=" +token;
    Map<String,String> params = new HashMap<String,String>();
    params.put("nickname", nickname);
    CustomRequest jsonObjectRequest = new CustomRequest(Method.POST,url, params,
    new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // getInt throws JSONException when "ret" is missing or not numeric. The catch
                // below only prints it, so the screen stays as it was.
                int ret = response.getInt("ret");
                if(ret==200){
                    Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
                    Intent data = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("result", nickname);
                    data.putExtras(bundle);
                    // The result code matches the type that opened the screen, so the caller can
                    // tell which value came back.
                    ModifyInfoActivity.this.setResult(1, data);
                    finish();
                }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // String.valueOf turns a null error message into the text "null", so the log call
                // always gets a string.
                Log.e("JsonObjectRequest", String.valueOf(error.getMessage()));
            }
        });
    SingleVolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest);
}

/**
 * Unlike the other requests, this one appends the token from getToken rather than getUToken. It
 * sends the phone number with "type" fixed to "1". Success shows a toast, and any other ret shows
 * the server's "msg". The running countdown does not depend on the outcome.
 */
public void getYzm(final String phone){
        String token = Auth.getToken(getApplicationContext());
        String url = ApiUrl.sendMsg +"&token="+token;
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("type", "1");
        CustomRequest jsonObjectRequest = new CustomRequest(Method.POST,
            url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int ret = response.getInt("ret");
                    if(ret==200){
                        Toast.makeText(getApplicationContext(), "发送成功", Toast.LENGTH_SHORT).show();

                    }
                    else{
                        Toast.makeText(getApplicationContext(), response.getString("msg"), Toast.LENGTH_SHORT).show();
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
    // A failed request only logs here, so the user must wait for the countdown before asking
    // again.
    SingleVolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }
/**
 * Sends the three field values under the keys alipayuser, alipayaccount and yzm, read when the
 * button is tapped. On ret 200 it sets result code 2, with the account under "result" and the user
 * name under "alipayuser". Any other ret shows the server's "msg" and keeps the screen open for
 * another try.
 */
public void bangdingAlipay(){
    String utoken = Auth.getUToken(getApplicationContext().getApplicationContext());
    String url = ApiUrl.bangdingAlipay + "&utoken="+utoken;
    Map<String, String> params = new HashMap<String, String>();
    params.put("alipayuser", alipayuserEditText.getText().toString());
    params.put("alipayaccount", alipayaccountEditText.getText().toString());
    params.put("yzm", yzmEditText.getText().toString());
    CustomRequest request = new CustomRequest(Method.POST, url, params, new Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            try {
                int ret = response.getInt("ret");
                if(ret==200){
                    Toast.makeText(getApplicationContext(), "绑定支付宝账号成功", Toast.LENGTH_SHORT).show();
                    Intent data = new Intent();
                    Bundle bundle = new Bundle();
                    // Both values are read from the fields again when the response arrives, so
                    // edits made while the request was in flight show up in the result.
                    bundle.putString("result", alipayaccountEditText.getText().toString());
                    bundle.putString("alipayuser", alipayuserEditText.getText().toString());
                    data.putExtras(bundle);
                    ModifyInfoActivity.this.setResult(2, data);
                    finish();
                }
                else{
                    Toast.makeText(getApplicationContext(), response.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e("JsonObjectRequest", String.valueOf(error.getMessage()));
        }
    });
    SingleVolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(request);
}
/**
 * Sends the entered value under "masterid". On ret 200 it sets result code 3 with that value under
 * "result" and finishes. Otherwise it shows the server's "msg" and the form stays editable.
 */
public void bangdingMaster(){
    String utoken = Auth.getUToken(getApplicationContext().getApplicationContext());
    String url = ApiUrl.bangdingMaster + "&utoken="+utoken;
    Map<String, String> params = new HashMap<String, String>();
    params.put("masterid", masterEditText.getText().toString());
    CustomRequest request = new CustomRequest(Method.POST, url, params, new Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            try {
                int ret = response.getInt("ret");
                if(ret==200){
                    Toast.makeText(getApplicationContext(), "绑定师傅账号成功", Toast.LENGTH_SHORT).show();
                    Intent data = new Intent();
                    Bundle bundle = new Bundle();
                    // Like the Alipay case, the value is read from the field at response time
                    // rather than taken from what was sent.
                    bundle.putString("result", masterEditText.getText().toString());
                    data.putExtras(bundle);
                    ModifyInfoActivity.this.setResult(3,data);
                    finish();
                }
                else{
                    Toast.makeText(getApplicationContext(), response.getString("msg"), Toast.LENGTH_SHORT).show();

                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e("JsonObjectRequest", String.valueOf(error.getMessage()));
        }
    });
    // The request only queues here; the listeners above run later, when the shared queue delivers
    // the response.
    SingleVolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(request);

}

/** A countdown still running when the screen closes stops with it. */
@Override
protected void onDestroy() {
    super.onDestroy();
    // The timer is a field, so cancelling it here stops a countdown started by any tap on this
    // screen.
    timer.cancel();
}
}
