/*
 * Shows the member's profile, balance and income, hosts three record tabs, and opens the
 * withdrawal screen. A RadioGroup and a ViewPager of three TabRecordFragment pages are kept in
 * step both ways: a radio click moves the pager, and a page change checks the matching radio. The
 * member-info request fills the header views. Only then does it give btn a click listener, which
 * reads the Alipay fields from that same response. The request runs again whenever the fragment is
 * shown after being hidden.
 */
package com.caldatra.app.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caldatra.app.ApiUrl;
import com.caldatra.app.Auth;
import com.caldatra.app.R;
import com.caldatra.app.SingleVolleyRequestQueue;
import com.caldatra.app.activity.CashDetailsActivity;
import com.caldatra.app.adapter.TabFragmentAdapter;
import com.caldatra.app.util.CustomRequest;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CashFragment extends Fragment implements View.OnClickListener,ViewPager.OnPageChangeListener {

	private View view;
	
	private RadioGroup rg;
	private RadioButton rb1;
	private RadioButton rb2;
	private RadioButton rb3;
	
	private ViewPager vp;
	private TabFragmentAdapter adapter;
	private List<Fragment> fragments = new ArrayList<Fragment>();
	
	private ImageView headImg;
	private TextView nickNameTextView;
	private TextView numberTextView;
	private TextView balanceTextView;
	private TextView todayIncomeTextView;
	private TextView totalIncomeTextView;
	private Button btn;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_cash, container, false);
		initView();
		return view;
	}
	
	public void initView(){
		rg = (RadioGroup) view.findViewById(R.id.rg);
		vp = (ViewPager) view.findViewById(R.id.viewpager);
		rb1 = (RadioButton) view.findViewById(R.id.apprentice_record);
		rb2 = (RadioButton) view.findViewById(R.id.today_record);
		rb3 = (RadioButton) view.findViewById(R.id.cash_record);
		
		rb1.setOnClickListener(this);
		rb2.setOnClickListener(this);
		rb3.setOnClickListener(this);
		
		// Checking the first radio matches page 0, which initViewPager sets as the pager's
		// starting item.
		rg.check(R.id.apprentice_record);
		
		initViewPager();
		
		headImg = (ImageView) view.findViewById(R.id.head);
		nickNameTextView = (TextView) view.findViewById(R.id.nickname);
		numberTextView = (TextView)	view.findViewById(R.id.number);
		balanceTextView = (TextView) view.findViewById(R.id.amount);
		todayIncomeTextView = (TextView) view.findViewById(R.id.today_income);
		totalIncomeTextView = (TextView) view.findViewById(R.id.total_income);
		
		btn = (Button) view.findViewById(R.id.btn);
		// Called last, after every view field is assigned, because the response writes into them.
		getMemberInfo();
	}
	
	public void initViewPager(){
		// Page order and type use different numbering. Page 0 gets type "2", page 1 gets type "1"
		// and page 2 gets type "3", each passed in the page's arguments Bundle.
		TabRecordFragment fragment1 = new TabRecordFragment();
		Bundle b1 = new Bundle();
		b1.putString("type", "2");
		fragment1.setArguments(b1);
		fragments.add(fragment1);
		
		TabRecordFragment fragment2 = new TabRecordFragment();
		Bundle b2 = new Bundle();
		b2.putString("type", "1");
		fragment2.setArguments(b2);
		fragments.add(fragment2);
		
		TabRecordFragment fragment3 = new TabRecordFragment();
		Bundle b3 = new Bundle();
		b3.putString("type", "3");
		fragment3.setArguments(b3);
		fragments.add(fragment3);
		
		adapter = new TabFragmentAdapter(
				getActivity().getFragmentManager(), fragments);
		vp.setAdapter(adapter);
		// With a limit of 1, the pages next to the current one stay created, so from page 1 all
		// three are kept.
		vp.setOffscreenPageLimit(1);
		vp.setCurrentItem(0);
		vp.setOnPageChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		// Radio ids map to pages 0, 1 and 2 in the order the fragments were added to the list; the
		// true argument animates the move.
		switch (v.getId()) {
		case R.id.apprentice_record:
			vp.setCurrentItem(0, true);
			break;
		case R.id.today_record:
			vp.setCurrentItem(1, true);
			break;
		case R.id.cash_record:
			vp.setCurrentItem(2, true);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}
	
	@Override
	public void onPageSelected(int position) {
		// Mirrors onClick so that a swipe checks the matching radio. When a radio click moves the
		// pager, this checks the radio that is already checked.
		switch (position) {
		case 0:
			rg.check(R.id.apprentice_record);
			break;
		case 1:
			rg.check(R.id.today_record);
			break;
		case 2:
			rg.check(R.id.cash_record);
			break;
		default:
			break;
		}
	}
	
	//拉取会员信息
	public void getMemberInfo(){
		String utoken = Auth.getUToken(getActivity().getApplicationContext());
		// Same endpoint and token handling as the apprentice screen. A ret other than 200 leaves
		// the header and btn as they were.
		String url = ApiUrl.memberInfo + "&utoken=" + utoken;
		CustomRequest jsonObjectRequest = new CustomRequest(Method.POST, url, null,
               new Response.Listener<JSONObject>() {
           @Override
           public void onResponse(JSONObject response) {
           	try {
					int ret = response.getInt("ret");
					if(ret == 200){
						final JSONObject obj = response.getJSONObject("data");
						nickNameTextView.setText(obj.getString("nickname"));
						numberTextView.setText(obj.getString("number"));
						// A balance of "12.50" is shown as 12.50元, and the same string is what the
						// withdrawal screen receives as amount.
						balanceTextView.setText(obj.getString("balance")+"元");
						todayIncomeTextView.setText(obj.getString("todayamount")+"元");
						totalIncomeTextView.setText(obj.getString("totalamount")+"元");
						ImageLoader.getInstance().displayImage(obj.getString("headimg"), headImg);
						
						// The listener is set only after a successful response, so until then a
						// tap on btn does nothing. Each later response replaces it with one bound
						// to the newer data.
						btn.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								try {
									// An empty alipayuser shows a toast asking the member to bind
									// an Alipay account in their profile, and the withdrawal
									// screen does not open.
									if(obj.getString("alipayuser") == null  || "".equals(obj.getString("alipayuser"))){
										Toast.makeText(getActivity(), "请先往我的资料里绑定支付宝账号", Toast.LENGTH_SHORT).show();
									}else{
										Intent intent = new Intent(getActivity(),CashDetailsActivity.class);
										// The Alipay name and account, phone and balance all come
										// from the response object captured when this listener was
										// set, not from a new fetch.
										intent.putExtra("alipayuser", obj.getString("alipayuser"));//支付宝姓名
										intent.putExtra("alipayaccount", obj.getString("alipayaccount"));
										intent.putExtra("phone", obj.getString("phone"));
										intent.putExtra("amount", obj.getString("balance"));
										startActivity(intent);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
           }
       }, new Response.ErrorListener() {
           @Override
           public void onErrorResponse(VolleyError error) {
               // Failures are only logged; btn keeps whatever listener an earlier response gave
               // it.
               Log.e("JsonObjectRequest", String.valueOf(error.getMessage()));
           }
       });
		SingleVolleyRequestQueue.getInstance(getActivity()).addToRequestQueue(jsonObjectRequest);
	}
	
	@Override
	public void onHiddenChanged(boolean isHidden) {
		super.onHiddenChanged(isHidden);
		// Only becoming visible fetches again, so the balance is current each time the fragment is
		// shown after a hide.
		if (!isHidden) {
			getMemberInfo();
		}
	}  
}
