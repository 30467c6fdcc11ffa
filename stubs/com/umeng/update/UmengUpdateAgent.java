/*
 * Stand-in for the Umeng update SDK's UmengUpdateAgent: no update server is asked; each call logs
 * what it was asked.
 */
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {
	private static final String TAG = "UmengUpdateAgent";

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		Log.i(TAG, "setUpdateOnlyWifi: " + onlyWifi);
	}

	public static void update(Context context) {
		Log.i(TAG, "update: " + context.getPackageName());
	}
}
