/*
 * The tests prepare members, apprentices, reads and bindings directly on the test backend, then
 * open MainActivity, switch tabs and check what each tab shows. Tab switches are clicked away and
 * back so that a tab picks up backend changes. Popups and shares are checked through Robolectric
 * shadows and log lines.
 */
package com.caldatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.caldatra.app.activity.CashDetailsActivity;
import com.caldatra.app.activity.MainActivity;
import com.caldatra.app.fragment.ApprenticeFragment;
import com.caldatra.app.fragment.CashFragment;
import com.caldatra.app.fragment.TabRecordFragment;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** J13 apprentices and invite, J14 cash tab and records, J15 withdraw. */
public class MoneyTest extends AppCase {

	private static View tab(Activity main, Class<?> type) {
		// get throws if no fragment of that type is attached.
		return main.getFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get().getView();
	}

	@Test
	public void apprenticeTabCountsAndInvitesOnlyWhenAllowed() throws Exception {
		// With the backend unreachable, member info never arrives, so the invite button opens no
		// popup.
		offline(() -> {
			MainActivity unanswered = Robolectric.setupActivity(MainActivity.class);
			click(unanswered, R.id.apprentice_layout);
			tab(unanswered, ApprenticeFragment.class).findViewById(R.id.btn).performClick();
			assertNull("before member info the button waits", shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		});
		String phone = newMember("master");
		apprenticeOf(phone);
		MainActivity main = loginToMain(phone);
		click(main, R.id.apprentice_layout);
		View tab = tab(main, ApprenticeFragment.class);
		// The total and today's apprentice counts both include the apprentice bound above.
		waitForText(tab, R.id.total_shoutu, "1人");
		assertEquals("1人", text(tab, R.id.today_shoutu));
		assertEquals("0.00元", text(tab, R.id.total_income));
		tab.findViewById(R.id.btn).performClick();
		// A new member may not take apprentices.
		waitForToast("您暂时不能收徒，请升级会员");

		// Test.Set lets the member take apprentices. Leaving the tab and coming back makes it read
		// the member again, and the button's tag then turns to "2".
		call("Test.Set", "utoken", Auth.getUToken(main), "isshoutu", "2");
		click(main, R.id.money_layout);
		click(main, R.id.apprentice_layout);
		waitFor(() -> "2".equals(tab.findViewById(R.id.btn).getTag()));
		// The invite link is shareUrl followed by the member number.
		String link = ApiUrl.shareUrl + info(phone, "number");
		int[] targets = { R.id.friend_view, R.id.cycle_view };
		String[] platforms = { "Wechat", "WechatMoments" };
		for (int i = 0; i < targets.length; i++) {
			// Clearing the log makes get(0) this share's line.
			ShadowLog.clear();
			tab.findViewById(R.id.btn).performClick();
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(popup.isShowing());
			popup.getContentView().findViewById(targets[i]).performClick();
			waitForToast("分享成功");
			assertEquals("share to " + platforms[i] + ": " + link, ShadowLog.getLogsForTag("JShare").get(0).msg);
		}
	}

	@Test
	public void cashTabShowsTheMemberAndRecordPagesInStep() throws Exception {
		String phone = newMember("cash");
		// Reading article 1 pays 0.50.
		read(phone, "1");
		String apprentice = apprenticeOf(phone);
		MainActivity main = loginToMain(phone);
		click(main, R.id.cash_layout);
		View tab = tab(main, CashFragment.class);
		waitForText(tab, R.id.amount, "0.50元");
		assertEquals("cash", text(tab, R.id.nickname));
		assertEquals(info(phone, "number"), text(tab, R.id.number));
		assertEquals("0.50元", text(tab, R.id.today_income));
		assertEquals("0.50元", text(tab, R.id.total_income));

		ViewPager pager = tab.findViewById(R.id.viewpager);
		RadioGroup group = tab.findViewById(R.id.rg);
		// Type "2" lists apprentices, "1" today's income and "3" cash records, matching pager
		// pages 0, 1 and 2.
		waitFor(() -> rows(main, TabRecordFragment.class, "2").size() == 1);
		assertEquals(apprentice, rows(main, TabRecordFragment.class, "2").get(0).get("title"));
		click(main, R.id.today_record);
		assertEquals(1, pager.getCurrentItem());
		waitFor(() -> rows(main, TabRecordFragment.class, "1").size() == 1);
		Map<?, ?> income = rows(main, TabRecordFragment.class, "1").get(0);
		assertEquals("阅读也能赚钱：新手入门指南 0.50元", income.get("title") + " " + income.get("amount"));
		// Turning the pager also checks the matching radio button.
		pager.setCurrentItem(2);
		assertEquals(R.id.cash_record, group.getCheckedRadioButtonId());
		pager.setCurrentItem(0);
		assertEquals(R.id.apprentice_record, group.getCheckedRadioButtonId());
		waitFor(() -> rows(main, TabRecordFragment.class, "2").size() == 1);
	}

	@Test
	public void withdrawNeedsAlipayAndLowersTheBalance() throws Exception {
		String phone = newMember("withdraw");
		MainActivity main = loginToMain(phone);
		click(main, R.id.cash_layout);
		View tab = tab(main, CashFragment.class);
		waitForText(tab, R.id.amount, "0.00元");
		tab.findViewById(R.id.btn).performClick();
		// With no Alipay account bound, the withdraw button only shows a toast.
		waitForToast("请先往我的资料里绑定支付宝账号");

		String utoken = Auth.getUToken(main);
		call("Sms.Send", "phone", phone, "type", "1");
		call("Member.BindAlipay", "utoken", utoken, "alipayuser", "李四", "alipayaccount", "ls@example.com", "yzm", sms(phone));
		// Reading articles 5 and 7 raises the balance to 1.40.
		read(phone, "5", "7");
		click(main, R.id.money_layout);
		click(main, R.id.cash_layout);
		waitForText(tab, R.id.amount, "1.40元");
		tab.findViewById(R.id.btn).performClick();
		Intent intent = started(main);
		// The balance travels to the withdraw screen as a string.
		assertEquals("1.40", intent.getStringExtra("amount"));
		CashDetailsActivity cash = Robolectric.buildActivity(CashDetailsActivity.class, intent).setup().get();
		assertEquals("李四", text(cash, R.id.name));
		assertEquals("ls@example.com", text(cash, R.id.account));

		// The checks run in order: amount, code, then balance.
		click(cash, R.id.btn);
		waitForToast("请输入提现金额");
		type(cash, R.id.editText, "2");
		click(cash, R.id.btn);
		waitForToast("请输入验证码");
		click(cash, R.id.yzm_btn);
		waitForToast("发送成功");
		type(cash, R.id.yzm, sms(phone));
		click(cash, R.id.btn);
		// 2 exceeds the 1.40 balance.
		waitForToast("余额不足");
		type(cash, R.id.editText, "1");
		click(cash, R.id.btn);
		waitForToast("提现申请成功");
		waitFor(cash::isFinishing);

		click(main, R.id.money_layout);
		click(main, R.id.cash_layout);
		// 1.40 minus the 1.00 withdrawn leaves 0.40, and the withdrawal shows as one cash record.
		waitForText(tab, R.id.amount, "0.40元");
		click(main, R.id.cash_record);
		waitFor(() -> rows(main, TabRecordFragment.class, "3").size() == 1);
		assertEquals("1.00元", rows(main, TabRecordFragment.class, "3").get(0).get("amount"));
	}
}
