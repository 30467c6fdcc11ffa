package com.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.welvavo.R;

/**
 * 选择重复周期：勾选星期几。
 * The result is kept up to date with the ticks, so closing the screen, by back or the top bar's
 * home, returns RESULT_OK with the ticked days joined by commas, such as "周一,周三", under the
 * extra "week".
 */
public class SelectWeekActivity extends BaseActivity {
	private static final int[] WEEK_IDS = { R.id.cb_week1, R.id.cb_week2, R.id.cb_week3,
			R.id.cb_week4, R.id.cb_week5, R.id.cb_week6, R.id.cb_week7 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_week);
		getTopBar().setTitle(getString(R.string.select_week_title));
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateResult();
			}
		};
		for (int id : WEEK_IDS) {
			((CheckBox) findViewById(id)).setOnCheckedChangeListener(listener);
		}
		updateResult();
	}

	private void updateResult() {
		StringBuilder week = new StringBuilder();
		for (int id : WEEK_IDS) {
			CheckBox box = (CheckBox) findViewById(id);
			if (box.isChecked()) {
				if (week.length() > 0) {
					week.append(",");
				}
				week.append(box.getText());
			}
		}
		Intent data = new Intent();
		data.putExtra("week", week.toString());
		setResult(RESULT_OK, data);
	}
}
