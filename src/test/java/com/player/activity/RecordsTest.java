/*
 * Runs PullToRefreshRecordActivity for camera 12 of the demo account against the local test
 * servers. Before each test it waits until the first page has filled the list. The tests cover
 * paging and pull-to-refresh, playing a row and both places the back button leads to, and adding
 * recordings to downloads with the card and free-space checks. Helpers read row ids, make touch
 * events, build rows through the adapter, and take the next started activity or the latest dialog.
 */
package com.player.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.app.RecordItem;
import com.app.TestSupport;
import com.app.activities.DevicesLenovoActivity;
import com.app.download.dao.RecordDao;
import com.player.JvMediaPlayer;
import com.welvavo.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private PullToRefreshRecordActivity activity;
	private PullToRefreshListView list;

	@Before
	public void openDemosOfflineDevice() throws Exception {
		TestSupport.startServer();
		TestSupport.login("demo", "demo123");
		// Drains the services that the login started, so the later getNextStartedService checks
		// see only what the activity starts.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		activity = Robolectric.buildActivity(PullToRefreshRecordActivity.class,
				new Intent(app, PullToRefreshRecordActivity.class).putExtra("LastCameraIndex", 12)).setup().get();
		list = (PullToRefreshListView) activity.getListView();
		// 65 list rows means 64 records plus one extra row at position 0. The wait also requires
		// the next-page button to be visible.
		TestSupport.waitUntil("first page", () -> list.getCount() == 65
				&& activity.findViewById(R.id.linearlayout_nextpage_button).getVisibility() == View.VISIBLE);
	}

	/**
	 * Record positions start at 1 because the list counts one more row than the adapter; 73 rows
	 * against 72 records shows this.
	 */
	private int id(int position) {
		return ((RecordItem) list.getItemAtPosition(position)).id;
	}

	/**
	 * Down time and event time are both now, x is fixed at 100, and the event goes straight to the
	 * list's dispatch, not through the window.
	 */
	private void touch(int action, float y) {
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
	}

	@Test
	public void pagesMoreAndPullToRefreshAddingOnlyNewerRecords() throws Exception {
		// The first page runs newest first, from 2072 at position 1 to 2009 at position 64.
		assertEquals(2072, id(1));
		assertEquals(2009, id(64));
		activity.findViewById(R.id.button_nextpage).performClick();
		// the page is fetched in the background; the list changes only on the main thread
		TestSupport.backgroundDone();
		// Right after the background fetch the adapter still holds 64 records; the second page
		// arrives only once the main thread runs.
		assertEquals(64, activity.getListAdapter().getCount());
		// The second page adds 8 records, so the list has 73 rows and the last record is 2001.
		TestSupport.waitUntil("second page", () -> list.getCount() == 73);
		assertEquals(2001, id(72));

		// the cloud gets one newer recording
		String data = System.getProperty("cloud.data");
		// Copies the current data file to a temporary file and appends record 2073 for camera 12,
		// which is newer than the head record 2072. cloud.data then points at the copy.
		File more = File.createTempFile("cloud", ".data");
		Files.copy(Paths.get(data == null ? "stubs/cloud.data" : data), more.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.write(more.toPath(), "record 12 2073 2014-06-04 00:00:00 2014-06-04 00:10:00 vod.example 9000\n"
				.getBytes("UTF-8"), StandardOpenOption.APPEND);
		System.setProperty("cloud.data", more.getPath());
		try {
			// Logging in again is expected to load the changed data, so the refresh can find
			// record 2073.
			assertEquals(0, JvMediaPlayer.nativeLogin("demo", "demo123"));
			// Measure and layout give the list an 800-pixel height, which pullToRefresh uses as
			// its pull distance, and put the touch points inside the list.
			list.setSelection(0);
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 800);
			// A 4-pixel drag must not start a refresh, so the next-page button stays enabled.
			touch(MotionEvent.ACTION_DOWN, 10);
			touch(MotionEvent.ACTION_MOVE, 14);
			touch(MotionEvent.ACTION_UP, 14);
			assertTrue("a short pull does not refresh", activity.findViewById(R.id.button_nextpage).isEnabled());
			pullToRefresh();
			// 74 rows are the 73 earlier rows plus record 2073, which is placed above 2072.
			assertEquals(74, list.getCount());
			assertEquals(2073, id(1));
			assertEquals(2072, id(2));
			// a second refresh finds nothing newer than the new head
			list.layout(0, 0, 480, 800);
			pullToRefresh();
			assertEquals(74, list.getCount());
		} finally {
			// Restores cloud.data and logs in again, so later tests see the original data; the
			// temporary copy is then deleted.
			if (data == null)
				System.clearProperty("cloud.data");
			else
				System.setProperty("cloud.data", data);
			JvMediaPlayer.nativeLogin("demo", "demo123");
			more.delete();
		}
	}

	/**
	 * Drags down by the list's full height in two moves. The next-page button is expected to be
	 * disabled while the refresh runs, so the wait ends once it is enabled again.
	 */
	private void pullToRefresh() throws Exception {
		int pull = list.getHeight();
		touch(MotionEvent.ACTION_DOWN, 10);
		touch(MotionEvent.ACTION_MOVE, 10 + pull / 2);
		touch(MotionEvent.ACTION_MOVE, 10 + pull);
		touch(MotionEvent.ACTION_UP, 10 + pull);
		assertFalse(activity.findViewById(R.id.button_nextpage).isEnabled());
		TestSupport.waitUntil("refresh", () -> activity.findViewById(R.id.button_nextpage).isEnabled());
	}

	@Test
	public void rowPlaysTheRecordingAndBackGoesToListOrLive() throws Exception {
		list.performItemClick(null, 1, 0);
		Intent play = started();
		assertEquals(PlayerActivityNew.class.getName(), play.getComponent().getClassName());
		assertEquals(Arrays.asList("llsrec://2072@vod.example:9000/.h264"), play.getStringArrayListExtra("playlist"));
		assertEquals("2072", play.getStringExtra("recordId"));
		assertTrue(play.getBooleanExtra("isPlayerRecord", false));
		assertTrue(activity.isFinishing());

		app.getSharedPreferences("LeLink-Config", 0).edit().putBoolean("NotOnline", true).commit();
		Robolectric.buildActivity(PullToRefreshRecordActivity.class,
				new Intent(app, PullToRefreshRecordActivity.class).putExtra("LastCameraIndex", 12)).setup().get()
				.onBackPressed();
		assertEquals(DevicesLenovoActivity.class.getName(), started().getComponent().getClassName());

		app.getSharedPreferences("LeLink-Config", 0).edit().putBoolean("NotOnline", false).commit();
		PullToRefreshRecordActivity live = Robolectric.buildActivity(PullToRefreshRecordActivity.class,
				new Intent(app, PullToRefreshRecordActivity.class).putExtra("LastCameraIndex", 12)).setup().get();
		live.onBackPressed();
		Intent back = started();
		assertEquals(PlayerActivityNew.class.getName(), back.getComponent().getClassName());
		assertFalse(back.getBooleanExtra("isPlayerRecord", true));
		ArrayList<String> playlist = back.getStringArrayListExtra("playlist");
		assertEquals(1, playlist.size());
		assertTrue(playlist.get(0), playlist.get(0).startsWith("lls://12@"));
		assertTrue(live.isFinishing());
	}

	/**
	 * Takes the next intent from the application's queue of started activities, so each call uses
	 * up one entry.
	 */
	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Builds a new row through the adapter, not the one on screen, so the icon it shows reflects
	 * the adapter's current state.
	 */
	private View row(int index) {
		return activity.getListAdapter().getView(index, null, list);
	}

	/**
	 * The resource id that the download icon's drawable was created from.
	 */
	private int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.iv_down_logo)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void addToDownloadsNeedsCardAndSpace() throws Exception {
		File card = Environment.getExternalStorageDirectory();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The arguments are total, free and available blocks; 50000 available blocks are enough
		// for the download, while the 100 set later are too few.
		ShadowStatFs.registerStats(card, 100000, 50000, 50000);
		View first = row(0);
		assertEquals(R.drawable.download_logo1, icon(first));
		first.findViewById(R.id.ll_down).performClick();
		RecordDao dao = new RecordDao(app, "demo");
		// The add is expected to store the record with isDown "0" and the path
		// <card>/kanjiabao/2072.mp4. It should then swap the icon on both the old and a new row,
		// save recordId, start DownService, show a toast and show the hint.
		assertEquals("0", dao.find("2072").getIsDown());
		assertEquals(card.getAbsolutePath() + "/kanjiabao/2072.mp4", dao.find("2072").getPath());
		assertEquals(R.drawable.download_logo2, icon(first));
		assertEquals(R.drawable.download_logo2, icon(row(0)));
		assertEquals("2072", app.getSharedPreferences("LeLink-Config", 0).getString("recordId", null));
		assertEquals("com.app.service.DownService", shadowOf(app).getNextStartedService().getAction());
		assertEquals("已添加到下载列表", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_down_hint).getVisibility());
		// a second add of the same record only tells so
		first.findViewById(R.id.ll_down).performClick();
		assertNull(shadowOf(app).getNextStartedService());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		row(1).findViewById(R.id.ll_down).performClick();
		// With the card removed, a click on row 1 gives a dialog about the unavailable card, and
		// no download starts.
		assertEquals("手机储存卡不可用，请检查。", message());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(card, 100000, 100, 100);
		row(1).findViewById(R.id.ll_down).performClick();
		assertEquals("手机剩余空间不足，清理空间后再试。", message());
		// When a check fails, nothing is stored for 2071 and no service is started.
		assertNull(dao.find("2071"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * Asserts that the latest dialog is showing and dismisses it, so the next check cannot read a
	 * stale dialog.
	 */
	private String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		String text = shadowOf(dialog).getMessage().toString();
		dialog.dismiss();
		return text;
	}
}
