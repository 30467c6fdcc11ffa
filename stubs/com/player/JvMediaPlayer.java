/*
 * Stand-in for the native player library's JvMediaPlayer (camera cloud login, device and
 * recording lists, streams, talk-back). Driven by the data file read by
 * com.example.api.CloudData; it never connects to the addresses in the stream URLs. An instance
 * is one stream that VideoView opened.
 */
package com.player;

import android.os.Environment;
import android.util.Log;

import com.app.Device;
import com.app.RecordItem;
import com.example.api.CloudData;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static state is shared by all calls: nativeLogin reloads the data file and sets the logged-in
 * account, which nativeGetDevices and nativeGetRecordClipPageList read and nativeLogout clears.
 * open loads the data itself when no login has, checks the stream id, and gives each stream the
 * next index, kept as the last index and as open until close removes it. nativeSendPcm accepts
 * only open indexes, and loadlibrary loads nothing and always returns true.
 */
public class JvMediaPlayer extends AbsMediaPlayer {
	private static final String TAG = "JvMediaPlayer";
	private static final int LOGIN_OK = 0, LOGIN_FAILED = 32768, LOGIN_WRONG_PAIR = 32774;
	private static final int PAGE_SIZE = 64;
	private static final Pattern STREAM_URL = Pattern.compile("^(lls|llsrec)://(\\d{1,9})@");

	private static CloudData sData;
	private static CloudData.Account sAccount;
	private static final Set<Integer> sOpenStreams = new HashSet<Integer>();
	private static int sNextIndex = 0;
	private static int sLastIndex = -1;

	final int index;
	final boolean live;
	final int id;
	/** Length of a recording in ms; 0 for a live stream. */
	final long duration;

	private JvMediaPlayer(int index, boolean live, int id, long duration) {
		this.index = index;
		this.live = live;
		this.id = id;
		this.duration = duration;
	}

	public static boolean loadlibrary() {
		return true;
	}

	public static synchronized int nativeLogin(String user, String password) {
		sAccount = null;
		try {
			sData = CloudData.load();
		} catch (IOException e) {
			Log.w(TAG, "cloud data unreadable: " + e.getMessage());
			return LOGIN_FAILED;
		}
		sAccount = sData.login(user, password);
		return sAccount != null ? LOGIN_OK : LOGIN_WRONG_PAIR;
	}

	public static synchronized boolean nativeLogout() {
		sAccount = null;
		return true;
	}

	public static synchronized int nativeGetDevices(Device[] out, int max) {
		if (sAccount == null)
			return 0;
		int count = Math.min(sAccount.cameras.size(), Math.min(max, out.length));
		for (int i = 0; i < count; i++) {
			CloudData.Camera camera = sAccount.cameras.get(i);
			out[i].id = camera.id;
			out[i].name = camera.name;
			out[i].serial = camera.serial;
			out[i].online = camera.online;
		}
		return count;
	}

	/** Page 1 is the newest 64 recordings of one of the logged-in account's devices. */
	public static synchronized int nativeGetRecordClipPageList(int deviceId, int page, RecordItem[] out) {
		CloudData.Camera camera = sAccount == null ? null : sData.cameras.get(deviceId);
		if (camera == null || camera.account != sAccount || page < 1)
			return 0;
		List<CloudData.Recording> recordings = camera.recordings;
		int from = (page - 1) * PAGE_SIZE;
		int count = Math.max(0, Math.min(recordings.size() - from, Math.min(PAGE_SIZE, out.length)));
		for (int i = 0; i < count; i++) {
			CloudData.Recording rec = recordings.get(from + i);
			out[i].id = rec.id;
			out[i].beginTime = rec.begin;
			out[i].endTime = rec.end;
			out[i].vodHost = rec.vodHost;
			out[i].vodPort = rec.vodPort;
		}
		return count;
	}

	public static String nativeGetSnapPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/lelink";
	}

	public static synchronized int nativeGetLastIndex() {
		return sLastIndex;
	}

	public static synchronized int nativeSendPcm(int index, byte[] data, int len) {
		if (!sOpenStreams.contains(index))
			return -1;
		Log.v(TAG, "talk-back: " + len + " bytes to stream " + index);
		return len;
	}

	/**
	 * Opens lls://<device id>@... (live, the device online) or llsrec://<record id>@...; null when
	 * the URL or the id is unknown.
	 */
	static synchronized JvMediaPlayer open(String path) {
		Matcher m = STREAM_URL.matcher(path == null ? "" : path);
		if (!m.find())
			return null;
		boolean live = m.group(1).equals("lls");
		int id = Integer.parseInt(m.group(2));
		long duration = 0;
		try {
			if (sData == null)
				sData = CloudData.load();
			if (live) {
				CloudData.Camera camera = sData.cameras.get(id);
				if (camera == null || !camera.online)
					return null;
			} else {
				CloudData.Recording rec = sData.recordings.get(id);
				if (rec == null)
					return null;
				duration = rec.duration;
			}
		} catch (IOException e) {
			Log.w(TAG, "cannot open " + path + ": " + e.getMessage());
			return null;
		}
		sLastIndex = sNextIndex++;
		sOpenStreams.add(sLastIndex);
		Log.i(TAG, "opened stream " + sLastIndex + ": " + path);
		return new JvMediaPlayer(sLastIndex, live, id, duration);
	}

	static synchronized void close(JvMediaPlayer player) {
		sOpenStreams.remove(player.index);
	}
}
