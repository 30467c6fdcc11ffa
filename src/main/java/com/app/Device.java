package com.app;

/**
 * One camera of the logged-in account, filled in place by JvMediaPlayer.nativeGetDevices.
 */
public class Device {
	public int id;
	public String name = "";
	public String serial = "";
	public boolean online;

	public Device() {
	}

	public String getName() {
		return name;
	}

	public String getSerial() {
		return serial;
	}

	public boolean isOnline() {
		return online;
	}
}
