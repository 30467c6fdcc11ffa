/*
 * Tests the download service and the downloads screen. Before each test the demo user signs in and
 * the token is awaited. Services started so far are drained, external storage is mounted, a
 * RecordDao for demo is built and the service's static listeners are cleared. queue adds a record
 * whose file lies under the card, and the recordId preference picks which record the next start
 * command fetches. As asserted, record state "0" shows waiting, "1" loading, "2" done and "3"
 * failed. The tests check download events, file bytes and failure handling, then the video and
 * picture tabs: row states, playing, resuming, deleting by long click or swipe, and listener
 * cleanup.
 */
package com.app.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;

import com.app.TestSupport;
import com.app.download.dao.RecordDao;
import com.app.download.domian.Record;
import com.app.service.DownloadService;
import com.app.slidecutlistview.SlideCutListView;
import com.welvavo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final File card = Environment.getExternalStorageDirectory();
	private SharedPreferences settings;
	private RecordDao dao;

	@Before
	public void loginDemo() throws Exception {
		TestSupport.startServer();
		TestSupport.login("demo", "demo123");
		settings = app.getSharedPreferences("LeLink-Config", 0);
		TestSupport.waitUntil("token", () -> settings.getString("token", null) != null);
		// Drains services started during login, so the checks see only this test's starts.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		card.mkdirs();
		dao = new RecordDao(app, "demo");
		// The listeners are static on the service, so any left from an earlier test are cleared.
		DownloadService.listeners.clear();
	}

	/**
	 * Adds a record in state "0" for id, with other fields built from id, and returns its target
	 * path on the card.
	 */
	private String queue(String id) {
		String path = card + "/kanjiabao/" + id + ".mp4";
		dao.add(id, "b" + id, "e" + id, "0", path);
		return path;
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int len; (len = in.read(buffer)) != -1;)
			out.write(buffer, 0, len);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void serviceFetchesTheQueuedRecordOrMarksItFailed() throws Exception {
		String path = queue("1001");
		settings.edit().putString("recordId", "1001").commit();
		final List<String> states = Collections.synchronizedList(new ArrayList<String>());
		// Each event is recorded as id:state:done, such as 1001:1:bytes while loading and 1001:2:0
		// at the end.
		DownloadService.addListener((id, total, done, state) -> states.add(id + ":" + state + ":" + done));
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
		service.startCommand(0, 1);
		TestSupport.waitUntil("download", () -> states.contains("1001:2:0"));
		// The first event must be loading with a nonzero byte count, and the last must be done
		// with 0.
		assertTrue(states.toString(), states.get(0).startsWith("1001:1:") && !states.get(0).endsWith(":0"));
		assertEquals("1001:2:0", states.get(states.size() - 1));
		// The same download fetched directly with this token must give a 300 KB body identical to
		// the saved file.
		byte[] expected = read(new URL("https://downloads.example/API/kanjiabao/downloadVideoByMobile.json?id=1001&token="
				+ settings.getString("token", null) + "&isoutput=dl").openStream());
		assertEquals(300 * 1024, expected.length);
		assertArrayEquals(expected, Files.readAllBytes(new File(path).toPath()));
		assertEquals("2", dao.find("1001").getIsDown());
		// the emptied queue drops the listeners
		TestSupport.waitUntil("queue empty", () -> DownloadService.listeners.isEmpty());

		// the file cannot be written: a folder stands in its place
		assertTrue(new File(queue("1002")).mkdirs());
		// With a directory at the target path the write fails, and the record ends in state "3".
		settings.edit().putString("recordId", "1002").commit();
		service.startCommand(0, 2);
		TestSupport.waitUntil("failure", () -> "3".equals(dao.find("1002").getIsDown()));

		// a record the server does not have fails, and the next one still runs
		queue("9999");
		// 9999 is unknown to the server and fails. The start queued right after it, for 1003, must
		// still finish.
		settings.edit().putString("recordId", "9999").commit();
		service.startCommand(0, 3);
		queue("1003");
		settings.edit().putString("recordId", "1003").commit();
		service.startCommand(0, 4);
		TestSupport.waitUntil("next download", () -> "2".equals(dao.find("1003").getIsDown()));
		assertEquals("3", dao.find("9999").getIsDown());
	}

	/**
	 * Creates the download service, then fully sets up the downloads screen.
	 */
	private ActivityController<DownloadActivity> openDownloads() {
		Robolectric.buildService(DownloadService.class).create();
		return Robolectric.buildActivity(DownloadActivity.class).setup();
	}

	/**
	 * Lays the list out at 480 by 800 so its children exist for getChildAt and touch events.
	 */
	private void layout(View list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	private static boolean shows(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void confirm(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Sends a left-to-right drag at height y. A down at x 20 is followed by moves to 40, 200 and
	 * 400 at 30 ms steps and an up at 400 after 120 ms, which the list takes as a slide to delete.
	 */
	private void swipe(ListView list, float y) {
		long t = SystemClock.uptimeMillis();
		float[] xs = { 20, 40, 200, 400 };
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, action, xs[i], y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 400, y, 0));
	}

	@Test
	public void videoTabShowsStatusPlaysResumesAndDeletes() throws Exception {
		// Three records: 2001 waiting, 2002 loading and 2003 done. 2001 and 2003 get 10-byte
		// files.
		String waiting = queue("2001");
		queue("2002");
		dao.update("1", "2002");
		String done = queue("2003");
		dao.update("2", "2003");
		new File(card, "kanjiabao").mkdirs();
		Files.write(new File(waiting).toPath(), new byte[10]);
		Files.write(new File(done).toPath(), new byte[10]);
		ActivityController<DownloadActivity> screen = openDownloads();
		DownloadActivity activity = screen.get();
		SlideCutListView list = (SlideCutListView) activity.findViewById(R.id.lv_video);
		layout(list);
		assertEquals(3, list.getCount());
		// rows bound again keep one listener each
		int listening = DownloadService.listeners.size();
		for (int i = 0; i < 3; i++) {
			((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
			layout(list);
		}
		assertEquals(listening, DownloadService.listeners.size());
		assertTrue(shows(list.getChildAt(0), R.id.rl_video_wait) && !shows(list.getChildAt(0), R.id.rl_video_loading));
		assertTrue(shows(list.getChildAt(1), R.id.rl_video_loading) && !shows(list.getChildAt(1), R.id.rl_video_play));
		assertTrue(shows(list.getChildAt(2), R.id.rl_video_play) && !shows(list.getChildAt(2), R.id.rl_video_wait));

		// The done row opens its file through ACTION_VIEW as video/mp4.
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("file://" + done, play.getDataString());
		assertEquals("video/mp4", play.getType());

		// Tapping the waiting row stores its id as recordId and starts the service by its action.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("com.app.service.DownService", shadowOf(app).getNextStartedService().getAction());
		assertEquals("2001", settings.getString("recordId", null));
		// the screen stays open, binding rows, while the download reports to them
		Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
		TestSupport.waitUntil("download", () -> {
			layout(list);
			return "2".equals(dao.find("2001").getIsDown()) && shows(list.getChildAt(0), R.id.rl_video_play);
		});
		// The finished file holds the full 600 KB body, replacing its earlier 10 bytes.
		assertEquals(600 * 1024, new File(waiting).length());

		// A long click asks to confirm, then removes the record, its row and its file.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		confirm("确认删除录像吗？");
		assertEquals(2, list.getCount());
		assertNull(dao.find("2001"));
		assertFalse(new File(waiting).exists());

		layout(list);
		View last = list.getChildAt(1);
		// Swiping across the middle of the last row deletes done record 2003 after confirming,
		// leaving only 2002.
		swipe(list, last.getTop() + last.getHeight() / 2f);
		confirm("确认删除录像吗？");
		assertEquals(1, list.getCount());
		assertNull(dao.find("2003"));
		assertFalse(new File(done).exists());
		Record left = dao.findAll().get(0);
		assertEquals("2002", left.getRecordId());

		// leaving the screen stops its rows listening
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		// After rebinding, the rows listen again; destroying the screen must remove every
		// listener.
		layout(list);
		assertFalse(DownloadService.listeners.isEmpty());
		screen.pause().stop().destroy();
		assertTrue(DownloadService.listeners.isEmpty());
	}

	@Test
	public void pictureTabListsOpensAndDeletesSnapshots() throws Exception {
		// One snapshot lies directly in the snapshot folder and one in a subfolder; both must be
		// listed.
		File a = new File(card, "lelink/a.jpg");
		File b = new File(card, "lelink/LL20000011/b.jpg");
		b.getParentFile().mkdirs();
		Files.write(a.toPath(), new byte[] { 1 });
		Files.write(b.toPath(), new byte[] { 2 });
		DownloadActivity activity = openDownloads().get();
		activity.findViewById(R.id.tv_picture).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_picture).getVisibility());
		GridView grid = (GridView) activity.findViewById(R.id.gv_picture);
		assertEquals(2, grid.getCount());

		// Grid order is not fixed, so each item is opened to find the one whose data is b's file.
		int at = -1;
		for (int i = 0; i < 2; i++) {
			grid.performItemClick(null, i, i);
			Intent open = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, open.getAction());
			assertEquals("image/*", open.getType());
			if (open.getDataString().equals("file://" + b.getPath()))
				at = i;
		}
		// Long-clicking that item and confirming deletes only b, leaving one picture.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, at, at);
		confirm("确认删除吗？");
		assertFalse(b.exists());
		assertTrue(a.exists());
		assertEquals(1, grid.getCount());
	}
}
