/*
 * Shows one record list through a SimpleAdapter over a mutable list of row maps. Unlike the rank
 * tab, onCreateView only builds the adapter, and onResume calls getData. So each return to the
 * page posts "type" with the member token again. On ret 200, the list is cleared and rebuilt from
 * data and the adapter is notified; other answers leave the rows unchanged.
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
 * One list of the member's records: argument "type" "1" today's income, "2" apprentices,
 * "3" withdrawals. It is fetched again each time the page resumes.
 */
public class TabRecordFragment extends Fragment {

	/**
	 * The adapter holds this same list object, so every fetch clears and refills it in place.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tab_record, container, false);
		// The keys title, time and amount map to the three row views in the same order; renaming a
		// key here means renaming it where the rows are built too.
		adapter = new SimpleAdapter(getActivity(), list, R.layout.item_record_listview,
				new String[] { "title", "time", "amount" },
				new int[] { R.id.title, R.id.time, R.id.money });
		((ListView) view.findViewById(R.id.listview)).setAdapter(adapter);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fetching here rather than in onCreateView refreshes the list each time the page resumes,
		// e.g. after a screen opened on top of it closes.
		getData();
	}

	public void getData() {
		String url = ApiUrl.recordList + "&utoken=" + Auth.getUToken(getActivity().getApplicationContext());
		Map<String, String> map = new HashMap<String, String>();
		map.put("type", getArguments().getString("type"));
		CustomRequest jsonObjectRequest = new CustomRequest(Method.POST, url, map,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 200) {
								JSONArray array = response.getJSONArray("data");
								// The list is cleared only once data has been read, so a failed
								// fetch keeps the last rows on screen.
								list.clear();
								for (int i = 0; i < array.length(); i++) {
									JSONObject obj = array.getJSONObject(i);
									Map<String, String> item = new HashMap<String, String>();
									item.put("title", obj.getString("title"));
									item.put("time", obj.getString("time"));
									String amount = obj.getString("amount");
									// An empty amount stays empty so the row shows no unit; e.g.
									// "15.5" gets the currency suffix, while "" stays blank.
									item.put("amount", amount.length() == 0 ? "" : amount + "元");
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
		SingleVolleyRequestQueue.getInstance(getActivity()).addToRequestQueue(jsonObjectRequest);
	}
}
