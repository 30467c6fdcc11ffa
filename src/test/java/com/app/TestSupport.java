package com.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.app.activities.DevicesLenovoActivity;
import com.app.activities.LoginActivity;
import com.example.api.ApiServer;
import com.welvavo.R;

import java.net.BindException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test support: waits for the app's background work while running the main looper, runs the web
 * API stand-in, and signs a user in through the login screen as a person would.
 */
public final class TestSupport {

	public static void waitUntil(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 25000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Waits for the AsyncTask work queued so far, without running the main looper. */
	public static void backgroundDone() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		if (!done.await(25, TimeUnit.SECONDS)) {
			fail("timed out waiting for background work");
		}
	}

	public static void startServer() throws Exception {
		try {
			ApiServer.start();
		} catch (BindException e) {
			// another one serves these ports already, e.g. the README's
		}
	}

	/** Next started activity of the given class, skipping others (the feature tour). */
	public static Intent nextStarted(final Class<?> cls) throws Exception {
		final Intent[] found = new Intent[1];
		waitUntil(cls.getSimpleName() + " started", new Callable<Boolean>() {
			public Boolean call() {
				Intent i;
				while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
					if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
						found[0] = i;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	/** Types the pair into a new login screen, taps login and returns the device list's intent. */
	public static Intent login(String name, String password) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitUntil("login enabled", new Callable<Boolean>() {
			public Boolean call() {
				return login.findViewById(R.id.ButtonLogin).isEnabled();
			}
		});
		((EditText) login.findViewById(R.id.EditTextAccount)).setText(name);
		((EditText) login.findViewById(R.id.EditTextPassword)).setText(password);
		login.findViewById(R.id.ButtonLogin).performClick();
		return nextStarted(DevicesLenovoActivity.class);
	}
}
