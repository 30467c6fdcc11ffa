/*
 * Menu screen with two rows: product introduction opens StartActivity2, and buy opens
 * StartActivity3.
 */
package com.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.welvavo.R;

public class StartActivity1 extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_page1);
		getTopBar().setTitle(getString(R.string.title_more));
		// This activity is passed as the click listener, so the onClick override below handles
		// both rows.
		findViewById(R.id.layout_product_introduction).setOnClickListener(this);
		findViewById(R.id.layout_buy).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		// Dispatches on the clicked view's id; any other id is ignored.
		int id = view.getId();
		switch (id) {
		case R.id.layout_product_introduction:
			Intent intent1 = new Intent(this, StartActivity2.class);
			startActivity(intent1);
			break;
		case R.id.layout_buy:
			Intent intent2 = new Intent(this, StartActivity3.class);
			startActivity(intent2);
			break;
		default:
			break;
		}
	}
}
