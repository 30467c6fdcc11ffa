/*
 * Tests the flat and tree device lists and the player activity under Robolectric. Each list test
 * signs in through the login screen, builds the activity and polls until the list adapter has the
 * expected row count. It then checks names and status icons, and taps rows: offline rows raise an
 * alert, while online ones start the player with a one-entry playlist. The player tests build
 * PlayerActivityNew from an intent and detect that it opened by a change in JvMediaPlayer's last
 * native index.
 */
package com.app.activities;

import static com.app.TestSupport.login;
import static com.app.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.TestSupport;
import com.player.JvMediaPlayer;
import com.player.VideoView;
import com.player.activity.PlayerActivityNew;
import com.welvavo.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceListsTest {

	/**
	 * Signs in as the demo user, fully sets up the activity and polls until its list holds exactly
	 * rows entries. The final idle runs main-thread work posted after the load, so the rows are
	 * bound before the caller reads them.
	 */
	private static <T extends Activity> T loaded(Class<T> cls, final int rows) throws Exception {
		login("demo", "demo123");
		final T a = Robolectric.buildActivity(cls).setup().get();
		waitUntil("rows", () -> list(a).getAdapter().getCount() == rows);
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.ListViewCamera);
	}

	/**
	 * Asks the adapter for a fresh view of the row instead of a laid-out child, so it works
	 * without measuring the list.
	 */
	private static View row(Activity a, int position) {
		return list(a).getAdapter().getView(position, null, list(a));
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.TextViewDeviceName)).getText().toString();
	}

	/**
	 * Identifies the status icon by the drawable resource it was created from, such as online_
	 * versus offline_.
	 */
	private static int status(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.ImageViewStatus)).getDrawable()).getCreatedFromResId();
	}

	private static void assertPlays(int deviceId) {
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PlayerActivityNew.class.getName(), play.getComponent().getClassName());
		assertEquals(0, play.getIntExtra("selected", -1));
		ArrayList<String> playlist = play.getStringArrayListExtra("playlist");
		assertEquals(1, playlist.size());
		assertTrue(playlist.get(0), playlist.get(0).startsWith("lls://" + deviceId + "@"));
	}

	@Test
	public void deviceListShowsRowsAndPlaysOnlineDevices() throws Exception {
		DeviceListActivity a = loaded(DeviceListActivity.class, 4);
		String[] names = { "家-客厅", "家-阳台", "店铺-收银台", "店铺-仓库" };
		for (int i = 0; i < 4; i++) {
			assertEquals(names[i], name(row(a, i)));
			// In the demo data only row 1 is offline; every other row shows the online icon.
			assertEquals(i == 1 ? R.drawable.offline_ : R.drawable.online_, status(row(a, i)));
		}
		assertEquals(View.GONE, a.findViewById(R.id.TextViewNoCamera).getVisibility());
		// Drops the intents started so far (login, list), so the checks below see only what the
		// taps start.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// The offline row shows the cannot-access alert and starts nothing.
		list(a).performItemClick(null, 1, 1);
		assertEquals("对不起，摄像头不能访问！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Row 2 is device 13, which is online, so the tap opens the player.
		list(a).performItemClick(null, 2, 2);
		assertPlays(13);
		refreshWithoutNetwork(a, 4);
	}

	/** The refresh empties the list on the main thread, not while its worker runs. */
	private static void refreshWithoutNetwork(Activity a, int rows) throws Exception {
		// With no active network the refresh's check fails. After backgroundDone the worker has
		// finished but the count is still unchanged. Only idling the main looper applies the empty
		// list and shows the network-lost alert.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		a.findViewById(R.id.refresh_button).performClick();
		TestSupport.backgroundDone();
		assertEquals(rows, list(a).getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list(a).getAdapter().getCount());
		assertEquals("对不起，网络已断开！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void treeListGroupsByDashExpandsCollapsesAndPlays() throws Exception {
		// The tree starts collapsed, with one row per name prefix before the dash, so the four
		// demo devices give two group rows.
		DeviceTreeListActivity a = loaded(DeviceTreeListActivity.class, 2);
		String first = name(row(a, 0));
		// Group order is not fixed, so the two names are compared as a set, and home finds the row
		// of the group holding the first two devices.
		assertEquals(new HashSet<String>(Arrays.asList("家", "店铺")), new HashSet<String>(Arrays.asList(first, name(row(a, 1)))));
		int home = first.equals("家") ? 0 : 1;
		// Expanding home inserts its two children right after it, giving four rows; the child
		// names drop the group prefix.
		list(a).performItemClick(null, home, home);
		assertEquals(4, list(a).getAdapter().getCount());
		assertEquals("客厅", name(row(a, home + 1)));
		assertEquals("阳台", name(row(a, home + 2)));
		assertEquals(R.drawable.online_, status(row(a, home + 1)));
		assertEquals(R.drawable.offline_, status(row(a, home + 2)));
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// The offline child alerts; the online child, device 11, then opens the player.
		list(a).performItemClick(null, home + 2, home + 2);
		assertEquals("对不起，摄像头不能访问！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		list(a).performItemClick(null, home + 1, home + 1);
		assertPlays(11);
		// Tapping the group again collapses it back to two rows.
		list(a).performItemClick(null, home, home);
		assertEquals(2, list(a).getAdapter().getCount());
		refreshWithoutNetwork(a, 2);
	}

	private static ActivityController<PlayerActivityNew> player(Intent intent) {
		return Robolectric.buildActivity(PlayerActivityNew.class, intent).setup();
	}

	@Test
	public void playerOpensTheSelectedEntryAndBackFinishes() throws Exception {
		// The player's open shows only as a change in the native last index, so the value before
		// is recorded.
		int before = JvMediaPlayer.nativeGetLastIndex();
		// entry 0 is an offline camera, which would not open
		Intent intent = new Intent().putExtra("selected", 1).putStringArrayListExtra("playlist",
				new ArrayList<String>(Arrays.asList("lls://12@203.0.113.10:2000/.h264", "lls://13@203.0.113.10:2000/.h264")));
		PlayerActivityNew p = player(intent).get();
		assertNotEquals(before, JvMediaPlayer.nativeGetLastIndex());
		assertFalse(p.isFinishing());
		p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(p.isFinishing());
	}

	@Test
	public void playerPlaysViewDataAndResumesWhereItStopped() throws Exception {
		int before = JvMediaPlayer.nativeGetLastIndex();
		// The recording URL arrives as view-intent data instead of the playlist extras.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("llsrec://1001@vod.example:9000"));
		// another app's link reaches the player through its intent filter
		assertEquals(PlayerActivityNew.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
		ActivityController<PlayerActivityNew> first = player(view);
		assertNotEquals(before, JvMediaPlayer.nativeGetLastIndex());
		VideoView video = (VideoView) first.get().findViewById(R.id.videoview);
		// Advances the main looper's clock three seconds so the playback position moves past 3000
		// ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		int playing = video.getCurrentPosition();
		// Pausing and stopping keeps the position. Restarting and resuming must come back within
		// 500 ms of it.
		first.pause().stop();
		assertTrue(playing >= 3000);

		first.restart().resume();
		assertEquals(playing, video.getCurrentPosition(), 500);

		// another video starts at its beginning
		PlayerActivityNew second = player(new Intent(Intent.ACTION_VIEW, Uri.parse("llsrec://1002@vod.example:9000"))).get();
		// A different recording does not take the saved position and starts within 500 ms of zero.
		assertEquals(0, ((VideoView) second.findViewById(R.id.videoview)).getCurrentPosition(), 500);
	}
}
