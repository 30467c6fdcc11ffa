package com.app.activities;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.welvavo.R;

public class OptLoadingDailog extends Dialog {

	public OptLoadingDailog(Context context, String meg) {
		super(context, R.style.theme_dialog);
		setContentView(R.layout.act_loading_dialog);
		// A null or empty message keeps the layout's default loading text.
		if (meg != null && !"".equals(meg)) {
			TextView tv = (TextView) findViewById(R.id.dialog_loading);
			tv.setText(meg);
		}
	}
}
