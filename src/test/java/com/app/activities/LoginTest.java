/*
 * Robolectric tests drive LoginActivity through its views and check what each login path leaves
 * behind: toasts, started activities, the application's client and the LeLink-Config preferences.
 * The settings and type helpers read that preferences file and fill the two text fields. attempt
 * wraps one button tap: it idles the main looper, then waits until every input is enabled again
 * before returning the single new toast. TestSupport supplies the shared login, waiting and
 * started-activity helpers, and most tests wait for the login button to be enabled before they tap
 * it.
 */
package com.app.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import com.app.Client;
import com.app.TestSupport;
import com.welvavo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Opens the same private preferences file that the checks below read for dbName, token,
	 * beginTime, remainTime and the remember flag.
	 */
	private static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("LeLink-Config", Context.MODE_PRIVATE);
	}

	/**
	 * Sets both fields without tapping anything, so each caller chooses whether the button or the
	 * keyboard action submits them.
	 */
	private static void type(LoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.EditTextAccount)).setText(name);
		((EditText) login.findViewById(R.id.EditTextPassword)).setText(password);
	}

	@Test
	public void loginThroughClientReachesTheDeviceList() throws Exception {
		// TestSupport.login returns the intent that started the device list, and its username
		// extra must be the account typed.
		Intent list = TestSupport.login("demo", "demo123");
		assertEquals("demo", list.getStringExtra("username"));
		// The client is held by the application object, so it outlives the login screen;
		// updateDevices loads the list for demo, for which four devices are expected.
		Client client = ((MainApp) RuntimeEnvironment.getApplication()).getClient();
		client.updateDevices();
		assertEquals(4, client.getDeviceList().size());
		assertEquals("demo", settings().getString("dbName", null));
	}

	@Test
	public void eachCheckToastsAndReenablesTheInputs() throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TestSupport.waitUntil("login enabled", () -> login.findViewById(R.id.ButtonLogin).isEnabled());
		// An empty name, a name with a space, an empty password, a blank password and wrong
		// credentials each yield their own toast.
		assertEquals("请输入用户名！", attempt(login, "", "x"));
		assertEquals("用户名包含不合法字符！", attempt(login, "demo 1", "x"));
		assertEquals("请输入密码!", attempt(login, "demo", ""));
		// Three spaces get past the empty-password check, so that check does not trim, and the
		// pair is then rejected as wrong credentials.
		assertEquals("用户名或密码错误!", attempt(login, "demo", "   "));
		// Underscore, hyphen and non-ASCII letters pass the character check, so this pair fails
		// only on its credentials.
		assertEquals("用户名或密码错误!", attempt(login, "游客_a-1", "demo123"));
		// Points cloud.data at a path named missing so the connection fails; the finally block
		// restores or clears the old value so later tests see it unchanged.
		String data = System.getProperty("cloud.data");
		System.setProperty("cloud.data", "stubs/missing.data");
		try {
			assertEquals("连接服务器失败！", attempt(login, "demo", "demo123"));
		} finally {
			if (data == null) {
				System.clearProperty("cloud.data");
			} else {
				System.setProperty("cloud.data", data);
			}
		}
		// No failed attempt leaves a client on the application or closes the screen.
		assertNull(((MainApp) login.getApplication()).getClient());
		assertFalse(login.isFinishing());
		// the keyboard's done key logs in as the button does
		int toasts = ShadowToast.shownToastCount();
		type(login, "", "x");
		((EditText) login.findViewById(R.id.EditTextPassword)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("请输入用户名！", ShadowToast.getTextOfLatestToast());
	}

	/** Taps login with the pair; returns the one new toast once the inputs are usable again. */
	private static String attempt(final LoginActivity login, String name, String password) throws Exception {
		// Taking the count first lets the check below prove that the tap made exactly one toast,
		// not zero or two.
		int toasts = ShadowToast.shownToastCount();
		type(login, name, password);
		login.findViewById(R.id.ButtonLogin).performClick();
		// Idles the click's posted work first; the wait then polls for the button, both fields and
		// the checkbox to all be enabled again.
		shadowOf(Looper.getMainLooper()).idle();
		TestSupport.waitUntil("inputs enabled", () -> login.findViewById(R.id.ButtonLogin).isEnabled()
				&& login.findViewById(R.id.EditTextAccount).isEnabled()
				&& login.findViewById(R.id.EditTextPassword).isEnabled()
				&& login.findViewById(R.id.CheckBoxStaySignedIn).isEnabled());
		// The loading overlay must be hidden again whatever the outcome of the attempt.
		assertEquals(View.GONE, login.findViewById(R.id.RelativeLayoutLoading).getVisibility());
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void tryAccountSignsInTheGuest() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TestSupport.waitUntil("login enabled", () -> login.findViewById(R.id.ButtonLogin).isEnabled());
		// The try-account link signs in without any typing, as the guest account.
		login.findViewById(R.id.textView_tryaccount).performClick();
		assertEquals("guest", TestSupport.nextStarted(DevicesLenovoActivity.class).getStringExtra("username"));
		assertEquals("guest", settings().getString("dbName", null));
	}

	@Test
	public void rememberedPasswordIsFilledAndLogsInAboutASecondAfterResume() throws Exception {
		// not resumed, so no auto-login timer of its own
		LoginActivity first = Robolectric.buildActivity(LoginActivity.class).create().start().get();
		// Each click flips the remember flag and writes it at once; the third click leaves it on
		// for the login below.
		CheckBox remember = (CheckBox) first.findViewById(R.id.CheckBoxStaySignedIn);
		remember.performClick();
		assertTrue(settings().getBoolean(LoginActivity.Config_IsRememberPassword, false));
		remember.performClick();
		assertFalse(settings().getBoolean(LoginActivity.Config_IsRememberPassword, true));
		remember.performClick();
		type(first, "demo", "demo123");
		first.findViewById(R.id.ButtonLogin).performClick();
		TestSupport.nextStarted(DevicesLenovoActivity.class);

		// Timing starts before the second screen is built, so the measured gap includes the whole
		// auto-login delay.
		long resumed = System.currentTimeMillis();
		LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With the flag on, the stored password is filled back in and the box is checked.
		assertEquals("demo123", ((EditText) second.findViewById(R.id.EditTextPassword)).getText().toString());
		assertTrue(((CheckBox) second.findViewById(R.id.CheckBoxStaySignedIn)).isChecked());
		Intent list = TestSupport.nextStarted(DevicesLenovoActivity.class);
		// The auto-login fires no sooner than 950 ms after resume, about one second allowing some
		// slack, then finishes the screen.
		assertTrue(System.currentTimeMillis() - resumed >= 950);
		assertEquals("demo", list.getStringExtra("username"));
		assertTrue(second.isFinishing());

		// a tap before the auto-login is the only login
		LoginActivity third = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TestSupport.waitUntil("login enabled", () -> third.findViewById(R.id.ButtonLogin).isEnabled());
		third.findViewById(R.id.ButtonLogin).performClick();
		TestSupport.nextStarted(DevicesLenovoActivity.class);
		// Runs the main looper for two seconds, well past the one-second timer, so a late
		// auto-login would have started a second device list.
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Drains every queued started activity; none of them may be another device list.
		for (Intent next; (next = shadowOf(third.getApplication()).getNextStartedActivity()) != null;) {
			assertNotEquals(DevicesLenovoActivity.class.getName(), next.getComponent().getClassName());
		}
	}

	@Test
	public void afterLoginTokenIsStoredAndClientInfoIsPosted() throws Exception {
		TestSupport.startServer();
		long before = System.currentTimeMillis();
		TestSupport.login("demo", "demo123");
		// The token arrives after the login completes, so the test waits until beginTime is set.
		TestSupport.waitUntil("token stored", () -> settings().getLong("beginTime", 0) != 0);
		assertFalse(settings().getString("token", null).isEmpty());
		long begin = settings().getLong("beginTime", 0);
		// beginTime is a wall-clock millisecond value taken during this login; remainTime is
		// stored as the string 7200.
		assertTrue(begin >= before && begin <= System.currentTimeMillis());
		assertEquals("7200", settings().getString("remainTime", null));

		// Created only, so there is no resume and no auto-login; sendData reads the typed name,
		// giving 0 for demo and 1 for an unknown name.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
		type(login, "demo", "");
		assertEquals("0", login.sendData());
		type(login, "nobody", "");
		assertEquals("1", login.sendData());
	}
}
