/*
 * Shows one ranking list through a SimpleAdapter that reads a mutable list of row maps.
 * onCreateView creates the adapter over that list and calls getData, which posts the "type"
 * argument with the member token. On ret 200, the list is cleared, refilled from data in server
 * order, and the adapter is notified. Because the fetch starts in onCreateView, it runs again
 * whenever the view is recreated.
 */
package com.caldatra.app.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caldatra.app.ApiUrl;
import com.caldatra.app.Auth;
import com.caldatra.app.R;
import com.caldatra.app.SingleVolleyRequestQueue;
import com.caldatra.app.util.CustomRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ranking as the server orders it: argument "type" "1" income rank, "2" apprentice rank.
 */
public class TabRankFragment extends Fragment {

	/**
	 * The adapter holds this same list object, so the list is cleared and refilled in place, never
	 * replaced.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tab_rank, container, false);
		adapter = new SimpleAdapter(getActivity(), list, R.layout.item_rank_listview,
				new String[] { "rank", "nickname", "value" },
				new int[] { R.id.rank, R.id.nickname, R.id.income });
		((ListView) view.findViewById(R.id.listview)).setAdapter(adapter);
		getData();
		return view;
	}

	public void getData() {
		// The arguments must carry "type"; it is final so the response handler can pick the unit
		// suffix from it.
		final String type = getArguments().getString("type");
		String url = ApiUrl.rankList + "&utoken=" + Auth.getUToken(getActivity().getApplicationContext());
		Map<String, String> map = new HashMap<String, String>();
		map.put("type", type);
		CustomRequest jsonObjectRequest = new CustomRequest(Method.POST, url, map,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// Any other ret leaves the old rows unchanged and shows no message.
							if (response.getInt("ret") == 200) {
								JSONArray array = response.getJSONArray("data");
								list.clear();
								for (int i = 0; i < array.length(); i++) {
									Map<String, String> item = new HashMap<String, String>();
									// Rank numbers come from the position in the server array,
									// starting at 1, e.g. the third entry shows 3.
									item.put("rank", String.valueOf(i + 1));
									item.put("nickname", array.getJSONObject(i).getString("nickname"));
									// Type "1" appends a currency suffix and any other type a
									// head-count suffix, e.g. value "120" with type "2" shows 120
									// plus the head-count unit.
									item.put("value", array.getJSONObject(i).getString("value")
											+ ("1".equals(type) ? "元" : "人"));
									list.add(item);
								}
								adapter.notifyDataSetChanged();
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
		// Passing the activity here is fine, because the queue is built on the application
		// context.
		SingleVolleyRequestQueue.getInstance(getActivity()).addToRequestQueue(jsonObjectRequest);
	}
}
