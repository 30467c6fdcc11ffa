/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent: nothing is sent; each call logs what it
 * was asked.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void updateOnlineConfig(Context context) {
		Log.i(TAG, "updateOnlineConfig");
	}

	public static void onEvent(Context context, String eventId) {
		Log.i(TAG, "onEvent: " + eventId);
	}

	public static void onPageStart(String page) {
		Log.i(TAG, "onPageStart: " + page);
	}

	public static void onPageEnd(String page) {
		Log.i(TAG, "onPageEnd: " + page);
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume: " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause: " + context.getClass().getName());
	}
}
