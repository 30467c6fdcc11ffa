/*
 * Stand-in for the Baidu push SDK's PushManager: no push server is reached; it remembers whether
 * push work is on.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {
	private static final String TAG = "PushManager";
	private static volatile boolean sWorking;

	public static void startWork(Context context, int loginType, String apiKey) {
		Log.i(TAG, "startWork: login type " + loginType + ", api key " + apiKey);
		sWorking = true;
	}

	public static synchronized void setNotificationBuilder(Context context, int id, CustomPushNotificationBuilder builder) {
	}

	public static boolean isPushEnabled(Context context) {
		return sWorking;
	}

	public static void resumeWork(Context context) {
		Log.i(TAG, "resumeWork");
		sWorking = true;
	}
}
