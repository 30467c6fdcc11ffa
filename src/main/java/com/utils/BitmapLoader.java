/*
 * Shows a device's snapshot in an ImageView through one lazily created shared instance: the
 * default image is set first, then replaced only when the serial's JPEG exists and decodes.
 */
package com.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.app.Client;

import java.io.File;

/**
 * 加载设备截图：有 <snap path>/<serial>.jpg 时显示截图，否则显示默认图片。
 */
public class BitmapLoader {
	private static BitmapLoader sInstance;

	private BitmapLoader() {
	}

	public static synchronized BitmapLoader getInstance() {
		if (sInstance == null) {
			sInstance = new BitmapLoader();
		}
		return sInstance;
	}

	public void loadBitmap(ImageView imageView, int defaultResId, String serial) {
		imageView.setImageResource(defaultResId);
		File file = new File(Client.getSnapPath() + "/" + serial + ".jpg");
		if (file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			// decodeFile returns null for an unreadable file, which keeps the default image.
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
