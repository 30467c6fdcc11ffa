/*
 * Sends one HTTP request with HttpURLConnection. post and get both call request, which encodes the
 * map, lets an optional FixConnector adjust the connection before any body is sent, checks the
 * status, copies the Content-Security header into an optional HeadInfoOutPut and reads the whole
 * reply as UTF-8. The connection is disconnected on every path, including thrown errors.
 */
package com.lenovo.httpsecurity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 与服务器通信：参数以UTF-8表单编码，POST放在请求体中，GET放在查询串中。
 * Returns the reply body; a failed connection or a non-2xx status throws.
 */
public class SecurityCommunication {

	public static String post(String url, Map<String, String> params,
			FixConnector fixer, HeadInfoOutPut headOut) throws Exception {
		return request("POST", url, params, fixer, headOut);
	}

	public static String get(String url, Map<String, String> params,
			FixConnector fixer, HeadInfoOutPut headOut) throws Exception {
		return request("GET", url, params, fixer, headOut);
	}

	private static String request(String method, String url, Map<String, String> params,
			FixConnector fixer, HeadInfoOutPut headOut) throws Exception {
		String query = encode(params);
		if (method.equals("GET") && query.length() > 0) {
			// Appends with & when the URL already has a query, e.g. "/a?x=1" plus "y=2" gives
			// "/a?x=1&y=2"; an empty query leaves the URL unchanged.
			url += (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setRequestMethod(method);
			if (fixer != null) {
				fixer.fixConnection(con);
			}
			if (method.equals("POST")) {
				byte[] body = query.getBytes("UTF-8");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				// Content-Length comes from the UTF-8 byte count, which differs from the string
				// length once characters are non-ASCII.
				con.setFixedLengthStreamingMode(body.length);
				OutputStream out = con.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = con.getResponseCode();
			Debug.outPut(method + " " + url + " -> " + code);
			if (code < 200 || code >= 300) {
				throw new Exception("HTTP " + code + " from " + url);
			}
			// The header is read only after a 2xx status, so a failed call leaves headOut
			// untouched.
			if (headOut != null) {
				headOut.mContent_Security = con.getHeaderField("Content-Security");
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				reply.write(buffer, 0, len);
			}
			in.close();
			return reply.toString("UTF-8");
		} finally {
			con.disconnect();
		}
	}

	// key=value&key=value，键和值都按UTF-8编码
	private static String encode(Map<String, String> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// A null value is sent as an empty one, e.g. "key=".
				String value = e.getValue() == null ? "" : e.getValue();
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}
		}
		return sb.toString();
	}
}
