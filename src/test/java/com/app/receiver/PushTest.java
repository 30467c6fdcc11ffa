/*
 * Drives the push receiver and MyPushService under Robolectric and checks the state they leave
 * behind. The first test sends push broadcasts one by one and reads the "LeLink-Config"
 * preferences to see which broadcast stores the bind ids. The second test clears PushManager's
 * working flag, creates the service and waits for the flag to come back. It then destroys the
 * service and waits until no thread of a class nested in MyPushService is still alive.
 */
package com.app.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.app.TestSupport;
import com.app.service.MyPushService;
import com.baidu.android.pushservice.PushManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static final String ACTION = "com.baidu.android.pushservice.action.";

	/**
	 * Runs the main looper's queued work after sending, so every receiver for the action has run
	 * before the caller asserts.
	 */
	private void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bindResultKeepsTheIdsForTheClientInfoPost() {
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("LeLink-Config", 0);
		byte[] content = "{\"response_params\":{\"appid\":\"a1\",\"channel_id\":\"c1\",\"user_id\":\"u1\"}}".getBytes();
		// Neither of the next two results may set isGetValue. This one carries the ids but also
		// error_msg 30607 and no method extra; the next one has an empty response_params.
		broadcast(new Intent(ACTION + "RECEIVE").putExtra("error_msg", 30607).putExtra("content", content));
		broadcast(new Intent(ACTION + "RECEIVE").putExtra("content", "{\"response_params\":{}}".getBytes()));
		assertFalse(sp.getBoolean("isGetValue", false));

		// A message and a notification click pass through the receiver first. Only the later
		// result with method "bind" is expected to copy appid, channel_id and user_id from
		// response_params into the preferences.
		broadcast(new Intent(ACTION + "MESSAGE").putExtra("message_string", "hello"));
		broadcast(new Intent(ACTION + "notification.CLICK"));
		broadcast(new Intent(ACTION + "RECEIVE").putExtra("method", "bind").putExtra("content", content));
		assertTrue(sp.getBoolean("isGetValue", false));
		assertEquals("a1", sp.getString("appid", null));
		assertEquals("c1", sp.getString("channel_id", null));
		assertEquals("u1", sp.getString("user_id", null));
	}

	@Test
	public void keepAliveServiceResumesStoppedPushWork() throws Exception {
		// The working flag is a private static field, so reflection sets it to false. Without this
		// reset, isPushEnabled would already be true and the wait below would prove nothing about
		// the service resuming push work.
		Field working = PushManager.class.getDeclaredField("sWorking");
		working.setAccessible(true);
		working.setBoolean(null, false);
		final Application app = RuntimeEnvironment.getApplication();
		ServiceController<MyPushService> service = Robolectric.buildService(MyPushService.class).create();
		TestSupport.waitUntil("push work resumed", new Callable<Boolean>() {
			public Boolean call() {
				return PushManager.isPushEnabled(app);
			}
		});
		// destroyed, the service leaves no polling thread behind
		service.destroy();
		TestSupport.waitUntil("polling thread ended", new Callable<Boolean>() {
			public Boolean call() {
				for (Thread t : Thread.getAllStackTraces().keySet()) {
					// The outer class name followed by "$" matches anonymous and nested classes of
					// MyPushService, such as its own Thread subclasses.
					if (t.getClass().getName().startsWith(MyPushService.class.getName() + "$")) {
						return false;
					}
				}
				return true;
			}
		});
	}
}
