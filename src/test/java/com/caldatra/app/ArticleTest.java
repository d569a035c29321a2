/*
 * drag feeds a synthetic gesture straight into PullToRefreshLayout.dispatchTouchEvent. pull walks
 * the head or foot through its texts until the list reaches a given size. The search and
 * commission tests page and refresh lists from the test backend. The details test opens one
 * article twice and checks that the balance rises only once.
 */
package com.caldatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.caldatra.app.activity.MainActivity;
import com.caldatra.app.activity.NewsDetailsActivity;
import com.caldatra.app.activity.SearchActivity;
import com.caldatra.app.fragment.CommissionFragment;
import com.caldatra.app.widget.PullToRefreshLayout;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** J11 search, J12 commission tab, the pull to refresh they rest on, J16 article details. */
public class ArticleTest extends AppCase {

	/** A real touch drag on the layout, from one height to another. */
	private static void drag(PullToRefreshLayout layout, float fromY, float toY) {
		// All events share the down time t. Ten moves each cover a tenth of the distance, so 100
		// to 400 passes 130, 160, … 400 before the release.
		long t = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	/** Pulls down (or up, at the end of the list) and waits through the states to the list's new size. */
	private static void pull(PullToRefreshLayout layout, ListView list, boolean down, int rows) {
		int state = down ? R.id.state_tv : R.id.loadstate_tv;
		// The list must be unable to scroll further in the pull direction; otherwise the layout
		// lets the list scroll and never pulls.
		list.setSelection(down ? 0 : list.getCount() - 1);
		waitFor(() -> !list.canScrollVertically(down ? -1 : 1));
		// A 300 px drag becomes a 150 px offset, so the asserts below need the head or foot to be
		// at most that tall.
		drag(layout, down ? 100 : 400, down ? 400 : 100);
		// Right after release, the text is the busy text, before any reply.
		assertEquals(down ? "正在刷新…" : "正在加载…", text(layout, state));
		waitFor(() -> (down ? "刷新成功" : "加载成功").equals(text(layout, state)));
		waitFor(() -> list.getCount() == rows);
		// The prompt returns only after the one-second reset in finish, so the next pull starts
		// from INIT.
		waitFor(() -> (down ? "下拉刷新" : "上拉加载更多").equals(text(layout, state)));
	}

	private static String title(ListView list, int position) {
		list.setSelection(position);
		// The child index is relative to the first visible row. For example, position 5 with row 3
		// first visible is child 2.
		waitFor(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
		return text(list.getChildAt(position - list.getFirstVisiblePosition()), R.id.title);
	}

	private static String open(Activity from, ListView list, int position) {
		// The row's id reaches NewsDetailsActivity as the "id" extra.
		list.performItemClick(null, position, 0);
		Intent intent = started(from);
		assertEquals(NewsDetailsActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra("id");
	}

	@Test
	public void searchListsPagesPullsAndOpensArticles() throws Exception {
		MainActivity main = loginToMain(newMember("search"));
		click(main, R.id.search);
		SearchActivity search = next(main, SearchActivity.class);
		click(search, R.id.search_text);
		waitForToast("请输入搜索内容");
		type(search, R.id.search_edittext, "赚钱");
		click(search, R.id.search_text);
		ListView list = search.findViewById(R.id.listview);
		// The first search page holds 5 rows.
		waitFor(() -> list.getCount() == 5 && list.getChildCount() > 0);
		View row = list.getChildAt(0);
		assertEquals("阅读也能赚钱：新手入门指南", text(row, R.id.title));
		assertEquals("每阅读0.50元", text(row, R.id.money));
		assertTrue(text(row, R.id.read).matches("\\d+阅读"));
		// The request's failure is logged under JsonObjectRequest, which marks when the list can
		// be checked.
		offline(() -> {
			ShadowLog.clear();
			click(search, R.id.search_text);
			waitFor(() -> !ShadowLog.getLogsForTag("JsonObjectRequest").isEmpty());
			assertEquals("a search that fails leaves no old rows", 0, list.getCount());
		});

		PullToRefreshLayout layout = search.findViewById(R.id.refresh_view);
		// 100 px of finger travel moves the layout only 50 px, which stays below the head, so the
		// state returns to the prompt.
		drag(layout, 100, 200);
		assertEquals("a pull shorter than the head does nothing", "下拉刷新", text(layout, R.id.state_tv));
		pull(layout, list, true, 5);
		// Loading more adds one row, giving 6.
		pull(layout, list, false, 6);
		assertEquals("边读边赚钱的新玩法", title(list, 5));
		assertEquals("3", open(search, list, 1));
		click(search, R.id.back_img);
		assertTrue(search.isFinishing());
	}

	@Test
	public void commissionTabPagesCategory11() throws Exception {
		MainActivity main = loginToMain(newMember("commission"));
		click(main, R.id.commision_layout);
		View tab = commission(main);
		ListView list = tab.findViewById(R.id.listview);
		PullToRefreshLayout layout = tab.findViewById(R.id.refresh_view);
		waitFor(() -> list.getCount() == 5);
		pull(layout, list, false, 8);
		assertEquals("理财小白的第一本书", title(list, 7));
		// A failed refresh empties the list.
		offline(() -> pull(layout, list, true, 0));
		pull(layout, list, true, 5);
		assertEquals("2", open(main, list, 1));

		// the page turns within the second before a pulled refresh runs; the old tab fetches nothing
		ActivityController<MainActivity> turned = Robolectric.buildActivity(MainActivity.class).setup();
		click(turned.get(), R.id.commision_layout);
		drag(commission(turned.get()).findViewById(R.id.refresh_view), 100, 400);
		turned.recreate();
		// Two seconds cover the one-second delay in finish. The test passes if nothing throws
		// after the recreate.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static View commission(Activity main) {
		// get throws if MainActivity holds no CommissionFragment.
		return main.getFragmentManager().getFragments().stream()
				.filter(f -> f instanceof CommissionFragment).findFirst().get().getView();
	}

	@Test
	public void articleDetailsShowTheArticleAndPayOnce() throws Exception {
		MainActivity main = loginToMain(newMember("reader"));
		String utoken = Auth.getUToken(main);
		Intent intent = new Intent(main, NewsDetailsActivity.class).putExtra("id", "4");
		// Both openings show the same article, and the balance stays 0.20 after the second one.
		for (int i = 0; i < 2; i++) {
			NewsDetailsActivity details = Robolectric.buildActivity(NewsDetailsActivity.class, intent).setup().get();
			waitForText(details.getWindow().getDecorView(), R.id.title1, "家庭记账的三个方法");
			assertEquals("2026-12-04 09:00", text(details, R.id.time));
			assertTrue(text(details, R.id.read_num).matches("\\d+阅读"));
			String page = shadowOf((WebView) details.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
			assertTrue(page.contains("家庭记账的三个方法"));
			assertEquals("0.20", call("Member.Info", "utoken", utoken).getJSONObject("data").getString("totalamount"));
		}
	}
}
