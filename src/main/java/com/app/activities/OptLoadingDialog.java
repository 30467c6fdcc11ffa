/*
 * Dialog in the theme_dialog style that shows a loading layout, with its text replaced by the
 * given message.
 */
package com.app.activities;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.welvavo.R;

public class OptLoadingDialog extends Dialog {

	public OptLoadingDialog(Context context, String message) {
		super(context, R.style.theme_dialog);
		setContentView(R.layout.act_loading_dialog);
		// A null or empty message keeps the layout's default text.
		if (message != null && !"".equals(message)) {
			TextView tv = (TextView) findViewById(R.id.dialog_loading);
			tv.setText(message);
		}
	}
}
