/*
 * Screen for motion detection settings. It shows the name passed in as the "name" extra, a toggle
 * that shows or hides the settings panel, two rows that open 24-hour time pickers for the begin
 * and end times, and a row that opens SelectWeekActivity for the repeat period. Both pickers share
 * mHour and mMinute: each picker's callback stores the chosen time there, then updateDisplay
 * writes it into that picker's own text view. Each picker opens at the time currently shown in its
 * text view, so those views must hold "HH:mm" text.
 */
package com.app.activities;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.app.togglebutton.interf.OnToggleStateChangedListener;
import com.app.togglebutton.view.ToggleButton;
import com.welvavo.R;

import java.util.Calendar;

public class MotionDetectioActivity extends BaseActivity implements
		OnToggleStateChangedListener {

	private String name;
	private TextView tv_name;
	private ToggleButton mToggleButton;
	private LinearLayout ll_setting;
	private LinearLayout ll_begin;
	private TextView tv_begin_time;
	private LinearLayout ll_end;
	private TextView tv_end_time;
	private LinearLayout ll_repetition;
	private TextView tv_repetition_period;// 重复周期
	private boolean toggleButtonState = false;

	/**
	 * Last picked hour, shared by both pickers. onCreate seeds it with the current hour, but the
	 * text views only change after a picker callback overwrites it.
	 */
	private int mHour;// 小时
	private int mMinute;// 分钟
	/**
	 * Holds the most recent split made by getTimes; callers use the returned array directly.
	 */
	private String times[];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_motion_detection);
		Intent intent = getIntent();
		name = intent.getStringExtra("name");
		getTopBar().setTitle("设置");
		getTopBar().setOnHomeClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}

		});
		init();

		// 初始化时间
		final Calendar c = Calendar.getInstance();
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);

	}

	private void init() {
		tv_name = (TextView) findViewById(R.id.tv_name);
		// A missing or empty extra falls back to a placeholder label.
		if (name != null && !name.equals("")) {
			tv_name.setText(name);
		} else
			tv_name.setText("未命名");

		mToggleButton = (ToggleButton) findViewById(R.id.togglebutton);
		mToggleButton.setImageResIDs(R.drawable.switch_background,
				R.drawable.slide_button_background);
		mToggleButton.setOnToggleStateChangedListener(this);

		ll_setting = (LinearLayout) findViewById(R.id.ll_setting);
		ll_begin = (LinearLayout) findViewById(R.id.ll_begin);
		tv_begin_time = (TextView) findViewById(R.id.tv_begin_time);
		ll_end = (LinearLayout) findViewById(R.id.ll_end);
		tv_end_time = (TextView) findViewById(R.id.tv_end_time);
		ll_repetition = (LinearLayout) findViewById(R.id.ll_repetition);
		tv_repetition_period = (TextView) findViewById(R.id.tv_repetition_period);
		// The panel is shown and the toggle set from the field only when it is true; otherwise the
		// layout's own visibility applies.
		if (toggleButtonState) {
			ll_setting.setVisibility(View.VISIBLE);
			mToggleButton.setToggleButtonCurrentState(toggleButtonState);
		}

		ll_begin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog opens at the time parsed from tv_begin_time, so "08:30" splits into
				// "08" and "30" and gives 8 and 30; text without a colon or with non-digits makes
				// the index or parseInt throw. The final true selects 24-hour mode.
				new TimePickerDialog(
						MotionDetectioActivity.this,
						new TimePickerDialog.OnTimeSetListener() {
							public void onTimeSet(TimePicker view, int hourOfDay,
									int minute) {
								// The fields are set before updateDisplay because it reads them,
								// not the picker arguments.
								mHour = hourOfDay;
								mMinute = minute;
								updateDisplay(tv_begin_time);
							}
						},
						Integer.parseInt(getTimes(tv_begin_time)[0]),
						Integer.parseInt(getTimes(tv_begin_time)[1]), true)
						.show();
			}
		});
		ll_end.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same as the begin row, but reads from and writes to tv_end_time.
				new TimePickerDialog(
						MotionDetectioActivity.this,
						new TimePickerDialog.OnTimeSetListener() {
							public void onTimeSet(TimePicker view, int hourOfDay,
									int minute) {
								mHour = hourOfDay;
								mMinute = minute;
								updateDisplay(tv_end_time);
							}
						},
						Integer.parseInt(getTimes(tv_end_time)[0]),
						Integer.parseInt(getTimes(tv_end_time)[1]), true)
						.show();
			}
		});
		ll_repetition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MotionDetectioActivity.this,
						SelectWeekActivity.class);
				// Request code 1; onActivityResult only passes the result on to the superclass.
				startActivityForResult(intent, 1);

			}
		});

	}

	/**
	 * Formats the shared fields as zero-padded "HH:mm", so hour 7 and minute 5 become "07:05", the
	 * form getTimes parses back.
	 */
	private void updateDisplay(TextView tv) {

		tv.setText(new StringBuilder().append(pad(mHour)).append(":")
				.append(pad(mMinute)));
	}

	private String[] getTimes(TextView tv) {

		times = tv.getText().toString().split(":");
		return times;
	}

	/**
	 * Adds one leading zero below 10: 9 gives "09", while 10 gives "10".
	 */
	private static String pad(int c) {
		return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
	}

	/**
	 * Called by the toggle on each state change; it shows a short toast, then shows or hides the
	 * settings panel.
	 */
	public void onToggleStateChanged(boolean toggleButtonState) {
		if (toggleButtonState) {
			Toast.makeText(this, "开关开启", Toast.LENGTH_SHORT).show();
			ll_setting.setVisibility(View.VISIBLE);
		} else {
			Toast.makeText(this, "开关关闭", Toast.LENGTH_SHORT).show();
			ll_setting.setVisibility(View.GONE);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}

}
