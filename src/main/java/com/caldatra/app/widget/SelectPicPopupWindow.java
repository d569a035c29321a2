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
 * Bottom popup to take a head picture with the camera or pick one from the gallery; both hand the
 * click to the given listener, cancel only closes the popup. It wraps a PopupWindow so that
 * showAtLocation takes a View alone.
 */
public class SelectPicPopupWindow {
	private PopupWindow window;

	public SelectPicPopupWindow(Activity context, OnClickListener itemsOnClick) {
		View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog_head, null);
		view.findViewById(R.id.btn_take_photo).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.btn_pick_photo).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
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
