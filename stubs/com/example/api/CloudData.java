/*
 * Stand-in for the camera cloud's data: reads the accounts, cameras and recordings of the data
 * file that both stand-ins share (JvMediaPlayer inside the app, ApiServer for the web API). The
 * file's path is the system property cloud.data, default stubs/cloud.data; its format is told in
 * the comment lines at its top. Plain JDK only, as the server runs outside Android.
 */
package com.example.api;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CloudData {
	public static class Account {
		public String name, password;
		public List<Camera> cameras = new ArrayList<Camera>();
	}

	public static class Camera {
		public int id, daysLeft;
		public String serial, name;
		public boolean online;
		public Account account;
		/** Newest first: by begin time, then by id. */
		public List<Recording> recordings = new ArrayList<Recording>();
	}

	public static class Recording {
		public int id, vodPort;
		public String begin, end, vodHost;
		/** end less begin, in ms */
		public long duration;
		public Camera camera;
	}

	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	public final Map<Integer, Camera> cameras = new LinkedHashMap<Integer, Camera>();
	public final Map<Integer, Recording> recordings = new LinkedHashMap<Integer, Recording>();

	public static CloudData load() throws IOException {
		String path = System.getProperty("cloud.data", "stubs/cloud.data");
		CloudData data = new CloudData();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Account account = null;
			String line;
			int number = 0;
			while ((line = in.readLine()) != null) {
				number++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				String[] f = line.split("\\s+");
				try {
					if (f[0].equals("account")) {
						account = new Account();
						account.name = f[1];
						account.password = f[2];
						data.accounts.put(account.name, account);
					} else if (f[0].equals("device")) {
						Camera camera = new Camera();
						camera.id = Integer.parseInt(f[1]);
						camera.serial = f[2];
						camera.online = f[3].equals("1");
						camera.daysLeft = Integer.parseInt(f[4]);
						camera.name = line.split("\\s+", 6)[5];
						camera.account = account;
						account.cameras.add(camera);
						data.cameras.put(camera.id, camera);
					} else if (f[0].equals("record")) {
						Recording rec = new Recording();
						rec.camera = data.cameras.get(Integer.parseInt(f[1]));
						rec.id = Integer.parseInt(f[2]);
						rec.begin = f[3] + " " + f[4];
						rec.end = f[5] + " " + f[6];
						rec.vodHost = f[7];
						rec.vodPort = Integer.parseInt(f[8]);
						rec.duration = format.parse(rec.end).getTime() - format.parse(rec.begin).getTime();
						rec.camera.recordings.add(rec);
						data.recordings.put(rec.id, rec);
					} else {
						throw new IllegalArgumentException();
					}
				} catch (RuntimeException | ParseException e) {
					throw new IOException(path + ":" + number + ": bad line: " + line);
				}
			}
		} finally {
			in.close();
		}
		for (Camera camera : data.cameras.values()) {
			Collections.sort(camera.recordings, new Comparator<Recording>() {
				@Override
				public int compare(Recording a, Recording b) {
					int c = b.begin.compareTo(a.begin);
					return c != 0 ? c : b.id - a.id;
				}
			});
		}
		return data;
	}

	/** The account when name and password match it, else null. */
	public Account login(String name, String password) {
		Account account = name == null ? null : accounts.get(name);
		return account != null && account.password.equals(password) ? account : null;
	}

	public Camera cameraBySerial(String serial) {
		for (Camera camera : cameras.values())
			if (camera.serial.equals(serial))
				return camera;
		return null;
	}
}
