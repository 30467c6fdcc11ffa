package com.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.activities.MainApp;
import com.lenovo.security.DESEncoder;

/**
 * 加密保存用户名、密码等信息。
 * Values sit DES-encrypted in the preferences file "SecurityRecode", under a password made from
 * the package name. Building one instance keeps the application context for the static Put/Get.
 */
public class SecurityRecodeUtil {
	private static final String PREFS_NAME = "SecurityRecode";
	private static Context sContext;

	public SecurityRecodeUtil(Context context) {
		sContext = context.getApplicationContext();
	}

	public static void Put(String key, String value) {
		Context context = getContext();
		String encrypted = DESEncoder.encrypt(value, context.getPackageName());
		getPreferences(context).edit().putString(key, encrypted).commit();
	}

	/**
	 * Returns "" for a missing key or a value that no longer decrypts.
	 */
	public static String Get(String key) {
		Context context = getContext();
		String encrypted = getPreferences(context).getString(key, null);
		if (encrypted == null) {
			return "";
		}
		String value = DESEncoder.decrypt(encrypted, context.getPackageName());
		return value == null ? "" : value;
	}

	// 进程重启后直接回到其他页面时，还没有实例，使用应用本身
	private static Context getContext() {
		return sContext != null ? sContext : MainApp.getMainApp();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
