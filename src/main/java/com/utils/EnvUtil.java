package com.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * 设备和应用信息，登录后上传。
 */
public class EnvUtil {

	/**
	 * The device's ANDROID_ID.
	 */
	public static String getMachineId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * 系统版本，如 "4.4.2"
	 */
	public static String getVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * The app's versionName, or "" when the package can't be read.
	 */
	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
