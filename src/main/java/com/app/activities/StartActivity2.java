/*
 * Shows the product page layout under the product title.
 */
package com.app.activities;

import android.os.Bundle;

import com.welvavo.R;

public class StartActivity2 extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_page2);
		getTopBar().setTitle(getString(R.string.title_product));
	}
}
