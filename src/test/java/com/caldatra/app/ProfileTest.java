/*
 * Drives the profile, head-picture and ranking screens under Robolectric, using fresh members and
 * a logged-in session, and checks both the views and what the server returns. Profile edits go
 * through modify, which opens the ModifyInfoActivity a row click starts, lets the caller fill it,
 * waits for it to finish and feeds its result back to PersonInfoActivity. The head-picture test
 * stands in for the camera, gallery and crop screens by handing results back, then compares the
 * bytes served at the new picture URL with the cropped bitmap. The rankings test seeds reading and
 * apprentice data first, then reads TabRankFragment rows through ranks.
 */
package com.caldatra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.caldatra.app.activity.ForgetPasswordActivity;
import com.caldatra.app.activity.MainActivity;
import com.caldatra.app.activity.ModifyInfoActivity;
import com.caldatra.app.activity.PersonInfoActivity;
import com.caldatra.app.activity.RankActivity;
import com.caldatra.app.fragment.TabRankFragment;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J8 profile and its changes, J9 head picture, J10 rankings. */
public class ProfileTest extends AppCase {

	/** Opens the row's ModifyInfoActivity, lets it be filled and saved, and hands its result back. */
	private static void modify(PersonInfoActivity person, int row, Consumer<ModifyInfoActivity> fill) {
		click(person, row);
		// The same intent object is later passed to receiveResult, which is how Robolectric
		// matches the result to the request code the click used.
		Intent request = started(person);
		ModifyInfoActivity modify = Robolectric.buildActivity(ModifyInfoActivity.class, request).setup().get();
		fill.accept(modify);
		// The result code and intent are read only after the activity finishes, which here follows
		// a save the server accepted.
		waitFor(modify::isFinishing);
		shadowOf(person).receiveResult(request, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
	}

	@Test
	public void profileShowsTheMemberAndTakesChanges() throws Exception {
		String master = newMember("师傅");
		String phone = newMember("profile");
		MainActivity main = loginToMain(phone);
		click(main, R.id.my_layout);
		click(main, R.id.ziliao_view);
		PersonInfoActivity person = next(main, PersonInfoActivity.class);
		waitForText(person.getWindow().getDecorView(), R.id.phone, phone);
		assertEquals("profile", text(person, R.id.nickname));

		// Deleting the nickname and saving must raise the toast and keep the screen open; only the
		// second save, with a new name, finishes it.
		modify(person, R.id.nick_view, m -> {
			assertEquals("profile", text(m, R.id.nickname));
			click(m, R.id.nick_del);
			click(m, R.id.btn);
			waitForToast("请输入昵称");
			type(m, R.id.nickname, "新昵称");
			click(m, R.id.btn);
		});
		assertEquals("新昵称", text(person, R.id.nickname));

		// Saving is refused twice, first with no user name and then with no code; the code sent by
		// yzm_btn is read back through sms(phone).
		modify(person, R.id.alipay_view, m -> {
			click(m, R.id.btn);
			waitForToast("请输入用户名");
			type(m, R.id.alipayuser, "张三");
			type(m, R.id.alipayaccount, "zs@example.com");
			click(m, R.id.btn);
			waitForToast("请输入验证码");
			click(m, R.id.yzm_btn);
			waitForToast("发送成功");
			// The lambda is a Consumer, which cannot throw checked exceptions, so a failure from
			// sms is rethrown unchecked.
			try {
				type(m, R.id.yzm, sms(phone));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			click(m, R.id.btn);
		});
		assertEquals("zs@example.com", text(person, R.id.alipay_account));
		click(person, R.id.alipay_view);
		// Reopening the bound row checks that the edit screen is prefilled with the saved name and
		// account; nothing is submitted, so no result goes back.
		ModifyInfoActivity bound = Robolectric.buildActivity(ModifyInfoActivity.class, started(person)).setup().get();
		assertEquals("张三", text(bound, R.id.alipayuser));
		assertEquals("zs@example.com", text(bound, R.id.alipayaccount));

		// The master's number is read from the server for the member created first, so the lookup
		// below can succeed.
		String masterNumber = info(master, "number");
		modify(person, R.id.maseter_view, m -> {
			// A number that matches no member must be rejected with a toast before the real number
			// is typed.
			type(m, R.id.maseter_name, "1");
			click(m, R.id.btn);
			waitForToast("师傅编号不存在");
			type(m, R.id.maseter_name, masterNumber);
			click(m, R.id.btn);
		});
		assertEquals(masterNumber, text(person, R.id.master_number));

		// A fresh PersonInfoActivity reloads from the server, proving the edits were stored and
		// not only copied from result intents.
		PersonInfoActivity reopened = Robolectric.setupActivity(PersonInfoActivity.class);
		waitForText(reopened.getWindow().getDecorView(), R.id.master_number, masterNumber);
		assertEquals("新昵称", text(reopened, R.id.nickname));
		assertEquals("zs@example.com", text(reopened, R.id.alipay_account));
		click(reopened, R.id.modifypwd_view);
		assertEquals(ForgetPasswordActivity.class.getName(), started(reopened).getComponent().getClassName());
	}

	@Test
	public void headPictureFromCameraOrGalleryIsCroppedAndUploaded() throws Exception {
		String phone = newMember("head");
		loginToMain(phone);
		PersonInfoActivity person = Robolectric.setupActivity(PersonInfoActivity.class);
		// actions and buttons are parallel: index 0 is the camera, index 1 the gallery.
		String[] actions = { MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_PICK };
		int[] buttons = { R.id.btn_take_photo, R.id.btn_pick_photo };
		click(person, R.id.head_view);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_take_photo).performClick();
		// A cancelled camera result comes first to check that no crop is started.
		shadowOf(person).receiveResult(started(person), Activity.RESULT_CANCELED, null);
		assertNull("a cancelled camera crops nothing", shadowOf(person).getNextStartedActivity());
		// Starts empty so the first served URL must already differ from it.
		String headimg = "";
		for (int i = 0; i < buttons.length; i++) {
			click(person, R.id.head_view);
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(popup.isShowing());
			popup.getContentView().findViewById(buttons[i]).performClick();
			assertFalse(popup.isShowing());
			Intent source = started(person);
			assertEquals(actions[i], source.getAction());
			shadowOf(person).receiveResult(source, Activity.RESULT_OK,
					i == 0 ? null : new Intent().setData(Uri.parse("content://media/external/images/media/7")));
			Intent crop = started(person);
			assertEquals("com.android.camera.action.CROP", crop.getAction());
			// Heights 150 and 149 make the two rounds upload different pictures, so a stale image
			// would fail the byte comparison.
			Bitmap picture = Bitmap.createBitmap(150, 150 - i, Bitmap.Config.ARGB_8888);
			shadowOf(person).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture));
			waitForToast("修改头像成功");
			String served = call("Member.Info", "utoken", Auth.getUToken(person)).getJSONObject("data").getString("headimg");
			// Each successful upload must change the served URL.
			assertNotEquals(headimg, served);
			headimg = served;
			try (InputStream in = new URL(headimg).openStream()) {
				// The served bytes must equal the decoded Base64 that the activity itself produces
				// for the picture.
				assertArrayEquals(Base64.decode(person.Bitmap2StrByBase64(picture), Base64.DEFAULT), in.readAllBytes());
			}
		}

