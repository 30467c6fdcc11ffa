/*
 * Stand-in for the Baidu push SDK's CustomPushNotificationBuilder: it keeps the layout ids and
 * the notification settings it is given (the push stand-in shows no notification).
 */
package com.baidu.android.pushservice;

public class CustomPushNotificationBuilder {
	private final int mLayoutId, mIconId, mTitleId, mTextId;
	private int mFlags, mDefaults, mStatusbarIcon, mLayoutDrawable;

	public CustomPushNotificationBuilder(int layoutId, int iconId, int titleId, int textId) {
		mLayoutId = layoutId;
		mIconId = iconId;
		mTitleId = titleId;
		mTextId = textId;
	}

	public void setNotificationFlags(int flags) {
		mFlags = flags;
	}

	public void setNotificationDefaults(int defaults) {
		mDefaults = defaults;
	}

	public void setStatusbarIcon(int icon) {
		mStatusbarIcon = icon;
	}

	public void setLayoutDrawable(int drawable) {
		mLayoutDrawable = drawable;
	}
}
