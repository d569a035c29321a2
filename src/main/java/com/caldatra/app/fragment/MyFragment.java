/*
 * Inflates the "my" tab and routes clicks from its two rows through one onClick that switches on
 * the view id. One row opens the profile screen and the other the rank screen, both from the
 * hosting activity.
 */
package com.caldatra.app.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caldatra.app.R;
import com.caldatra.app.activity.PersonInfoActivity;
import com.caldatra.app.activity.RankActivity;

/**
 * The "my" tab: rows that open the member's profile and the rankings.
 */
public class MyFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my, container, false);
		view.findViewById(R.id.ziliao_view).setOnClickListener(this);
		view.findViewById(R.id.paihang_view).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Ids other than the two registered rows fall through the switch and do nothing.
		switch (v.getId()) {
		case R.id.ziliao_view:
			startActivity(new Intent(getActivity(), PersonInfoActivity.class));
			break;
		case R.id.paihang_view:
			startActivity(new Intent(getActivity(), RankActivity.class));
			break;
		}
	}
}