		click(person, R.id.head_view);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.btn_pick_photo).performClick();
		Intent pick = started(person);
		// With activity checking on, Robolectric throws when no activity resolves an intent, so
		// the crop request fails and the page must show its toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(person).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
		waitForToast("无法裁剪图片");

		click(person, R.id.head_view);
		popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The cancel button must close the popup without launching anything.
		popup.getContentView().findViewById(R.id.btn_cancel).performClick();
		assertFalse(popup.isShowing());
		assertNull(shadowOf(person).getNextStartedActivity());
	}

	/**
	 * Flattens one tab's rows into "nickname value" strings so order can be checked with indexOf.
	 */
	private static List<String> ranks(RankActivity rank, String type) {
		List<String> rows = new ArrayList<String>();
		for (Map<?, ?> row : rows(rank, TabRankFragment.class, type)) {
			rows.add(row.get("nickname") + " " + row.get("value"));
		}
		return rows;
	}

	@Test
	public void rankingsFollowTheServerWithTabsInStep() throws Exception {
		String rich = newMember("富"), poor = newMember("穷");
		read(rich, "5", "7");
		read(poor, "2");
		// rich is listed once and poor twice, matching the expected counts of one and two
		// apprentices.
		for (String master : new String[] { rich, poor, poor }) {
			apprenticeOf(master);
		}

		MainActivity main = loginToMain(rich);
		click(main, R.id.my_layout);
		click(main, R.id.paihang_view);
		RankActivity rank = next(main, RankActivity.class);
		// Waits for the member's own income so the header has loaded before its other fields are
		// read.
		waitForText(rank.getWindow().getDecorView(), R.id.income, "1.40元");
		assertEquals("富", text(rank, R.id.nickname));
		assertEquals(info(rich, "number"), text(rank, R.id.number));

		ViewPager pager = rank.findViewById(R.id.viewpager);
		RadioGroup group = rank.findViewById(R.id.rg);
		click(rank, R.id.shoutu_rank);
		assertEquals(1, pager.getCurrentItem());
		// Rows arrive after the tab switch, so the test polls until the expected row appears.
		waitFor(() -> ranks(rank, "2").contains("穷 2人"));
		List<String> shoutu = ranks(rank, "2");
		assertTrue(shoutu.indexOf("穷 2人") < shoutu.indexOf("富 1人"));
		List<String> income = ranks(rank, "1");
		// The >= 0 check matters because a missing row gives -1, which would pass the ordering
		// test on its own.
		assertTrue(income.indexOf("富 1.40元") >= 0 && income.indexOf("富 1.40元") < income.indexOf("穷 0.30元"));
		// Moving the pager back must check the matching radio button, so tabs and pages follow
		// each other both ways.
		pager.setCurrentItem(0);
		assertEquals(R.id.income_rank, group.getCheckedRadioButtonId());
	}
}
