/*
 * A single Robolectric test starts the app the way the launcher does. It resolves the package's
 * launch intent, builds that activity in MainApp, and checks the login screen, feature tour, push
 * and services it brings up. Credentials are planted through SecurityRecodeUtil first. A second,
 * created-only LoginActivity then shows how the remember flag and a saved tour version change the
 * result. started drains the application's queue of started activities and counts one class, so
 * each call sees only what was started since the previous one.
 */
package com.app.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.app.TestSupport;
import com.baidu.android.pushservice.PushManager;
import com.utils.PersistTool;
import com.utils.SecurityRecodeUtil;
import com.welvavo.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's "start the app": the manifest's launcher, started through MainApp. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherFillsRememberedLoginStartsTourPushAndServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof MainApp);
		new SecurityRecodeUtil(app);
		SecurityRecodeUtil.Put(LoginActivity.Config_username, "demo");
		SecurityRecodeUtil.Put(LoginActivity.Config_password, "demo123");
		// Reflection writes false into PushManager's private static sWorking field before the
		// launch, so the push check below depends on what this launch does.
		Field working = PushManager.class.getDeclaredField("sWorking");
		working.setAccessible(true);
		working.setBoolean(null, false);

		// The activity class is read from the launch intent rather than named, so the test follows
		// the manifest's launcher.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final Activity screen = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		assertTrue(screen instanceof LoginActivity);
		TestSupport.waitUntil("login enabled", () -> screen.findViewById(R.id.ButtonLogin).isEnabled());
		EditText name = (EditText) screen.findViewById(R.id.EditTextAccount);
		EditText password = (EditText) screen.findViewById(R.id.EditTextPassword);
		// Without the remember flag only the name is filled, the password stays empty and the box
		// stays unchecked.
		assertEquals("demo", name.getText().toString());
		assertEquals("", password.getText().toString());
		assertFalse(((CheckBox) screen.findViewById(R.id.CheckBoxStaySignedIn)).isChecked());
		// A first launch opens the feature tour once.
		assertEquals(1, started(FeaturesActivity.class));
		assertTrue(PushManager.isPushEnabled(app));
		List<String> actions = new ArrayList<String>();
		Intent service;
		// Drains every started service and keeps its action.
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			actions.add(service.getAction());
		}
		assertTrue(actions.toString(), actions.contains("com.app.service.MyService"));
		assertTrue(actions.toString(), actions.contains("com.app.service.DownService"));
		// Prints a summary of the launched screen to the test output.
		System.out.println("Started " + screen.getClass().getSimpleName() + " in " + app.getClass().getSimpleName()
				+ ": name [" + name.getText() + "], password [" + password.getText() + "], buttons ["
				+ ((Button) screen.findViewById(R.id.ButtonLogin)).getText() + "] ["
				+ ((Button) screen.findViewById(R.id.ButtonMore)).getText() + "], services " + actions
				+ ", feature tour opened, push on");

		// remembered and the tour seen for this version: password filled, no tour (created only: no auto-login)
		app.getSharedPreferences("LeLink-Config", Context.MODE_PRIVATE).edit()
				.putBoolean(LoginActivity.Config_IsRememberPassword, true).commit();
		// Saving the installed versionCode marks the tour as seen for this version.
		PersistTool.saveInt("version", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
		final Activity again = Robolectric.buildActivity(LoginActivity.class, launch).create().get();
		TestSupport.waitUntil("login enabled", () -> again.findViewById(R.id.ButtonLogin).isEnabled());
		assertEquals("demo123", ((EditText) again.findViewById(R.id.EditTextPassword)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.CheckBoxStaySignedIn)).isChecked());
		assertEquals(0, started(FeaturesActivity.class));
	}

	private static int started(Class<?> cls) {
		int count = 0;
		Intent i;
		// Each intent is removed from the queue as it is read.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (i.getComponent().getClassName().equals(cls.getName())) {
				count++;
			}
		}
		return count;
	}
}
