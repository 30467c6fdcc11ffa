/*
 * Stand-in for the Baidu push SDK's PushManager: no push server is reached; it remembers whether
 * push work is on and the notification builders it was given.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PushManager {
	private static final String TAG = "PushManager";
	private static volatile boolean sWorking;
	private static final Map<Integer, CustomPushNotificationBuilder> sBuilders = new HashMap<Integer, CustomPushNotificationBuilder>();

	public static void startWork(Context context, int loginType, String apiKey) {
		Log.i(TAG, "startWork: login type " + loginType + ", api key " + apiKey);
		sWorking = true;
	}

	public static synchronized void setNotificationBuilder(Context context, int id, CustomPushNotificationBuilder builder) {
		sBuilders.put(id, builder);
	}

	public static boolean isPushEnabled(Context context) {
		return sWorking;
	}

	public static void resumeWork(Context context) {
		Log.i(TAG, "resumeWork");
		sWorking = true;
	}
}
