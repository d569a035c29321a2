/*
 * Shows two ranking lists in swipeable pages under a header with the member's head image,
 * nickname, number and total income. Two TabRankFragment pages, given type "1" and "2" through
 * their arguments, sit in a ViewPager. Tapping a radio button moves the pager, and a page change
 * checks the matching button, which keeps the two in step. The header is filled by a member-info
 * request sent once the views are bound.
 */
package com.caldatra.app.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.caldatra.app.adapter.TabFragmentAdapter;
import com.caldatra.app.fragment.TabRankFragment;
import com.caldatra.app.util.CustomRequest;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RankActivity extends BaseActivity implements OnClickListener,
		OnPageChangeListener {
	private View backView;
	private TextView numberTextView;
	private ImageView headImg;
	private TextView nickNameTextView;
	private TextView balanceTextView;
	private RadioButton rb1, rb2;// 定义两个RadioButton，两个选项卡
	private RadioGroup rg;// 定义一个RadioGroup,将两个RadioButton封装进去
	private ViewPager vp;// 定义ViewPager，对应每个选项
	private List<Fragment> fragments = new ArrayList<Fragment>();// 定义要装fragment的列表
	private TabFragmentAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rank);
		initView();
	}

	public void initView() {
		backView = findViewById(R.id.back_view);
		backView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rg = (RadioGroup) findViewById(R.id.rg);
		vp = (ViewPager) findViewById(R.id.viewpager);
		rb1 = (RadioButton) findViewById(R.id.income_rank);
		rb2 = (RadioButton) findViewById(R.id.shoutu_rank);
		rb1.setOnClickListener(this);
		rb2.setOnClickListener(this);
		// Checks the first tab before the pager is set up, matching the pager's start page 0.
		rg.check(R.id.income_rank);
		initViewPager();
		headImg = (ImageView) findViewById(R.id.head);
		nickNameTextView = (TextView) findViewById(R.id.nickname);
		numberTextView = (TextView) findViewById(R.id.number);
		balanceTextView = (TextView) findViewById(R.id.income);
		getMemberInfo();
	}

	/**
	 * Fragment order fixes the page index: page 0 is type "1" (income_rank button) and page 1 is
	 * type "2" (shoutu_rank button).
	 */
	public void initViewPager() {
		TabRankFragment recordFragment = new TabRankFragment();
		Bundle bundle = new Bundle();
		bundle.putString("type", "1");// 这里通过Bundle传值到fragment
		recordFragment.setArguments(bundle);
		fragments.add(recordFragment);// 增加要跳转的fragment

		TabRankFragment recordFragment2 = new TabRankFragment();
		Bundle bundle2 = new Bundle();
		bundle2.putString("type", "2");// 这里通过Bundle传值到fragment
		recordFragment2.setArguments(bundle2);
		fragments.add(recordFragment2);// 增加要跳转的fragment
		adapter = new TabFragmentAdapter(getFragmentManager(), fragments);
		vp.setAdapter(adapter);// 设置适配器
		// With only two pages, a limit of 1 keeps the neighbouring page alive, so swiping back
		// does not rebuild its list.
		vp.setOffscreenPageLimit(1);// 设置两侧保留的页面数量
		vp.setCurrentItem(0);// 设置起始选项
		vp.setOnPageChangeListener(this);// 设置移动监听
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {// 响应点击事件，调用viewpager的跳转方法
		case R.id.income_rank:
			// True animates the scroll; onPageSelected then checks the same button again.
			vp.setCurrentItem(0, true);
			break;
		case R.id.shoutu_rank:
			vp.setCurrentItem(1, true);
			break;

		default:
			break;
		}
	}

	/**
	 * Scroll callbacks are required by the listener interface and do nothing here.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Keeps the radio group in step with swipes; only positions 0 and 1 exist, since exactly two
	 * fragments are added.
	 */
	@Override
	public void onPageSelected(int position) {
		switch (position) {
		case 0:
			rg.check(R.id.income_rank);
			break;
		case 1:
			rg.check(R.id.shoutu_rank);
			break;
		}
	}
	/**
	 * Posts the same member-info request with the user token and no body. The income is shown from
	 * "totalamount" with a 元 suffix, so "12.5" becomes "12.5元", and "headimg" is passed to the
	 * image loader as given. Non-200 replies show the server's "msg", and network errors are only
	 * logged.
	 */
	public void getMemberInfo() {
		String utoken = Auth.getUToken(getApplicationContext());
		String url = ApiUrl.memberInfo + "&utoken=" + utoken;
		CustomRequest jsonObjectRequest = new CustomRequest(Method.POST, url,
				null, new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 200) {
								JSONObject obj = response
										.getJSONObject("data");
								nickNameTextView
										.setText(obj.getString("nickname"));
								numberTextView
										.setText(obj.getString("number"));
								balanceTextView.setText(obj.getString("totalamount") + "元");
								ImageLoader.getInstance().displayImage(
										obj.getString("headimg"), headImg);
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
}
