/*
 * Tests the signed-in device list screen against the local API server. open signs in through the
 * login screen, waits for the token in the config preferences, then calls opened. opened builds
 * the screen from the intent field and polls until the list is visible with the expected row
 * count. The intent field carries the login's result, so opened only works after open or a login
 * in the same test. network() cuts or restores connectivity by keeping the first active
 * NetworkInfo it sees. The tests cover row contents and expiry hints, loading offline, the guest's
 * group panel, playing and recordings, the sliding menu, the call and exit dialogs, and name
 * filtering.
 */
package com.app.activities;

import static com.app.TestSupport.login;
import static com.app.TestSupport.startServer;
import static com.app.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.Device;
import com.peltavia.widget.Element;
import com.player.activity.PlayerActivityNew;
import com.player.activity.PullToRefreshRecordActivity;
import com.welvavo.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class DevicesLenovoTest {
	/**
	 * Device-list intent from the last login; every screen built by opened starts from it.
	 */
	private Intent intent;

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("LeLink-Config", 0);
	}

	private static ShadowApplication app() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	/**
	 * Captured on the first call, before anything is set to null, so that network(true) can put
	 * back the original network after network(false) removed it.
	 */
	private static NetworkInfo connected;

	private static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connected == null)
			connected = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(on ? connected : null);
	}

	/** Signs in, waits for the login's token, then opens the device list and waits for its rows. */
	private DevicesLenovoActivity open(String name, String password, final int rows) throws Exception {
		startServer();
		intent = login(name, password);
		// The device list can start before the token is stored, so the screen is built only once
		// the token is in preferences.
		waitUntil("token", () -> prefs().getString("token", null) != null);
		return opened(rows);
	}

	private DevicesLenovoActivity opened(final int rows) throws Exception {
		final DevicesLenovoActivity a = Robolectric.buildActivity(DevicesLenovoActivity.class, intent).setup().get();
		// While loading, the adapter can be null or hold a different count, so visibility, adapter
		// and count are all checked.
		waitUntil("list", () -> list(a).getVisibility() == View.VISIBLE && list(a).getAdapter() != null
				&& list(a).getAdapter().getCount() == rows);
		return a;
	}

	private static ListView list(DevicesLenovoActivity a) {
		return (ListView) a.findViewById(R.id.adl_lv_camera);
	}

	private static View row(DevicesLenovoActivity a, int position) {
		return list(a).getAdapter().getView(position, null, list(a));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int res(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/**
	 * The top bar's first child is the home button, whose first child is its icon; title reads the
	 * first child of the second child.
	 */
	private static ViewGroup topBarHome(DevicesLenovoActivity a) {
		return (ViewGroup) a.getTopBar().getChildAt(0);
	}

	private static String title(DevicesLenovoActivity a) {
		return ((TextView) ((ViewGroup) a.getTopBar().getChildAt(1)).getChildAt(0)).getText().toString();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	/**
	 * Clicks a dialog button, then idles the main looper so posted dismissals and handlers run
	 * before the checks.
	 */
	private static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(DevicesLenovoActivity a, int position) {
		list(a).performItemClick(null, position, position);
	}

	@Test
	public void demoListShowsDevicesStatusAndExpiryHints() throws Exception {
		DevicesLenovoActivity a = open("demo", "demo123", 4);
		assertEquals("设备列表", title(a));
		// For the demo user the group toggle and the group panel are hidden; the guest test
		// expects both shown.
		assertEquals(View.GONE, a.findViewById(R.id.adl_img_listdo).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.adl_lay_group).getVisibility());
		assertEquals(R.drawable.draw_home_point, res((ImageView) topBarHome(a).getChildAt(0)));
		// Rows are kept in an array so the polling lambda below can read the same views while
		// their hints update.
		final View[] rows = new View[4];
		String[] names = { "家-客厅", "家-阳台", "店铺-收银台", "店铺-仓库" };
		for (int i = 0; i < 4; i++) {
			rows[i] = row(a, i);
			assertEquals(names[i], text(rows[i], R.id.TextViewDeviceName));
			assertEquals(i == 1 ? "离线" : "在线", text(rows[i], R.id.adli_tv_status));
			assertEquals(i == 1 ? R.drawable.offline_ : R.drawable.online_,
					res((ImageView) rows[i].findViewById(R.id.ImageViewStatus)));
		}
		// Expiry hints arrive after the rows, so they are polled. Row 1 expects the yellow
		// expiring hint, row 3 the red expired hint, and rows 0 and 2 none.
		waitUntil("hints", () -> rows[1].findViewById(R.id.expire_hint).getVisibility() == View.VISIBLE
				&& rows[3].findViewById(R.id.expire_hint).getVisibility() == View.VISIBLE);
		assertEquals("录像服务即将到期", text(rows[1], R.id.expire_hint));
		assertEquals(R.drawable.draw_img_devices_hint_yellow,
				shadowOf(rows[1].findViewById(R.id.expire_hint).getBackground()).getCreatedFromResId());
		assertEquals("录像服务已到期", text(rows[3], R.id.expire_hint));
		assertEquals(R.drawable.draw_img_devices_hint_red,
				shadowOf(rows[3].findViewById(R.id.expire_hint).getBackground()).getCreatedFromResId());
		assertEquals(View.GONE, rows[0].findViewById(R.id.expire_hint).getVisibility());
		assertEquals(View.GONE, rows[2].findViewById(R.id.expire_hint).getVisibility());
	}

	@Test
	public void noNetworkWhileLoadingShowsAlertAndNoCamera() throws Exception {
		startServer();
		intent = login("demo", "demo123");
		// The network is cut after login but before the screen loads, so loading fails. The result
		// is the no-camera text, a network-lost alert and a hidden list.
		network(false);
		final DevicesLenovoActivity a = Robolectric.buildActivity(DevicesLenovoActivity.class, intent).setup().get();
		final TextView none = (TextView) a.findViewById(R.id.adl_tv_nocamera);
		waitUntil("no camera", () -> none.getVisibility() == View.VISIBLE);
		assertEquals("您还尚未添加摄像头！", none.getText().toString());
		assertEquals("对不起，网络已断开！", message(dialog()));
		assertEquals(View.GONE, list(a).getVisibility());
	}

	@Test
	public void guestPicksGroupsFromThePanel() throws Exception {
		startServer();
		intent = login("guest", "guest");
		// with no list loaded, picking a group only closes the panel
		network(false);
		// This screen has no list, so picking a group below may only close the panel.
		DevicesLenovoActivity empty = Robolectric.buildActivity(DevicesLenovoActivity.class, intent).setup().get();
		waitUntil("no camera", () -> empty.findViewById(R.id.adl_tv_nocamera).getVisibility() == View.VISIBLE);
		((ListView) empty.findViewById(R.id.adl_grouplist)).performItemClick(null, 1, 1);
		assertEquals(View.GONE, empty.findViewById(R.id.adl_lay_group).getVisibility());
		// With the network back, the second screen loads the guest's groups.
		network(true);
		DevicesLenovoActivity a = Robolectric.buildActivity(DevicesLenovoActivity.class, intent).setup().get();
		View panel = a.findViewById(R.id.adl_lay_group);
		// For the guest the panel starts open and the toggle icon is shown. A view with id 1011
		// must also exist; its parent closes the panel later.
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.adl_img_listdo).getVisibility());
		assertNotNull(a.findViewById(1011));
		// The first group is selected by default: two rows, with its name as the title.
		waitUntil("list", () -> list(a).getAdapter() != null && list(a).getAdapter().getCount() == 2);
		assertEquals("客厅", title(a));
		assertEquals("摄像头2", text(row(a, 1), R.id.TextViewDeviceName));
		ListView groups = (ListView) a.findViewById(R.id.adl_grouplist);
		TextView group2 = (TextView) groups.getAdapter().getView(1, null, groups).findViewById(R.id.adlg_tv_title);
		assertEquals("卧室", group2.getText().toString());
		assertNotNull(group2.getCompoundDrawables()[0]);
		// Picking the second group closes the panel and narrows the list to its one camera. It
		// also sets both the top bar title and adl_tv_title to the group name.
		groups.performItemClick(null, 1, 1);
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(1, list(a).getAdapter().getCount());
		assertEquals("摄像头1", text(row(a, 0), R.id.TextViewDeviceName));
		assertEquals("卧室", title(a));
		assertEquals("卧室", ((TextView) a.findViewById(R.id.adl_tv_title)).getText().toString());
		// The toggle icon reopens the panel, and clicking the parent of view 1011 closes it.
		a.findViewById(R.id.adl_img_listdo).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		((View) a.findViewById(1011).getParent()).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		// the guest's offline camera gives a dialog without the recordings button
		click(a, 0);
		AlertDialog d = dialog();
		assertEquals("摄像头处于离线状态！", message(d));
		// The positive button must not be visible, and nothing may start.
		assertNotEquals(View.VISIBLE, d.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		assertNull(app().getNextStartedActivity());
	}

	@Test
	public void playOnlineOfflineAndWithoutNetwork() throws Exception {
		DevicesLenovoActivity a = open("demo", "demo123", 4);
		// Without a network a tap only alerts and starts nothing.
		network(false);
		click(a, 0);
		assertEquals("对不起，网络已断开！", message(dialog()));
		network(true);
		click(a, 0);
		// The online first row opens the player with a one-entry playlist for device 11. It also
		// finishes the list screen and stores NotOnline as false.
		Intent play = app().getNextStartedActivity();
		assertEquals(PlayerActivityNew.class.getName(), play.getComponent().getClassName());
		assertEquals(0, play.getIntExtra("selected", -1));
		ArrayList<String> playlist = play.getStringArrayListExtra("playlist");
		assertEquals(1, playlist.size());
		assertTrue(playlist.get(0).startsWith("lls://11@"));
		assertTrue(a.isFinishing());
		assertFalse(prefs().getBoolean("NotOnline", true));

		// A fresh screen from the same intent, since the first one finished.
		DevicesLenovoActivity b = opened(4);
		click(b, 1);
		AlertDialog d = dialog();
		assertEquals("摄像头处于离线状态！", message(d));
		// The offline row stores NotOnline as true and offers the recordings button. That button
		// opens the record list for camera index 12 and finishes the screen.
		assertTrue(prefs().getBoolean("NotOnline", false));
		assertEquals("观看回放", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		press(d, AlertDialog.BUTTON_POSITIVE);
		Intent records = app().getNextStartedActivity();
		assertEquals(PullToRefreshRecordActivity.class.getName(), records.getComponent().getClassName());
		assertEquals(12, records.getIntExtra("LastCameraIndex", -1));
		assertTrue(b.isFinishing());
	}

	@Test
	public void slidingMenuRowsRedPointAndExit() throws Exception {
		DevicesLenovoActivity a = open("demo", "demo123", 4);
		// The sliding menu's first child is the menu behind the content. The home button shows it
		// and the menu key hides it again.
		View behind = a.getSlidingMenu().getChildAt(0);
		assertEquals(View.GONE, behind.getVisibility());
		topBarHome(a).performClick();
		assertEquals(View.VISIBLE, behind.getVisibility());
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.GONE, behind.getVisibility());

		ListView menu = (ListView) a.findViewById(R.id.lmf_menulist);
		// Row 1 is the renewal entry. Its red point appears only after background data arrives, so
		// it is polled; row 0 shows none.
		final View renewal = menu.getAdapter().getView(1, null, menu);
		assertEquals("续费服务", text(renewal, R.id.lfi_title));
		waitUntil("red point", () -> renewal.findViewById(R.id.lfi_redpoint).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, menu.getAdapter().getView(0, null, menu).findViewById(R.id.lfi_redpoint).getVisibility());
		app().clearNextStartedActivities();
		// Expected activity for each menu row in order; null marks the row that only shows the
		// feedback dialog.
		Class<?>[] started = { DownloadActivity.class, RenewalFeesActivity.class, null, AboutActivity.class };
		for (int i = 0; i < 4; i++) {
			menu.performItemClick(null, i, i);
			Intent next = app().getNextStartedActivity();
			if (started[i] == null) {
				assertNull(next);
				assertTrue(dialog().isShowing()); // the feedback dialog
			}
			else
				assertEquals(started[i].getName(), next.getComponent().getClassName());
		}

		// Exit must clear the remembered-password flag, start the login screen with CLEAR_TOP and
		// finish this screen.
		prefs().edit().putBoolean("RememberPassword", true).commit();
		a.findViewById(R.id.lmf_btn_exit).performClick();
		assertFalse(prefs().getBoolean("RememberPassword", true));
		Intent exit = app().getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), exit.getComponent().getClassName());
		assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(a.isFinishing());
	}

	@Test
	public void orderPhoneCallsAndBackAsksBeforeExit() throws Exception {
		DevicesLenovoActivity a = open("demo", "demo123", 4);
		// The order-phone text starts an ACTION_CALL intent with the service number as tel data.
		a.findViewById(R.id.adl_tv_orderphone).performClick();
		Intent call = app().getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4008001234", call.getDataString());

		// Back asks for confirmation, and the negative button dismisses the dialog and keeps the
		// activity running.
		a.onBackPressed();
		AlertDialog d = dialog();
		assertEquals("确定退出程序？", message(d));
		assertTrue(d.isShowing());
		press(d, AlertDialog.BUTTON_NEGATIVE); // never the positive: it ends the JVM
		assertFalse(d.isShowing());
		assertFalse(a.isFinishing());
	}

	@Test
	public void getDevicesByNameFiltersByPrefix() throws Exception {
		DevicesLenovoActivity a = open("guest", "guest", 2);
		// Adds three devices to the client's live list: the bare group name, the name with a
		// trailing dash, and a name padded with spaces. With the guest's five devices that makes
		// eight.
		List<Device> loaded = ((MainApp) a.getApplication()).getClient().getDeviceList();
		for (String name : new String[] { "客厅", "客厅-", " 客厅-吊顶 " }) {
			Device d = new Device();
			d.name = name;
			loaded.add(d);
		}
		// Only names with text after the group prefix and dash count, and the padded name matches
		// after trimming, showing just the part after the dash. So the result is the two cameras
		// plus that entry, while the bare and dash-only names are left out.
		List<Element> hall = a.getDevicesByName("客厅");
		assertEquals(3, hall.size());
		assertEquals("摄像头1", hall.get(0).getContentText());
		assertEquals("吊顶", hall.get(2).getContentText());
		assertSame(loaded.get(7), hall.get(2).getDevice());
		assertEquals(0, a.getDevicesByName("阳台").size());
		// A null or empty name returns all eight devices with full names; for example, index 2
		// carries the full name and id 2.
		for (String all : new String[] { null, "" }) {
			List<Element> every = a.getDevicesByName(all);
			assertEquals(8, every.size());
			assertEquals("卧室-摄像头1", every.get(2).getContentText());
			assertEquals(2, every.get(2).getId());
		}
	}
}
