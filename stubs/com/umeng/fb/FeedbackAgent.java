/*
 * Stand-in for the Umeng feedback SDK's FeedbackAgent: startFeedbackActivity shows a small
 * feedback dialog (a text field and a send button); with no feedback server here, sending logs
 * the text.
 */
package com.umeng.fb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

public class FeedbackAgent {
	private static final String TAG = "FeedbackAgent";
	private final Context mContext;

	public FeedbackAgent(Context context) {
		mContext = context;
	}

	public void startFeedbackActivity() {
		final EditText text = new EditText(mContext);
		new AlertDialog.Builder(mContext).setTitle("意见反馈").setView(text)
				.setPositiveButton("发送", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.i(TAG, "feedback: " + text.getText());
					}
				}).show();
	}
}
