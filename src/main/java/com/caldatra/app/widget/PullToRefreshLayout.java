/*
 * The layout keeps two offsets, pullDownY and pullUpY, and onLayout stacks the head, the list and
 * the foot at pullDownY - pullUpY, so changing an offset and calling requestLayout moves all three
 * together. dispatchTouchEvent turns finger moves into offsets and steps a small state machine:
 * prompt, release-to-act, busy, done. Releasing past the head or foot height pins it open and
 * calls the listener, which must later call refreshFinish or loadmoreFinish. That call shows the
 * result and, a second later, closes the head or foot and returns to INIT. onFinishInflate must
 * run first, since it takes the content child and adds the head and foot.
 */
package com.caldatra.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caldatra.app.R;

/**
 * Wraps a list: dragging down at its top past the head calls onRefresh, dragging up at its
 * bottom past the foot calls onLoadMore. The head and foot say what a release will do, and
 * refreshFinish / loadmoreFinish show the result, then close them.
 */
public class PullToRefreshLayout extends FrameLayout {
	/**
	 * Any result other than SUCCEED shows the failure text.
	 */
	public static final int SUCCEED = 0;
	public static final int FAIL = 1;

	/**
	 * Finger moves are ignored in REFRESHING, LOADING and DONE.
	 */
	private static final int INIT = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int RELEASE_TO_LOAD = 3;
	private static final int LOADING = 4;
	private static final int DONE = 5;
	/** The content follows the finger at half its speed. */
	private static final float RESISTANCE = 2;

	private int state = INIT;
	private OnRefreshListener mListener;
	private float lastY;
	/**
	 * The offsets are in pixels and never go below 0. Each can only start growing while the other
	 * is 0, so at most one of them is nonzero.
	 */
	private float pullDownY, pullUpY;
	private View refreshView, pullableView, loadmoreView;
	private TextView refreshStateTextView, loadStateTextView;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The content must be the only child in XML; the head and foot are appended after it, so
		// index 0 stays the list.
		pullableView = getChildAt(0);
		refreshView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_head, this, false);
		loadmoreView = LayoutInflater.from(getContext()).inflate(R.layout.load_more, this, false);
		addView(refreshView);
		addView(loadmoreView);
		refreshStateTextView = (TextView) refreshView.findViewById(R.id.state_tv);
		loadStateTextView = (TextView) loadmoreView.findViewById(R.id.loadstate_tv);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// For example, pullDownY 120 puts the content at 120 and the head just above it. pullUpY
		// 80 gives -80, which lifts the foot 80 px into view.
		int top = (int) (pullDownY - pullUpY);
		int bottom = top + pullableView.getMeasuredHeight();
		refreshView.layout(0, top - refreshView.getMeasuredHeight(), refreshView.getMeasuredWidth(), top);
		pullableView.layout(0, top, pullableView.getMeasuredWidth(), bottom);
		loadmoreView.layout(0, bottom, loadmoreView.getMeasuredWidth(), bottom + loadmoreView.getMeasuredHeight());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = (ev.getY() - lastY) / RESISTANCE;
			// lastY moves on even when the move is ignored, so a later pull does not jump by the
			// skipped distance.
			lastY = ev.getY();
			if (state == REFRESHING || state == LOADING || state == DONE) {
				break;
			}
			// The pull down continues once begun, or starts only on a downward move with the list
			// at its top. Clamping at 0 stops a reversed drag at rest rather than switching sides.
			if (pullDownY > 0 || (pullUpY == 0 && dy > 0 && !pullableView.canScrollVertically(-1))) {
				pullDownY = Math.max(0, pullDownY + dy);
			} else if (pullUpY > 0 || (dy < 0 && !pullableView.canScrollVertically(1))) {
				// dy is negative when the finger goes up, so subtracting it grows pullUpY.
				pullUpY = Math.max(0, pullUpY - dy);
			} else {
				// When neither side is pulled, the list scrolls normally with the event untouched.
				break;
			}
			// With RESISTANCE 2, a 150 px head needs 300 px of finger travel.
			if (pullDownY >= refreshView.getMeasuredHeight()) {
				changeState(RELEASE_TO_REFRESH);
			} else if (pullUpY >= loadmoreView.getMeasuredHeight()) {
				changeState(RELEASE_TO_LOAD);
			} else {
				changeState(INIT);
			}
			requestLayout();
			// While the layout is pulled the list neither scrolls nor takes the touch as a click.
			ev.setAction(MotionEvent.ACTION_CANCEL);
			break;
		case MotionEvent.ACTION_UP:
			// The head is pinned at exactly its height while the refresh runs.
			if (state == RELEASE_TO_REFRESH) {
				changeState(REFRESHING);
				pullDownY = refreshView.getMeasuredHeight();
				mListener.onRefresh(this);
			} else if (state == RELEASE_TO_LOAD) {
				changeState(LOADING);
				pullUpY = loadmoreView.getMeasuredHeight();
				mListener.onLoadMore(this);
			} else if (state == INIT && pullDownY + pullUpY > 0) {
				pullDownY = 0;
				pullUpY = 0;
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			requestLayout();
			break;
		}
		// The layout returns true even when no child handles the event, so it keeps receiving the
		// rest of the gesture.
		super.dispatchTouchEvent(ev);
		return true;
	}

	public void refreshFinish(int refreshResult) {
		refreshStateTextView.setText(refreshResult == SUCCEED ? R.string.refresh_succeed : R.string.refresh_fail);
		finish();
	}

	public void loadmoreFinish(int refreshResult) {
		loadStateTextView.setText(refreshResult == SUCCEED ? R.string.load_succeed : R.string.load_fail);
		finish();
	}

	/** Keeps the result on show for a second, then closes the head or foot. */
	private void finish() {
		// DONE stops both moves and releases until the delayed reset.
		state = DONE;
		postDelayed(new Runnable() {

			@Override
			public void run() {
				pullDownY = 0;
				pullUpY = 0;
				changeState(INIT);
				requestLayout();
			}
		}, 1000);
	}

	/**
	 * INIT resets both prompts, while the other states change only their own side's text. DONE has
	 * no text of its own; finish sets it directly.
	 */
	private void changeState(int to) {
		state = to;
		switch (state) {
		case INIT:
			refreshStateTextView.setText(R.string.pull_to_refresh);
			loadStateTextView.setText(R.string.pullup_to_load);
			break;
		case RELEASE_TO_REFRESH:
			refreshStateTextView.setText(R.string.release_to_refresh);
			break;
		case REFRESHING:
			refreshStateTextView.setText(R.string.refreshing);
			break;
		case RELEASE_TO_LOAD:
			loadStateTextView.setText(R.string.release_to_load);
			break;
		case LOADING:
			loadStateTextView.setText(R.string.loading);
			break;
		}
	}
}
