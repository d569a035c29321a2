/*
 * Shows a paged list of news items, each with its per-read amount and view count, and opens a
 * detail screen for the tapped item. getData posts the current page number with a fixed catid and
 * appends the returned rows to list, which MyListAdapter renders. MyListener drives paging:
 * pull-down resets page to 1 and clears list before fetching, pull-up moves page ahead before
 * fetching, and failed requests step page back. Both actions first wait one second on a Handler.
 */
package com.caldatra.app.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.caldatra.app.activity.NewsDetailsActivity;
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

public class CommissionFragment extends Fragment {

	private View view;
	private ListView listView;
	
	/**
	 * Kept so that MyListAdapter.getView can inflate rows with it.
	 */
	private LayoutInflater inflater;
	private PullToRefreshLayout ptrl;
	
	/**
	 * One-based page number sent as p. Only MyListener and the rollback after a failed request
	 * change it.
	 */
	private int page = 1;
	private MyListAdapter adapter;
	/**
	 * Shared by the click listener, the adapter and the response callback. Rows are only ever
	 * appended, except on refresh, which clears the list.
	 */
	private List<Map<String,String>> list;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		view = inflater.inflate(R.layout.fragment_commission, container, false);
		ptrl = ((PullToRefreshLayout) view.findViewById(R.id.refresh_view));
	    ptrl.setOnRefreshListener(new MyListener());
		initView();
		return view;
	}
	
	public void initView(){
		listView = (ListView) view.findViewById(R.id.listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(),NewsDetailsActivity.class);
				// The row is read from list by position, because the adapter's getItem returns
				// null.
				intent.putExtra("id", list.get(position).get("id"));
				startActivity(intent);
			}
		});
		listView.setFocusable(false);
		list = new ArrayList<Map<String,String>>();
		adapter = new MyListAdapter();
		listView.setAdapter(adapter);
		getData();
	}
	
	//获取新闻列表
	public void getData(){
		if (getActivity() == null) {
			return; // the page was left before a delayed refresh or load ran
		}
		String utoken = Auth.getUToken(getActivity().getApplicationContext());
		String url = ApiUrl.newsList + "&utoken=" + utoken;
		// Sent as the POST form: catid is fixed and p is the current page, so the third page sends
		// p=3.
		Map<String,String> map = new HashMap<String, String>();
    	map.put("catid", "11");
    	map.put("p", String.valueOf(page));
		CustomRequest jsonObjectRequest = new CustomRequest(Method.POST, url,map,
               new Response.Listener<JSONObject>() {
           @Override
           public void onResponse(JSONObject response) {
           	try {
					int ret = response.getInt("ret");
					if(ret == 200){
						JSONArray array = response.getJSONArray("data");
						for (int i = 0; i < array.length(); i++) {
							Map<String,String> item = new HashMap<String, String>();
							item.put("id", array.getJSONObject(i).getString("id"));
							item.put("title", array.getJSONObject(i).getString("title"));
							item.put("img", array.getJSONObject(i).getString("thumb"));
							// Display text is built here rather than in the adapter: an amount of
							// "0.05" becomes 每阅读0.05元, and views "120" becomes 120阅读.
							item.put("money", "每阅读"+ array.getJSONObject(i).getString("amount") + "元");
							item.put("views", array.getJSONObject(i).getString("views") + "阅读");
							list.add(item);
						}
						// A single notify after the loop redraws all the new rows together; an
						// empty data array leaves the list as it was.
						adapter.notifyDataSetChanged();
					}else{
						// For any ret other than 200, the server's msg is shown, the list is left
						// unchanged and a page that did not come is asked for again next time.
						if (page > 1) page--;
						Toast.makeText(view.getContext(), response.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
           }
       }, new Response.ErrorListener() {
           @Override
           public void onErrorResponse(VolleyError error) {
               Log.e("JsonObjectRequest", String.valueOf(error.getMessage()));
               // A network failure rolls page back as well. If loading page 3 fails, page returns
               // to 2 and the next pull-up asks for 3 again; page never drops below 1.
               if (page > 1) page--;
           }
       });
		SingleVolleyRequestQueue.getInstance(getActivity()).addToRequestQueue(jsonObjectRequest);
	}
	
	public class MyListAdapter extends BaseAdapter {

    	@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int positioin, View converView, ViewGroup parent) {
			ViewHolder holder = null;
    		// A recycled row already holds its ViewHolder in its tag, so findViewById runs only
    		// for newly inflated rows.
    		if(converView == null){
    			converView = inflater.inflate(R.layout.item_newslist_listview, parent, false);
    			holder = new ViewHolder();

    			holder.imgView = (ImageView) converView.findViewById(R.id.img);
    			holder.titleTextView = (TextView) converView.findViewById(R.id.title);
    			holder.moneyTextView = (TextView) converView.findViewById(R.id.money);
    			holder.readTextView = (TextView) converView.findViewById(R.id.read);
    			converView.setTag(holder);
    		}else{
    			holder = (ViewHolder)converView.getTag(); 
    		}
    		
    		holder.titleTextView.setText(list.get(positioin).get("title"));
    		holder.moneyTextView.setText(list.get(positioin).get("money"));
    		holder.readTextView.setText(list.get(positioin).get("views"));
    		// Every field is set on each call, because a recycled row still shows the item it last
    		// held.
    		ImageLoader.getInstance().displayImage(list.get(positioin).get("img"), holder.imgView);
    		return converView;
		}
    	
    	public final class ViewHolder{
        	public ImageView imgView;
    		public TextView titleTextView;
    		public TextView moneyTextView;
    		public TextView readTextView;
        }
     }	
	
	//数据刷新
	public class MyListener implements PullToRefreshLayout.OnRefreshListener {
	    /**
	     * The work runs one second later on a Handler bound to the calling thread's looper.
	     */
	    @Override
	    public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
	        // 下拉刷新操作
	        new Handler() {
	            @Override
	            public void handleMessage(Message msg) {
	                // 千万别忘了告诉控件刷新完毕了哦！
	            	page = 1;
	            	// Clearing and notifying before the request empties the screen at once, so
	            	// page 1 is not appended after stale rows.
	            	list.clear();
	            	adapter.notifyDataSetChanged();
	            	getData();
	                // Success is reported as soon as the request is queued. The indicator closes
	                // before the new rows arrive, and it does so even if the request later fails.
	                pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
	            }
	        }.sendEmptyMessageDelayed(0, 1000);
	    }

	    /**
	     * page moves ahead before getData runs; the error paths in getData move it back if that
	     * page does not arrive.
	     */
	    @Override
	    public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
	        // 加载操作
	        new Handler() {
	            @Override
	            public void handleMessage(Message msg) {
	                // 千万别忘了告诉控件加载完毕了哦！
	            	page ++;
	            	getData();
	                pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
	            }
	        }.sendEmptyMessageDelayed(0, 1000);
	    }
	}
}
