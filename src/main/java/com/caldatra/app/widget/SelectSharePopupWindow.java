/*
 * Builds the share popup and passes clicks on both share targets to the caller's listener. The
 * popup is full width, as tall as its content, focusable, and has a translucent dark background.
 */
package com.caldatra.app.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.caldatra.app.R;

/**
 * Bottom popup to share to WeChat friends or to Moments; both hand the click to the listener.
 */
public class SelectSharePopupWindow {
	private PopupWindow window;

	public SelectSharePopupWindow(Activity context, OnClickListener itemsOnClick) {
		View view = LayoutInflater.from(context).inflate(R.layout.wechat_share_popwindow, null);
		view.findViewById(R.id.friend_view).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.cycle_view).setOnClickListener(itemsOnClick);
		// The listener gets both clicks, so it closes the popup by calling dismiss.
		window = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		window.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		window.dismiss();
	}
}
