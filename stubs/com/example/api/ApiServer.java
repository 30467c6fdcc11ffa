/*
 * Stand-in for the camera cloud's web servers: the viewer API and the renewal page on
 * https://api.example, the help page on http://www.help.example and the recording downloads on
 * https://downloads.example, answered from the data file of CloudData. The renewal page is a
 * billing stand-in: it lists the account's devices and takes no payment. For TLS it makes itself
 * a self-signed certificate for api.example and downloads.example with the JDK's keytool when its
 * key store is missing; clients trust that same file as their trust store.
 *
 * It serves ports 80 and 443. Settings (system properties): stub.keystore (target/stub-tls.p12,
 * password changeit), cloud.data (stubs/cloud.data).
 */
package com.example.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
	private static final long TOKEN_SECONDS = 7200;
	/** Bytes of a downloaded recording per second of its length. */
	private static final int BYTES_PER_SECOND = 1024;
	private static final String JSON = "application/json; charset=utf-8";
	private static final String HTML = "text/html; charset=utf-8";

	private static class Session {
		String account;
		long expires;
	}

	private static final Map<String, Session> sTokens = new ConcurrentHashMap<String, Session>();
	private static final SecureRandom sRandom = new SecureRandom();
	private static HttpServer sHttp;
	private static HttpsServer sHttps;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("API stand-in serving http on " + sHttp.getAddress() + ", https on "
				+ sHttps.getAddress());
	}

	/** Starts both servers on the loopback address; does nothing when they run. */
	public static synchronized void start() throws Exception {
		if (sHttp != null)
			return;
		SSLContext ssl = sslContext(new File(System.getProperty("stub.keystore", "target/stub-tls.p12")),
				"changeit".toCharArray());
		InetAddress loopback = InetAddress.getLoopbackAddress();
		Executor executor = Executors.newCachedThreadPool();
		sHttp = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		sHttp.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange, false);
			}
		});
		sHttp.setExecutor(executor);
		sHttps = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		sHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
		sHttps.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange, true);
			}
		});
		sHttps.setExecutor(executor);
		sHttp.start();
		sHttps.start();
	}

	private static SSLContext sslContext(File keystore, char[] password) throws Exception {
		if (!keystore.exists()) {
			File dir = keystore.getAbsoluteFile().getParentFile();
			dir.mkdirs();
			String pw = new String(password);
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
					"-genkeypair", "-alias", "downloads.example", "-keyalg", "RSA", "-keysize", "2048",
					"-validity", "3650", "-dname", "CN=downloads.example", "-ext", "san=dns:downloads.example,dns:api.example",
					"-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", pw, "-keypass", pw)
					.inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IOException("keytool could not make " + keystore);
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keystore);
		try {
			store.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		return ssl;
	}

	private static void serve(HttpExchange exchange, boolean https) throws IOException {
		try {
			Map<String, String> params = params(exchange);
			String path = exchange.getRequestURI().getPath();
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
			CloudData data;
			try {
				data = CloudData.load();
			} catch (IOException e) {
				send(exchange, 500, JSON, "{\"code\":500,\"message\":\"cloud data unreadable\"}");
				return;
			}
			if (https && !host.equals("api.example")) {
				if (path.equals("/API/kanjiabao/downloadVideoByMobile.json"))
					download(exchange, data, params);
				else
					send(exchange, 404, HTML, page("Not found", "<p>No such page.</p>"));
			} else if (host.equals("www.help.example")) {
				if (path.equals("/"))
					send(exchange, 200, HTML, page("帮助", "<p>登录后，设备列表列出您的摄像头：点在线的摄像头观看实时画面，"
							+ "点离线的摄像头可观看回放录像。左侧菜单有下载、续费服务、意见反馈和关于。</p>"));
				else
					send(exchange, 404, HTML, page("Not found", "<p>No such page.</p>"));
			} else if (path.equals("/API/viewer/login.json")) {
				CloudData.Account account = data.login(params.get("username"), params.get("password"));
				if (account == null) {
					send(exchange, 200, JSON, "{\"code\":1,\"message\":\"wrong user name or password\"}");
					return;
				}
				byte[] bytes = new byte[16];
				sRandom.nextBytes(bytes);
				StringBuilder token = new StringBuilder();
				for (byte b : bytes)
					token.append(String.format("%02x", b));
				Session session = new Session();
				session.account = account.name;
				session.expires = System.currentTimeMillis() + TOKEN_SECONDS * 1000;
				sTokens.put(token.toString(), session);
				send(exchange, 200, JSON, "{\"yunshipin\":{\"remain_time\":\"" + TOKEN_SECONDS
						+ "\",\"token\":\"" + token + "\"}}");
			} else if (path.equals("/API/viewer/getClientInfo2.json")) {
				String user = params.get("webusername");
				if (user != null && data.accounts.containsKey(user))
					send(exchange, 200, JSON, "{\"code\":0,\"message\":\"Ok\",\"result\":true}");
				else
					send(exchange, 200, JSON, "{\"code\":1,\"message\":\"unknown webusername\",\"result\":false}");
			} else if (path.equals("/API/viewer/getDeviceValidity.json")) {
				String serial = params.get("deviceId");
				CloudData.Camera camera = serial == null ? null : data.cameraBySerial(serial);
				if (camera == null)
					send(exchange, 200, JSON, "{\"code\":2,\"message\":\"unknown device\"}");
				else
					send(exchange, 200, JSON, "{\"yunshipin\":{\"validity\":\"" + camera.daysLeft + "\"}}");
			} else if (path.equals("/API/viewer/getDeviceValidityCount.json")) {
				CloudData.Account account = account(data, params.get("token"));
				if (account == null) {
					send(exchange, 200, JSON, "{\"code\":3,\"message\":\"invalid token\"}");
					return;
				}
				int count = 0;
				for (CloudData.Camera camera : account.cameras)
					if (camera.daysLeft <= 30)
						count++;
				send(exchange, 200, JSON, "{\"yunshipin\":\"" + count + "\"}");
			} else if (path.equals("/select.php")) {
				renewalPage(exchange, account(data, params.get("token")));
			} else {
				send(exchange, 404, JSON, "{\"code\":404,\"message\":\"no such API\"}");
			}
		} finally {
			exchange.close();
		}
	}

	/** The account of a token that has not expired, else null. */
	private static CloudData.Account account(CloudData data, String token) {
		Session session = token == null ? null : sTokens.get(token);
		if (session == null || System.currentTimeMillis() > session.expires)
			return null;
		return data.accounts.get(session.account);
	}

	private static void renewalPage(HttpExchange exchange, CloudData.Account account) throws IOException {
		if (account == null) {
			send(exchange, 403, HTML, page("续费服务", "<p>令牌无效或已过期。</p>"
					+ "<p><a href=\"kjb:refresh_token\">重新验证</a></p>"));
			return;
		}
		StringBuilder rows = new StringBuilder();
		for (CloudData.Camera camera : account.cameras) {
			rows.append("<tr><td>").append(escape(camera.name)).append("</td><td>")
					.append(escape(camera.serial)).append("</td><td>").append(camera.daysLeft)
					.append("</td></tr>");
		}
		send(exchange, 200, HTML, page("续费服务", "<p>账号：" + escape(account.name) + "</p>"
				+ "<table border=\"1\"><tr><th>设备</th><th>序列号</th><th>剩余天数</th></tr>" + rows
				+ "</table><p>本页为计费服务的替身：不收取任何费用，也不能续费。</p>"
				+ "<p><a href=\"kjb:close\">关闭</a></p>"));
	}

	/** The recording's bytes: its description repeated, 1 KiB a second of its length. */
	private static void download(HttpExchange exchange, CloudData data, Map<String, String> params)
			throws IOException {
		CloudData.Account account = account(data, params.get("token"));
		if (account == null) {
			send(exchange, 403, JSON, "{\"code\":3,\"message\":\"invalid token\"}");
			return;
		}
		CloudData.Recording rec = null;
		try {
			rec = data.recordings.get(Integer.parseInt(params.get("id")));
		} catch (NumberFormatException e) {
		}
		if (rec == null || rec.camera.account != account) {
			send(exchange, 404, JSON, "{\"code\":4,\"message\":\"no such recording\"}");
			return;
		}
		byte[] pattern = ("recording " + rec.id + " of " + rec.camera.serial + " " + rec.begin + " - "
				+ rec.end + "\n").getBytes("UTF-8");
		long size = rec.duration / 1000 * BYTES_PER_SECOND;
		exchange.getResponseHeaders().set("Content-Type", "video/mp4");
		exchange.sendResponseHeaders(200, size);
		OutputStream out = exchange.getResponseBody();
		for (long sent = 0; sent < size; sent += pattern.length)
			out.write(pattern, 0, (int) Math.min(pattern.length, size - sent));
		out.close();
	}

	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		addParams(params, exchange.getRequestURI().getRawQuery());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1)
			body.write(buffer, 0, len);
		if (type == null || type.startsWith("application/x-www-form-urlencoded"))
			addParams(params, body.toString("UTF-8"));
		return params;
	}

	private static void addParams(Map<String, String> params, String encoded) throws IOException {
		if (encoded == null)
			return;
		for (String pair : encoded.split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] body = text.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1>" + body + "</body></html>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
