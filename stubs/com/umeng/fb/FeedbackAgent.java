/*
 * Stand-in for the Umeng feedback SDK's FeedbackAgent: it opens no feedback screen; each call
 * logs what it was asked.
 */
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {
	private static final String TAG = "FeedbackAgent";
	private final Context mContext;

	public FeedbackAgent(Context context) {
		mContext = context;
		Log.i(TAG, "FeedbackAgent for " + context.getPackageName());
	}

	public void startFeedbackActivity() {
		Log.i(TAG, "startFeedbackActivity from " + mContext.getClass().getName());
	}
}
