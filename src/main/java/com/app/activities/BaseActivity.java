/*
 * Base activity that wraps every layout set by resource ID in a vertical container, with a TopBar
 * on top whose home icon finishes the activity. Subclasses call setContentView(int) as usual and
 * then reach the bar through getTopBar.
 */
package com.app.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.peltavia.widget.TopBar;
import com.welvavo.R;

public class BaseActivity extends Activity implements View.OnClickListener {
	private TopBar mTopbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID) {
		mTopbar = new TopBar(this);
		mTopbar.setBackgroundResource(R.drawable.nav_bg);
		mTopbar.setHomeIcon(R.drawable.draw_back);
		mTopbar.setOnHomeClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);

		LayoutInflater layoutInflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layoutview = layoutInflater.inflate(layoutResID, null);

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		float ptbpm = (float) (1.0 * dm.heightPixels / 800);// 按800像素屏高的缩放比例
		// The bar is 60 px on an 800 px tall screen and scales with screen height; for example,
		// 1280 px gives 60 × 1.6 = 96 px.
		container.addView(mTopbar, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, (int) (60 * ptbpm)));
		// The inflated layout fills the space left below the bar.
		container.addView(layoutview, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		super.setContentView(container);

	}

	/**
	 * Null until setContentView(int) has run.
	 */
	public TopBar getTopBar() {
		return mTopbar;
	}

	@Override
	public void onClick(View v) {
	}
}
