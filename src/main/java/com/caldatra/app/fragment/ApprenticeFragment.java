/*
 * Shows the member's apprentice counts and income, and lets them share an invite link to WeChat or
 * WeChat Moments. onCreateView looks up the views and then queues the member-info request. Its
 * response fills the four counters, keeps the member number as the tag of todayShoutuTextView, and
 * sets btn's tag, which decides what a tap does. Picking a target in the popup builds ShareParams
 * whose URL ends in that number and hands them to JShare; each result comes back as a toast
 * through handler. The request runs again whenever the fragment is shown after being hidden.
 */
package com.caldatra.app.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.PlatActionListener;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.api.ShareParams;
import cn.jiguang.share.wechat.Wechat;
import cn.jiguang.share.wechat.WechatMoments;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caldatra.app.ApiUrl;
import com.caldatra.app.Auth;
import com.caldatra.app.R;
import com.caldatra.app.SingleVolleyRequestQueue;
import com.caldatra.app.util.CustomRequest;
import com.caldatra.app.widget.SelectSharePopupWindow;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ApprenticeFragment extends Fragment {

	private View view;
	private Button btn;

	private TextView todayShoutuTextView;
	private TextView totalShoutuTextView;
	private TextView todayIncomeTextView;
	private TextView totalIncomeTextView;

	/**
	 * Replaced by a new window on every enabled tap; picItemsOnClick dismisses whichever window
	 * this field holds, so it must be the one last shown.
	 */
	private SelectSharePopupWindow picWindow;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_apprentice, container, false);
		// initView must run before getMemberInfo, because the response callback writes straight
		// into the view fields that initView assigns.
		initView();
		getMemberInfo();
		return view;
	}
	
	public void initView(){
		
		btn = (Button) view.findViewById(R.id.btn);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tag comes from the member-info response. "1" means isshoutu was "1" and only
				// shows the upgrade toast. "2" opens the share picker; without an answer yet the tap
				// does nothing.
				if("1".equals(v.getTag())){
					Toast.makeText(getActivity().getApplicationContext(), "您暂时不能收徒，请升级会员", Toast.LENGTH_SHORT).show();
				}else if(v.getTag() != null){
					picWindow = new SelectSharePopupWindow(getActivity(), picItemsOnClick);
					picWindow.showAtLocation(view.findViewById(R.id.btn), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
			}
		});
		
		todayShoutuTextView = (TextView) view.findViewById(R.id.today_shoutu);
		totalShoutuTextView = (TextView) view.findViewById(R.id.total_shoutu);
		todayIncomeTextView = (TextView) view.findViewById(R.id.today_income);
		totalIncomeTextView = (TextView) view.findViewById(R.id.total_income);
	}
	
	/**
	 * Built with the default constructor, so it is bound to the looper of the thread that creates
	 * the fragment. Share callbacks send their text here, so every toast is shown on that thread.
	 */
	@SuppressLint("HandlerLeak")
	 private Handler handler = new Handler() {
		 public void handleMessage(android.os.Message msg) {
			 String text = (String) msg.obj;
			 Toast.makeText(view.getContext().getApplicationContext(), text, Toast.LENGTH_SHORT).show();
		 };
	 };
	
	//拉取会员信息
	public void getMemberInfo(){
		String utoken = Auth.getUToken(getActivity().getApplicationContext());
		String url = ApiUrl.memberInfo + "&utoken=" + utoken;
		CustomRequest jsonObjectRequest = new CustomRequest(Method.POST, url, null,
               new Response.Listener<JSONObject>() {
           @Override
           public void onResponse(JSONObject response) {
           	try {
					int ret = response.getInt("ret");
					// Any other ret is ignored: no toast appears, and the views keep what an
					// earlier response wrote.
					if(ret == 200){
						JSONObject obj = response.getJSONObject("data");
						
						todayIncomeTextView.setText(obj.getString("todayamount") + "元");
						totalIncomeTextView.setText(obj.getString("totalamount") + "元");
						totalShoutuTextView.setText(obj.getString("totalshoutu") + "人");
						todayShoutuTextView.setText(obj.getString("todayshoutu") + "人");
						// The number stays on this view so the share picker can append it to
						// ApiUrl.shareUrl; for number "1024" the shared link is ApiUrl.shareUrl
						// followed by 1024.
						todayShoutuTextView.setTag(obj.getString("number"));
						
						// Any isshoutu value other than "1", such as "0", gives tag "2" and
						// enables sharing; a missing key throws before either tag is set.
						if(obj.getString("isshoutu").equals("1")){
							btn.setTag("1");
						}else{
							btn.setTag("2");
						}
					}
				} catch (JSONException e) {
					// A missing or mistyped field stops the block here: views set earlier keep the
					// new values, while later ones, including btn's tag, stay as they were.
					e.printStackTrace();
				}
           }
       }, new Response.ErrorListener() {
           @Override
           public void onErrorResponse(VolleyError error) {
               // A network failure is only logged, so if the first request fails the button has no
               // tag and taps do nothing.
               Log.e("JsonObjectRequest", String.valueOf(error.getMessage()));
           }
       });
		SingleVolleyRequestQueue.getInstance(getActivity()).addToRequestQueue(jsonObjectRequest);
	}
	
	//为弹出窗口实现监听类
	private View.OnClickListener picItemsOnClick = new View.OnClickListener() {
	@Override
    public void onClick(View v) {
		// The popup is closed first, so it goes away whichever item was tapped, even one that
		// falls to default.
		picWindow.dismiss();
        switch (v.getId()) {
        	case R.id.friend_view:
        		ShareParams sp = new ShareParams();
        		sp.setImageUrl("http://pic2.nipic.com/20090424/1242397_110033072_2.jpg");
        		sp.setTitle("这个app可以赚钱哦，大家赶紧来下载吧");
        		sp.setText("使用汇文app分享文章阅读，就可轻松赚钱，快来领取吧");
        		sp.setShareType(Platform.SHARE_WEBPAGE);
        		// This tag was set by the same response that gave btn its tag, and the picker
        		// opens only once btn's tag is non-null.
        		sp.setUrl(ApiUrl.shareUrl+todayShoutuTextView.getTag().toString());
        		JShareInterface.share(Wechat.Name, sp, mPlatActionListener);
        		
        		break;
            case R.id.cycle_view:
            	
            	ShareParams sp2 = new ShareParams();
        		sp2.setImageUrl("http://pic2.nipic.com/20090424/1242397_110033072_2.jpg");
        		sp2.setTitle("这个app可以赚钱哦，大家赶紧来下载吧");
        		sp2.setText("使用汇文app分享文章阅读，就可轻松赚钱，快来领取吧");
        		sp2.setShareType(Platform.SHARE_WEBPAGE);
        		sp2.setUrl(ApiUrl.shareUrl+todayShoutuTextView.getTag().toString());
        		JShareInterface.share(WechatMoments.Name, sp2, mPlatActionListener);
            	break;
            default:
                break;
        	}
   	}
	};
	
	private PlatActionListener mPlatActionListener = new PlatActionListener() {

		@Override
		public void onError(Platform platform, int action, int errorCode, Throwable error) {
			if(handler != null){
				Message msg = handler.obtainMessage();
				msg.obj = "分享失败:" + error.getMessage();
				handler.sendMessage(msg);
			}
			
		}

		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
			if(handler != null){
				Message msg = handler.obtainMessage();
				msg.obj = "分享成功";
				handler.sendMessage(msg);
			}
		}

		@Override
		public void onCancel(Platform platform, int action) {
			if(handler != null){
				Message msg = handler.obtainMessage();
				msg.obj = "分享取消";
				handler.sendMessage(msg);
			}
			
		}
	};
	
	 @Override
    public void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);
        // Only the change to visible fetches again, so the counts and btn's tag are current each
        // time the fragment is shown after a hide.
        if (!isHidden) {
              getMemberInfo();
        }
 }  
}
