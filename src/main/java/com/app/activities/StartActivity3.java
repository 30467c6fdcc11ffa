package com.app.activities;

import android.os.Bundle;

import com.welvavo.R;

/**
 * Static buy page that only sets its layout and title.
 */
public class StartActivity3 extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_page3);
		getTopBar().setTitle(getString(R.string.buy_title));
	}
}
