/*
 * Checks MainActivity's start-up, its five tabs and the double-back exit under Robolectric.
 * Version checks change the server's reported version through call("Test.Set") and always restore
 * it to 2 in finally, so later tests start normally. visibleTabs is the shared probe: fragments
 * placed in R.id.content that are not hidden, of which exactly one should show at any time.
 */
package com.caldatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldatra.app.activity.MainActivity;
import com.caldatra.app.fragment.ApprenticeFragment;
import com.caldatra.app.fragment.CashFragment;
import com.caldatra.app.fragment.CommissionFragment;
import com.caldatra.app.fragment.MoneyFragment;
import com.caldatra.app.fragment.MyFragment;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J1 start and version check, J2 tabs, J3 back twice to leave. */
public class StartTest extends AppCase {

	/**
	 * Lets 1.5 seconds of wall time pass so the version check at start-up can finish before the
	 * page is checked.
	 */
	private static void settle() {
		long end = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void startOpensTheMoneyTabAndChecksTheVersion() throws Exception {
		MainActivity main = loginToMain(newMember("start"));
		assertEquals(MoneyFragment.class, visibleTabs(main)[0].getClass());
		assertEquals(1, visibleTabs(main).length);
		settle();
		assertFalse("version 2 keeps the page", main.isFinishing());

		// A higher reported version must make a newly started page finish itself.
		call("Test.Set", "version", "3");
		try {
			MainActivity old = Robolectric.setupActivity(MainActivity.class);
			waitFor(old::isFinishing);
		} finally {
			call("Test.Set", "version", "2");
		}

		offline(() -> {
			MainActivity offline = Robolectric.setupActivity(MainActivity.class);
			waitForToast("请检查服务器ip地址是否填写正确");
			assertFalse(offline.isFinishing());
		});
	}

	@Test
	public void eachTabShowsItsFragmentAloneAndHighlightsOnlyItself() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// Clicks start at the commission tab while texts and images list tabs in page order from
		// money, so clicking layouts[i] selects tab (i + 1) % 5; for example i = 4 clicks money
		// and selects tab 0.
		int[] layouts = { R.id.commision_layout, R.id.apprentice_layout, R.id.cash_layout, R.id.my_layout, R.id.money_layout };
		Class<?>[] tabs = { CommissionFragment.class, ApprenticeFragment.class, CashFragment.class, MyFragment.class, MoneyFragment.class };
		int[] texts = { R.id.money_text, R.id.commision_text, R.id.apprentice_text, R.id.cash_text, R.id.my_text };
		int[] images = { R.id.money_img, R.id.commision_img, R.id.apprentice_img, R.id.cash_img, R.id.my_img };
		// The third tab uses the same drawable in both states, so only its label colour marks it
		// as selected.
		int[][] icons = { { R.drawable.tab0_grey, R.drawable.tab0_active }, { R.drawable.tab1_grey, R.drawable.tab1_active },
				{ R.drawable.kn, R.drawable.kn }, { R.drawable.tab3_grey, R.drawable.tab3_active }, { R.drawable.tab4_grey, R.drawable.tab4_active } };
		int active = main.getResources().getColor(R.color.bg_menu);
		for (int i = 0; i < layouts.length; i++) {
			click(main, layouts[i]);
			Fragment[] visible = visibleTabs(main);
			assertEquals(1, visible.length);
			assertEquals(tabs[i], visible[0].getClass());
			int selected = (i + 1) % layouts.length;
			for (int t = 0; t < texts.length; t++) {
				int color = ((TextView) main.findViewById(texts[t])).getCurrentTextColor();
				assertEquals("label " + t, t == selected ? active : Color.parseColor("#999999"), color);
				ImageView image = main.findViewById(images[t]);
				assertEquals("icon " + t, icons[t][t == selected ? 1 : 0], shadowOf(image.getDrawable()).getCreatedFromResId());
			}
		}

		// Recreation must not add a second set of fragments: exactly five stay in R.id.content,
		// with the money tab showing again.
		controller.recreate();
		assertEquals("a recreated page holds one set of tabs", 5,
				controller.get().getFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.content).count());
		assertEquals(MoneyFragment.class, visibleTabs(controller.get())[0].getClass());
		assertEquals(1, visibleTabs(controller.get()).length);
	}

	@Test
	public void backOnceToastsAndBackTwiceWithinTwoSecondsLeaves() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The same event is sent again below, well inside the two-second window.
		main.dispatchKeyEvent(back);
		waitForToast("再按一次退出");
		assertFalse(main.isFinishing());

		SecurityManager before = System.getSecurityManager();
		// System.exit is turned into a SecurityException so the test JVM keeps running; every
		// other permission is allowed, including restoring the previous manager.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			main.dispatchKeyEvent(back);
			fail("the second back should end the app");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		// The activity must be finished as well as the exit having been requested.
		assertTrue(main.isFinishing());
	}

	private static Fragment[] visibleTabs(MainActivity main) {
		return main.getFragmentManager().getFragments().stream()
				.filter(f -> f.getId() == R.id.content && !f.isHidden()).toArray(Fragment[]::new);
	}
}
