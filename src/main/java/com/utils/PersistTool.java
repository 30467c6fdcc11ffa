/*
 * Stores ints in one private SharedPreferences file held in a static field; init must run before
 * saveInt or getInt, since both use that field.
 */
package com.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 简单的持久化存储，MainApp.onCreate 中初始化。
 */
public class PersistTool {
	private static final String PREFS_NAME = "PersistTool";
	private static SharedPreferences sPreferences;

	public static void init(Context context) {
		sPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void saveInt(String key, int value) {
		sPreferences.edit().putInt(key, value).commit();
	}

	public static int getInt(String key, int defValue) {
		return sPreferences.getInt(key, defValue);
	}
}
