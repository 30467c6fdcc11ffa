/*
 * Stand-in for the Baidu push SDK's CustomPushNotificationBuilder: it takes the layout ids and
 * the notification settings it is given and keeps none (the push stand-in shows no notification).
 */
package com.baidu.android.pushservice;

public class CustomPushNotificationBuilder {

	public CustomPushNotificationBuilder(int layoutId, int iconId, int titleId, int textId) {
	}

	public void setNotificationFlags(int flags) {
	}

	public void setNotificationDefaults(int defaults) {
	}

	public void setStatusbarIcon(int icon) {
	}

	public void setLayoutDrawable(int drawable) {
	}
}
