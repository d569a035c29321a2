/*
 * Each test drives LoginActivity and the screens it opens through AppCase helpers: it types into
 * fields, clicks, then waits for a toast or a started Intent. Every test uses freshly registered
 * phones on the test backend, so no test depends on another. Auth.getUToken shows whether a login
 * stored a token.
 */
package com.caldatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.caldatra.app.activity.ForgetPasswordActivity;
import com.caldatra.app.activity.LoginActivity;
import com.caldatra.app.activity.MainActivity;
import com.caldatra.app.activity.QuickLoginActivity;
import com.caldatra.app.activity.Registe1Activity;
import com.caldatra.app.activity.RegisteActivity;
import com.caldatra.app.activity.WebViewActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J4 password login, J5 quick login, J6 register, J7 reset password. */
public class AccountTest extends AppCase {

	/**
	 * setupActivity carries the activity through create, start and resume.
	 */
	private static LoginActivity start() {
		return Robolectric.setupActivity(LoginActivity.class);
	}

	private static void login(LoginActivity login, String phone, String password) {
		type(login, R.id.phone, phone);
		type(login, R.id.password, password);
		click(login, R.id.login);
	}

	@Test
	public void passwordLogin() throws Exception {
		String phone = newMember("login");
		LoginActivity login = start();
		// With both fields empty, the phone check fires first.
		click(login, R.id.login);
		waitForToast("请填入手机号");
		type(login, R.id.phone, phone);
		click(login, R.id.login);
		waitForToast("请填入密码");
		login(login, phone, "wrong");
		waitForToast("手机号或密码错误");
		// A failed login leaves the stored token empty.
		assertEquals("", Auth.getUToken(login));

		login(login, phone, PASSWORD);
		next(login, MainActivity.class);
		assertNotEquals("", Auth.getUToken(login));

		// Link i must open class i. A fresh LoginActivity for each link keeps started() from
		// reading an Intent left by an earlier click.
		int[] links = { R.id.quick_login, R.id.regeist, R.id.forget_password };
		Class<?>[] opened = { QuickLoginActivity.class, RegisteActivity.class, ForgetPasswordActivity.class };
		for (int i = 0; i < links.length; i++) {
			LoginActivity again = start();
			click(again, links[i]);
			assertEquals(opened[i].getName(), started(again).getComponent().getClassName());
		}
	}

	@Test
	public void quickLoginWithTheSmsCode() throws Exception {
		String phone = newMember("quick");
		LoginActivity login = start();
		click(login, R.id.quick_login);
		QuickLoginActivity quick = next(login, QuickLoginActivity.class);
		click(quick, R.id.yzm_btn);
		waitForToast("请填入手机号");

		type(quick, R.id.phone, phone);
		click(quick, R.id.yzm_btn);
		assertFalse(quick.findViewById(R.id.yzm_btn).isEnabled());
		// The private field yzmStr holds the code the app received. It is non-empty once the send
		// reply has been handled.
		Field sent = QuickLoginActivity.class.getDeclaredField("yzmStr");
		sent.setAccessible(true);
		waitFor(() -> {
			try {
				return !sent.get(quick).equals("");
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});
		assertEquals(sms(phone), sent.get(quick));
		// The button stays disabled and shows a countdown, which advances as waitFor moves the
		// looper clock.
		waitForText(quick.getWindow().getDecorView(), R.id.yzm_btn, "重新获取(58)");

		type(quick, R.id.yzm, "x");
		click(quick, R.id.confirm);
		waitForToast("验证码输入错误");
		type(quick, R.id.yzm, sms(phone));
		click(quick, R.id.confirm);
		waitForToast("登录成功");
		next(quick, MainActivity.class);
		assertNotEquals("", Auth.getUToken(quick));

		// Back on a quick login screen starts LoginActivity.
		QuickLoginActivity back = Robolectric.setupActivity(QuickLoginActivity.class);
		back.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertEquals(LoginActivity.class.getName(), started(back).getComponent().getClassName());
	}

	@Test
	public void registerThenLogIn() throws Exception {
		// For example, a random 0.0123 gives 12300000, padded to 012300000, so the phone is
		// 15012300000.
		String phone = String.format("15%09d", (long) (Math.random() * 1e9));
		LoginActivity login = start();
		click(login, R.id.regeist);
		RegisteActivity registe = next(login, RegisteActivity.class);

		click(registe, R.id.xieyi);
		WebViewActivity page = next(registe, WebViewActivity.class);
		assertEquals("用户协议", text(page, R.id.title));
		assertEquals(ApiUrl.xieyiUrl, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

		type(registe, R.id.phone, phone);
		click(registe, R.id.yzm_btn);
		waitForToast("发送成功");
		type(registe, R.id.yzm, sms(phone));
		click(registe, R.id.confirm);
		// Even with the right code, an unchecked agreement blocks registration.
		waitForToast("请勾选用户协议");
		click(registe, R.id.checkbox);
		// A truncated code stands for a wrong one.
		type(registe, R.id.yzm, sms(phone).substring(5));
		click(registe, R.id.confirm);
		waitForToast("验证码输入错误");
		type(registe, R.id.yzm, sms(phone));
		type(registe, R.id.shop_name, "小店");
		type(registe, R.id.cardno, "110101199001011234");
		click(registe, R.id.confirm);
		// Step one passes the shop name and ID number on as extras, and step two is built from
		// that Intent.
		Intent second = started(registe);
		assertEquals("小店", second.getStringExtra("shopname"));
		assertEquals("110101199001011234", second.getStringExtra("cardno"));
		Registe1Activity registe1 = Robolectric.buildActivity(Registe1Activity.class, second).setup().get();
		assertEquals(phone, text(registe1, R.id.phone));

		click(registe1, R.id.confirm);
		waitForToast("请填写昵称");
		type(registe1, R.id.nickname, "新人");
		type(registe1, R.id.password1, "secret1");
		click(registe1, R.id.confirm);
		waitForToast("请填入确认密码");
		type(registe1, R.id.password2, "secret2");
		click(registe1, R.id.confirm);
		waitForToast("两次输入密码不相同");
		type(registe1, R.id.password2, "secret1");
		click(registe1, R.id.confirm);
		waitForToast("注册成功");
		// Success closes the second step.
		waitFor(registe1::isFinishing);

		LoginActivity again = start();
		login(again, phone, "secret1");
		MainActivity main = next(again, MainActivity.class);
		// The nickname from step two reaches the backend, as read back with the token from the new
		// login.
		assertEquals("新人", call("Member.Info", "utoken", Auth.getUToken(main)).getJSONObject("data").getString("nickname"));
	}

	@Test
	public void resetPassword() throws Exception {
		String phone = newMember("forget");
		LoginActivity login = start();
		click(login, R.id.forget_password);
		ForgetPasswordActivity forget = next(login, ForgetPasswordActivity.class);
		type(forget, R.id.phone, phone);
		click(forget, R.id.yzm_btn);
		waitForToast("发送成功");
		type(forget, R.id.yzm, sms(phone));
		type(forget, R.id.password1, "newpass");
		type(forget, R.id.password2, "other");
		click(forget, R.id.confirm);
		waitForToast("两次输入密码不相同");
		type(forget, R.id.password2, "newpass");
		click(forget, R.id.confirm);
		waitForToast("密码修改成功");
		waitFor(forget::isFinishing);

		LoginActivity again = start();
		// After the reset, the old password is rejected.
		login(again, phone, PASSWORD);
		waitForToast("手机号或密码错误");
		login(again, phone, "newpass");
		next(again, MainActivity.class);
	}
}
