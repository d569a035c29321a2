/*
 * Searches news by keyword and shows the results page by page in a list whose rows open
 * NewsDetailsActivity with the item's id. The search button and pull-to-refresh reset page to 1,
 * clear list and call getData. Load-more increments page and calls getData, which appends the
 * results. list is shared by the adapter, the row click handler and the network callback. A failed
 * request rolls page back so that the next load-more asks for the same page again.
 */
package com.caldatra.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.caldatra.app.widget.PullToRefreshLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity{

	private ImageView backImg;
	private ListView listView;
	/**
	 * Each row map holds the strings id, title, img, money and views, as built in getData.
	 */
	private List<Map<String, String>> list;
	private MyListAdapter adapter;
	private EditText searchEditText;
	private TextView searchTextView;
	private PullToRefreshLayout ptrl; // 刷新控件
	/**
	 * 1-based page number sent as p; the rollbacks never take it below 1.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		initView();
		ptrl = ((PullToRefreshLayout) findViewById(R.id.refresh_view));
        ptrl.setOnRefreshListener(new MyListener());
	}

	public void initView(){
		backImg = (ImageView) findViewById(R.id.back_img);
		backImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listView = (ListView) findViewById(R.id.listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(SearchActivity.this,NewsDetailsActivity.class);
				intent.putExtra("id", list.get(position).get("id"));
				startActivity(intent);
			}
		});
		listView.setFocusable(false);
		list = new ArrayList<Map<String,String>>();
		adapter = new MyListAdapter();
		listView.setAdapter(adapter);
		
		searchEditText = (EditText) findViewById(R.id.search_edittext);
		searchTextView = (TextView) findViewById(R.id.search_text);
		searchTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(TextUtils.isEmpty(searchEditText.getText())){
					Toast.makeText(getApplicationContext(), "请输入搜索内容", Toast.LENGTH_SHORT).show();
				}else{
					// A new search restarts at page 1 and clears the old rows before the request,
					// so the list is empty until the reply arrives.
					page = 1;
					list.clear();
					adapter.notifyDataSetChanged();
					getData();
					// 隐藏键盘
					hiddenKeyboard();
				}
			}
		});
	}

	public void hiddenKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Using the decor view's window token hides the keyboard whichever view currently has
		// focus.
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),0);
	}
	
	public void getData(){

		String uriStr = ApiUrl.newsList;
		// This screen sends the user token under utoken, where the registration screens send
		// token.
		String token = Auth.getUToken(getApplicationContext().getApplicationContext());
		uriStr+= "&utoken=" + token;
		
		final Map<String, String> PARAM = new HashMap<String, String>();
		
		// The keyword is read when each request is made, so load-more uses whatever text is in the
		// box now, not the text of the original search.
		PARAM.put("keywords", searchEditText.getText().toString());
		PARAM.put("p", String.valueOf(page));
		CustomRequest jsonObjectRequest = new CustomRequest(Method.POST,
				uriStr, PARAM,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
			            try {
			    			int status = response.getInt("ret");
			            	if(status == 200){
			            		JSONArray jsonArray = response.getJSONArray("data");
			            		// Each entry needs id, title, thumb, amount and views. A missing
			            		// key throws and stops the loop, which keeps the rows already
			            		// added but skips notifyDataSetChanged. For example, amount 0.5
			            		// becomes "每阅读0.5元" and views 120 becomes "120阅读".
			            		for(int i=0;i<jsonArray.length();i++){
			            			Map<String, String> map = new HashMap<String, String>();
			            			map.put("id", jsonArray.getJSONObject(i).getString("id"));
			            			map.put("title", jsonArray.getJSONObject(i).getString("title"));
			            			map.put("img", jsonArray.getJSONObject(i).getString("thumb"));
			            			map.put("money", "每阅读"+jsonArray.getJSONObject(i).getString("amount")+"元");
			            			map.put("views", jsonArray.getJSONObject(i).getString("views")+"阅读");
			            			list.add(map);
			            		}
			            		adapter.notifyDataSetChanged();
			            	}else{
			            		// An error reply steps page back. For example, if load-more moves
			            		// page from 2 to 3 and that request fails, page returns to 2, so
			            		// the next load-more retries page 3. Page 1 is never decremented.
			            		if (page > 1) page--;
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
						// Network errors roll page back in the same way as error replies.
						if (page > 1) page--;
					}
				});
		SingleVolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest);
	}

	public class MyListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int positioin, View converView, ViewGroup parent) {
			ViewHolder holder = null;
			if(converView == null){
				converView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_newslist_listview,parent,false);
				holder = new ViewHolder();
				holder.imgView = (ImageView) converView.findViewById(R.id.img);
				holder.titleTextView = (TextView) converView.findViewById(R.id.title);
				holder.moneyTextView = (TextView) converView.findViewById(R.id.money);
				holder.readTextView	=	(TextView) converView.findViewById(R.id.read);
				converView.setTag(holder);
			}else{
				holder = (ViewHolder) converView.getTag();
			}

			holder.titleTextView.setText(list.get(positioin).get("title"));
			holder.moneyTextView.setText(list.get(positioin).get("money"));
			holder.readTextView.setText(list.get(positioin).get("views"));
			// Requires the ImageLoader singleton to have been initialized. It loads the thumb URL
			// into the recycled ImageView.
			ImageLoader.getInstance().displayImage(list.get(positioin).get("img"), holder.imgView);
			return converView;
		}

		public final class ViewHolder {
			public ImageView imgView;
			public TextView titleTextView,moneyTextView,readTextView;
		}
	}
	
	/**
	 * Both callbacks wait 1 s through a Handler on the calling thread's looper, then report
	 * success to the layout straight away without waiting for getData's reply.
	 */
	public class MyListener implements PullToRefreshLayout.OnRefreshListener{

		@Override
		public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					page = 1;
					list.clear();
					adapter.notifyDataSetChanged();
					getData();
					// 千万别忘了告诉控件刷新完毕了哦！
					pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
				}
			}.sendEmptyMessageDelayed(0, 1000);
		}

		@Override
		public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// page is raised before the request, and getData's failure paths lower it
					// again.
					page++;
					getData();
					// 千万别忘了告诉控件刷新完毕了哦！
					pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
				}
			}.sendEmptyMessageDelayed(0, 1000);
		}
	}

}
