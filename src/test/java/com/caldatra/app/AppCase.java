package com.caldatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caldatra.app.activity.LoginActivity;
import com.caldatra.app.activity.MainActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app under Robolectric against the backend stand-in (stubs/server.py): the one on the
 * port that -Dstandin.port names, else one started once per JVM. The JVM's HTTP proxy setting
 * sends the app's requests to it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	public static final String PASSWORD = "pw123456";

	static {
		String given = System.getProperty("standin.port");
		if (given != null) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", given);
		} else if (System.getProperty("http.proxyPort") == null) {
			try {
				ServerSocket socket = new ServerSocket(0);
				int port = socket.getLocalPort();
				socket.close();
				final Process server = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(port))
						.redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
				Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
				System.setProperty("http.proxyHost", "127.0.0.1");
				System.setProperty("http.proxyPort", String.valueOf(port));
				for (int i = 0; i < 100 && !up(); i++) {
					Thread.sleep(100);
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static boolean up() {
		try {
			call("Default.Index");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@After
	public void stopImageLoader() {
		ImageLoader.getInstance().destroy();
	}

	/** Posts to the stand-in as the app does; pairs are name, value. */
	public static JSONObject call(String service, String... pairs) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(ApiUrl.api + service).openConnection();
		c.setDoOutput(true);
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			return new JSONObject(in.useDelimiter("\\A").next());
		}
	}

	/** Runs the steps with the stand-in out of reach, as with the network down. */
	public static void offline(Runnable steps) {
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			steps.run();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	/** The last code the stand-in sent to a phone. */
	public static String sms(String phone) throws Exception {
		return call("Test.Sms", "phone", phone).getJSONObject("data").getString("yzm");
	}

	/** Registers a new member with PASSWORD and returns its phone. */
	public static String newMember(String nickname) throws Exception {
		String phone = String.format("13%09d", (long) (Math.random() * 1e9));
		call("Sms.Send", "phone", phone, "type", "1");
		call("Member.Register", "phone", phone, "yzm", sms(phone), "password", PASSWORD, "nickname", nickname, "type", "1");
		return phone;
	}

	public static String info(String phone, String field) throws Exception {
		return call("Member.Info", "utoken", utoken(phone)).getJSONObject("data").getString(field);
	}

	/** The rows of the list on the fragment of that class whose argument "type" is given. */
	public static List<Map<?, ?>> rows(Activity activity, Class<?> fragment, String type) {
		List<Map<?, ?>> rows = new ArrayList<Map<?, ?>>();
		for (Fragment f : activity.getFragmentManager().getFragments()) {
			if (fragment.isInstance(f) && type.equals(f.getArguments().getString("type")) && f.getView() != null) {
				ListView list = f.getView().findViewById(R.id.listview);
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					rows.add((Map<?, ?>) list.getAdapter().getItem(i));
				}
			}
		}
		return rows;
	}

	public static String utoken(String phone) throws Exception {
		return call("Member.Login", "phone", phone, "password", PASSWORD, "type", "1").getJSONObject("data").getString("utoken");
	}

	/** Reads the articles as the member, which pays for each once. */
	public static void read(String phone, String... ids) throws Exception {
		String utoken = utoken(phone);
		for (String id : ids) {
			call("News.Details", "utoken", utoken, "id", id);
		}
	}

	/** Registers an apprentice bound to the member and returns its nickname. */
	public static String apprenticeOf(String phone) throws Exception {
		String apprentice = newMember("徒" + phone.substring(8));
		call("Member.BindMaster", "utoken", utoken(apprentice), "masterid", info(phone, "number"));
		return "徒" + phone.substring(8);
	}

	/** From the app's start: logs in on LoginActivity and opens the MainActivity it starts. */
	public static MainActivity loginToMain(String phone) {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.phone, phone);
		type(login, R.id.password, PASSWORD);
		login.findViewById(R.id.login).performClick();
		return next(login, MainActivity.class);
	}

	/** Waits for the activity that {@code from} starts and opens it. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = started(from);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static Intent started(final Activity from) {
		final Intent[] intent = new Intent[1];
		waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
		return intent[0];
	}

	/** Runs the main looper, with its clock, until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		fail("timed out");
	}

	public static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	public static void waitForText(final View root, final int id, final String text) {
		waitFor(() -> text.equals(text(root, id)));
	}

	public static String text(View root, int id) {
		TextView view = root.findViewById(id);
		assertNotNull(view);
		return view.getText().toString();
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Clicks the view and lets the main looper run what the click posted, as the next frame would. */
	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
