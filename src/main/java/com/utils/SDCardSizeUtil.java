/*
 * Checks whether external storage has at least the given number of megabytes free, by multiplying
 * StatFs available blocks by block size.
 */
package com.utils;

import android.os.Environment;
import android.os.StatFs;

public class SDCardSizeUtil {

	/**
	 * 外部存储的剩余空间是否不少于 mb 兆字节
	 */
	public static boolean isAvailableSpace(int mb) {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long free = (long) stat.getAvailableBlocks() * stat.getBlockSize();
		return free >= mb * 1024L * 1024L;
	}
}
