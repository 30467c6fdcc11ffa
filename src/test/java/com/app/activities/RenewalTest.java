/*
 * Robolectric tests for RenewalFeesActivity, which loads GlobalParams.LOAD_URL followed by a token
 * into its WebView and fetches a new token when the stored one is too old. Each test first starts
 * the stub server and logs in as demo, waiting until the login's token is stored. store writes
 * token, beginTime and remainTime together to fake a token of any age. newTokenLoaded waits for a
 * different URL and checks that it carries the stored token, while tokenStored polls preferences
 * alone, without the main looper, for the background fetch to land.
 */
package com.app.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.app.GlobalParams;
import com.app.TestSupport;
import com.utils.SecurityRecodeUtil;
import com.welvavo.R;

import java.io.InputStream;
import java.net.URL;
import java.util.Objects;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RenewalTest {
	/**
	 * The Robolectric application, whose LeLink-Config preferences the activity reads and writes
	 * too.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences settings;

	@Before
	public void loginDemo() throws Exception {
		TestSupport.startServer();
		TestSupport.login("demo", "demo123");
		// Mode 0 is MODE_PRIVATE.
		settings = app.getSharedPreferences("LeLink-Config", 0);
		TestSupport.waitUntil("login's token", () -> settings.getLong("beginTime", 0) != 0);
	}

	/**
	 * beginTime is set secondsAgo seconds in the past, so 7300 gives now minus 7,300,000 ms;
	 * commit writes synchronously, so the activity opened next sees all three keys.
	 */
	private void store(String token, long secondsAgo, String remainTime) {
		settings.edit().putString("token", token).putLong("beginTime", System.currentTimeMillis() - secondsAgo * 1000)
				.putString("remainTime", remainTime).commit();
	}

	private static WebView web(RenewalFeesActivity activity) {
		return (WebView) activity.findViewById(R.id.webView1);
	}

	private static String loaded(RenewalFeesActivity activity) {
		return shadowOf(web(activity)).getLastLoadedUrl();
	}

	/** Waits for a new token to be loaded, and checks that it is the one stored. */
	private String newTokenLoaded(final RenewalFeesActivity activity, final String old) throws Exception {
		// After a URL other than old has loaded, checks that it is LOAD_URL plus the stored token,
		// that remainTime is 7200 again, and that beginTime was set within the last 30 seconds.
		TestSupport.waitUntil("new token", () -> loaded(activity) != null && !loaded(activity).equals(old));
		String token = settings.getString("token", null);
		assertEquals(GlobalParams.LOAD_URL + token, loaded(activity));
		assertEquals("7200", settings.getString("remainTime", null));
		assertTrue(System.currentTimeMillis() - settings.getLong("beginTime", 0) < 30000);
		return token;
	}

	/** Waits for the worker to store a token other than old, without running the main looper. */
	private void tokenStored(String old) throws Exception {
		// Polls every 20 ms for up to 25 s and fails if the token is still old; the extra 100 ms
		// gives the remaining writes time to land.
		for (long end = System.currentTimeMillis() + 25000; Objects.equals(old, settings.getString("token", null)); Thread.sleep(20)) {
			assertTrue("token stored", System.currentTimeMillis() < end);
		}
		Thread.sleep(100);
	}

	/**
	 * setup runs create, start and resume, which triggers the reuse-or-fetch decision.
	 */
	private RenewalFeesActivity open() {
		return Robolectric.buildActivity(RenewalFeesActivity.class).setup().get();
	}

	@Test
	public void reusesTheStoredTokenInItsWindowElseFetchesOne() throws Exception {
		// A fresh token with 7200 seconds left is reused as is.
		store("stored", 0, "7200");
		RenewalFeesActivity first = open();
		assertEquals(GlobalParams.LOAD_URL + "stored", loaded(first));
		// Back on the first page asks before leaving
		first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("是否退出续费？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The dialog only asks, so the screen stays open.
		assertFalse(first.isFinishing());
		// With 1801 seconds left the token is still reused, while 1800 fetches a new one, so reuse
		// needs more than 1800.
		store("stored", 0, "1801");
		assertEquals(GlobalParams.LOAD_URL + "stored", loaded(open()));

		store("stored", 0, "1800");
		String token = newTokenLoaded(open(), GlobalParams.LOAD_URL + "stored");
		// The fetched token is real: the page served for it names the demo account.
		InputStream page = new URL(GlobalParams.LOAD_URL + token).openStream();
		assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("账号：demo"));
		page.close();
		// Even with 7200 seconds left, a token stored 7300 seconds ago is past its window and is
		// replaced.
		store("stored", 7300, "7200");
		newTokenLoaded(open(), GlobalParams.LOAD_URL + "stored");
		// With nothing stored the activity fetches at once; old is null because no URL has loaded
		// yet.
		settings.edit().remove("token").remove("beginTime").remove("remainTime").commit();
		newTokenLoaded(open(), null);
	}

	@Test
	public void pageCommands() throws Exception {
		store("stored", 0, "7200");
		RenewalFeesActivity activity = open();
		WebView web = web(activity);
		// Page commands arrive as links through the WebView client, and every case returns true.
		WebViewClient client = shadowOf(web).getWebViewClient();
		// each link is handled here, so the WebView loads nothing more itself
		assertTrue(client.shouldOverrideUrlLoading(web, "kjb:anything"));
		// An unknown kjb: command only shows a toast.
		assertEquals("当前版本不支持此操作", ShadowToast.getTextOfLatestToast());
		// An ordinary URL is loaded by the activity itself.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://api.example/select.php?token=other"));
		assertEquals("http://api.example/select.php?token=other", loaded(activity));
		assertTrue(client.shouldOverrideUrlLoading(web, "kjb:refresh_token"));
		// the new page is loaded on the main thread
		tokenStored("stored");
		// The worker has stored the new token, but the page stays unchanged until the main looper
		// runs.
		assertEquals("http://api.example/select.php?token=other", loaded(activity));
		newTokenLoaded(activity, "http://api.example/select.php?token=other");
		assertFalse(activity.isFinishing());
		// Surrounding spaces and upper case still match the close command, which finishes the
		// activity.
		assertTrue(client.shouldOverrideUrlLoading(web, " kjb:CLOSE "));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failedFetchOffersRetry() throws Exception {
		// A wrong stored password makes the fetch fail; remainTime 100 is under the reuse limit,
		// so opening triggers a fetch.
		SecurityRecodeUtil.Put("password", "wrong");
		store("stored", 0, "100");
		RenewalFeesActivity activity = open();
		TestSupport.waitUntil("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("验证失败，请重试。", shadowOf(dialog).getMessage().toString());
		// The failure removes the stored token and hides the loading overlay.
		assertNull(settings.getString("token", null));
		assertEquals(View.GONE, activity.findViewById(R.id.RelativeLayoutLoading).getVisibility());

		SecurityRecodeUtil.Put("password", "demo123");
		// The positive button retries, now with the corrected password.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String token = newTokenLoaded(activity, null);

		// a fetch that fails after the screen was left shows it no dialog
		SecurityRecodeUtil.Put("password", "wrong");
		WebView web = web(activity);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "kjb:refresh_token");
		// The failed fetch clears the token, which is what tokenStored waits for; once the looper
		// is idled, the latest dialog must still be the old one.
		activity.finish();
		tokenStored(token);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}
}
