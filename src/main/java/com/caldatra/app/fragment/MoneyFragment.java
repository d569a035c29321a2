/*
 * Inflates the money tab layout without attaching it to the container, because the fragment
 * framework places the returned view itself. Its search entry starts SearchActivity from the
 * hosting activity; the tab holds no state and makes no requests.
 */
package com.caldatra.app.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caldatra.app.R;
import com.caldatra.app.activity.SearchActivity;

/**
 * The starting tab; its search entry opens SearchActivity.
 */
public class MoneyFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_money, container, false);
		view.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SearchActivity.class));
			}
		});
		return view;
	}
}
