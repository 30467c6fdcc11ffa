/*
 * Wraps the native player's login, logout and device-list calls for one user, keeps the last
 * fetched device list and the device picked for playback, and caches the native snapshot path in a
 * static field.
 */
package com.app;

import com.player.JvMediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class Client {
	private User user;
	private List<Device> devices = new ArrayList<Device>();
	Device[] deviceArray;
	private Device lastDevice;
	private static final int MAX_DEVICE_NUM = 32;

	private static String sSnapPath = "";

	public Client(User user) {
		this.user = user;
	}

	public int login() {
		// A null user returns -3 without touching the native layer.
		if (null == user)
			return -3;
		return JvMediaPlayer
				.nativeLogin(user.name, user.password);
	}

	public boolean logout() {
		return JvMediaPlayer.nativeLogout();
	}

	public boolean updateDevices() {
		devices.clear();

		// 获取设备列表
		int device_num = 128;
		deviceArray = new Device[device_num];
		for (int i = 0; i < device_num; i++) {
			deviceArray[i] = new Device();
		}
		// The native call fills the preallocated Device objects and returns how many it filled;
		// only that many go into the list.
		device_num = JvMediaPlayer.nativeGetDevices(deviceArray,
				deviceArray.length);
		for (int i = 0; i < device_num; i++) {
			devices.add(deviceArray[i]);
		}
		return true;
	}

	public List<Device> getDeviceList() {
		return devices;
	}

	public void selectDevice(Device device) {
		lastDevice = device;
	}

	public Device getSelectDevice() {
		return lastDevice;
	}

	public static String getSnapPath() {
		if (sSnapPath.length() == 0)
			sSnapPath = JvMediaPlayer.nativeGetSnapPath();
		return sSnapPath;
	}
}
