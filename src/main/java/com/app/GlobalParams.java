/*
 * Holds mutable static settings shared across the app: proxy address and port, the main Context, a
 * login flag that starts true, and the endpoints for client info, token, device validity and
 * loading.
 */
package com.app;

import android.content.Context;

public class GlobalParams {
	public static String PROXY_IP = "";
	public static int PROXY_PORT = 0;
	public static Context MAIN_CONTEXT = null;
	public static boolean ISLOGIN = true;
	public static String CLIENT_INFO_URL = "https://api.example/API/viewer/getClientInfo2.json";
	public static String GET_TOKEN_URL ="https://api.example/API/viewer/login.json";
	public static String GET_VALIDITY_URL ="https://api.example/API/viewer/getDeviceValidity.json";
	public static String GET_VALIDITY_COUNT_URL ="https://api.example/API/viewer/getDeviceValidityCount.json";
	public static String LOAD_URL = "https://api.example/select.php?token=";
}
