/*
 * Robolectric tests open the app's smaller screens one at a time and check what each shows or
 * does: help, the feature tour, the more, product and buy chain, about, settings, motion detection
 * with its time and weekday pickers, the loading dialog and TopBar. start builds an activity from
 * an optional intent and fully sets it up. shows searches the view tree under content for a
 * visible TextView with exact text. page finds a tour button by its fragment tag, and pick drives
 * one round trip through the time picker.
 */
package com.app.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.TestSupport;
import com.peltavia.widget.TopBar;
import com.player.activity.TestActivity;
import com.utils.PersistTool;
import com.welvavo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * setup runs the full create-to-visible sequence, so layouts are inflated and attached before
	 * any check.
	 */
	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Depth-first search: the first TextView whose text matches decides the result by isShown, so
	 * a hidden match returns false even if a visible one comes later in the tree.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view.isShown();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static View content(Activity activity) {
		return activity.findViewById(android.R.id.content);
	}

	@Test
	public void helpLoadsTheHelpSite() {
		HelpActivity help = start(HelpActivity.class, null);
		// Idles so anything the activity posts before loading has run.
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = (WebView) help.findViewById(R.id.webviewHelp);
		assertEquals("http://www.help.example/", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void featureTourLastPageSavesTheVersionAndCloses() {
		// The tour is due while no version has been saved.
		assertTrue(FeaturesActivity.isDisplayFeature(RuntimeEnvironment.getApplication()));
		// recreated, as after a rotation, the tour gets its pages back
		FeaturesActivity tour = Robolectric.buildActivity(FeaturesActivity.class).setup().recreate().get();
		ViewPager pager = (ViewPager) tour.findViewById(R.id.ffa_vp_container);
		// The tour has four pages; its button is hidden on the first and visible on the last.
		assertEquals(4, pager.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, page(tour, 0).getVisibility());
		pager.setCurrentItem(3, false);
		shadowOf(Looper.getMainLooper()).idle();
		View button = page(tour, 3);
		assertEquals(View.VISIBLE, button.getVisibility());
		// Tapping it finishes the tour and saves 1 under version, after which the tour is no
		// longer due.
		button.performClick();
		assertTrue(tour.isFinishing());
		assertEquals(1, PersistTool.getInt("version", 0));
		assertFalse(FeaturesActivity.isDisplayFeature(tour));
	}

	private static View page(FeaturesActivity tour, int position) {
		// The tag follows FragmentPagerAdapter's android:switcher:<pager id>:<position> form, so
		// the lookup only finds pages that have been created.
		return tour.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.ffa_vp_container + ":" + position)
				.getView().findViewById(R.id.ff_Btn_clickin);
	}

	@Test
	public void moreOpensProductIntroductionAndBuy() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		// Each tap starts the next screen; nextStarted returns its intent, which is then used to
		// build it.
		login.findViewById(R.id.ButtonMore).performClick();
		StartActivity1 more = start(StartActivity1.class, TestSupport.nextStarted(StartActivity1.class));
		assertTrue(shows(content(more), "更多"));
		more.findViewById(R.id.layout_product_introduction).performClick();
		StartActivity2 product = start(StartActivity2.class, TestSupport.nextStarted(StartActivity2.class));
		assertTrue(shows(content(product), "产品介绍"));
		// Buy is tapped on the more screen, not on the product screen.
		more.findViewById(R.id.layout_buy).performClick();
		StartActivity3 buy = start(StartActivity3.class, TestSupport.nextStarted(StartActivity3.class));
		assertTrue(shows(content(buy), "如何购买"));
	}

	@Test
	public void aboutShowsNameAndVersion() {
		AboutActivity about = start(AboutActivity.class, null);
		assertTrue(shows(content(about), "关于"));
		assertTrue(shows(content(about), about.getString(R.string.app_name)));
		assertTrue(shows(content(about), "版本：1.0"));
	}

	@Test
	public void settingsListsShowTheChosenValue() {
		SettingActivity settings = start(SettingActivity.class, null);
		// Rows 0 and 1 hold the preferences keyed list1 and list2.
		for (int row = 0; row < 2; row++) {
			ListPreference pref = (ListPreference) settings.findPreference("list" + (row + 1));
			// Clicking the row opens the preference's choice dialog.
			settings.getListView().performItemClick(null, row, row);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(dialog).clickOnItem(1);
			// Robolectric leaves the dialog's window unattached, so the dismiss the pick posts to it never runs
			dialog.dismiss();
			shadowOf(Looper.getMainLooper()).idle();
			// Picking item 1 stores its entry value as the value and also shows it as the summary.
			String chosen = pref.getEntryValues()[1].toString();
			assertEquals(chosen, pref.getValue());
			assertEquals(chosen, pref.getSummary());
		}
	}

	@Test
	public void motionDetectionToggleTimesAndWeekdays() {
		// The name extra becomes the title label.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MotionDetectioActivity.class).putExtra("name", "客厅");
		MotionDetectioActivity motion = start(MotionDetectioActivity.class, intent);
		assertEquals("客厅", ((TextView) motion.findViewById(R.id.tv_name)).getText().toString());
		View setting = motion.findViewById(R.id.ll_setting);
		assertEquals(View.GONE, setting.getVisibility());
		// Turning the toggle on shows the setting block and a toast, turning it off hides the
		// block, and the third tap leaves it on.
		motion.findViewById(R.id.togglebutton).performClick();
		assertEquals(View.VISIBLE, setting.getVisibility());
		assertEquals("开关开启", ShadowToast.getTextOfLatestToast());
		motion.findViewById(R.id.togglebutton).performClick();
		assertEquals(View.GONE, setting.getVisibility());
		motion.findViewById(R.id.togglebutton).performClick();

		// The picker opens at the label's current time: 08:00 and 18:00 at first, then 09:05 after
		// the first pick; labels are zero-padded hh:mm.
		assertEquals("09:05", pick(motion, R.id.ll_begin, 8, 0, 9, 5));
		assertEquals("07:30", pick(motion, R.id.ll_end, 18, 0, 7, 30));
		assertEquals("23:59", pick(motion, R.id.ll_begin, 9, 5, 23, 59));
		// Setting the begin time leaves the end label alone.
		assertEquals("07:30", ((TextView) motion.findViewById(R.id.tv_end_time)).getText().toString());

		motion.findViewById(R.id.ll_repetition).performClick();
		// The weekday screen is started for a result with request code 1.
		ShadowActivity.IntentForResult forResult = shadowOf(motion).getNextStartedActivityForResult();
		assertEquals(1, forResult.requestCode);
		Intent week = forResult.intent;
		assertEquals(SelectWeekActivity.class.getName(), week.getComponent().getClassName());
		SelectWeekActivity select = start(SelectWeekActivity.class, week);
		((CheckBox) select.findViewById(R.id.cb_week1)).performClick();
		((CheckBox) select.findViewById(R.id.cb_week3)).performClick();
		((CheckBox) select.findViewById(R.id.cb_week7)).performClick();
		((CheckBox) select.findViewById(R.id.cb_week7)).performClick();
		// Days 1 and 3 are checked and day 7 toggled on and off, so Back returns RESULT_OK with
		// only those two days joined by a comma.
		select.onBackPressed();
		assertTrue(select.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		assertEquals("周一,周三", shadowOf(select).getResultIntent().getStringExtra("week"));
	}

	/** Taps the row, checks the picker opens at the label's time, sets a new one and returns the label. */
	private static String pick(Activity motion, int row, int hour, int minute, int newHour, int newMinute) {
		motion.findViewById(row).performClick();
		// The row tap opens a TimePickerDialog as the latest dialog.
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		ShadowTimePickerDialog shadow = shadowOf(dialog);
		assertEquals(hour, shadow.getHourOfDay());
		assertEquals(minute, shadow.getMinute());
		// updateTime followed by the positive button stands for a user setting the time and
		// confirming it.
		dialog.updateTime(newHour, newMinute);
		dialog.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// ll_begin maps to tv_begin_time, and any other row reads tv_end_time.
		return ((TextView) motion.findViewById(row == R.id.ll_begin ? R.id.tv_begin_time : R.id.tv_end_time)).getText().toString();
	}

	@Test
	public void loadingDialogKeepsDefaultUnlessGivenAMessage() {
		Activity activity = start(TestActivity.class, null);
		// A null or empty message keeps the layout's default text, while a non-empty one replaces
		// it.
		Dialog dialog = new OptLoadingDialog(activity, null);
		String text = ((TextView) dialog.findViewById(R.id.dialog_loading)).getText().toString();
		assertEquals("正在加载，请稍候…", text);
		dialog = new OptLoadingDialog(activity, "");
		assertEquals(text, ((TextView) dialog.findViewById(R.id.dialog_loading)).getText().toString());
		dialog = new OptLoadingDialog(activity, "正在登录");
		dialog.show();
		assertEquals("正在登录", ((TextView) dialog.findViewById(R.id.dialog_loading)).getText().toString());
	}

	@Test
	public void testActivityIsEmptyAndTopBarSitsAboveTheLayout() {
		Activity activity = start(TestActivity.class, null);
		// TestActivity sets no content, so the content frame starts empty.
		assertEquals(0, ((ViewGroup) content(activity)).getChildCount());
		// The layout is wrapped in a vertical LinearLayout, with the TopBar first and the inflated
		// layout second.
		TopBar.setContentView(activity, R.layout.start_page1);
		LinearLayout root = (LinearLayout) ((ViewGroup) content(activity)).getChildAt(0);
		assertEquals(LinearLayout.VERTICAL, root.getOrientation());
		assertEquals(2, root.getChildCount());
		assertTrue(root.getChildAt(0) instanceof TopBar);
		assertNotNull(root.getChildAt(1).findViewById(R.id.layout_buy));
	}
}
