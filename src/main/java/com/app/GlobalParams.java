package com.app;

import android.content.Context;

public class GlobalParams {
	public static String PROXY_IP = "";
	public static int PROXY_PORT = 0;
	public static Context MAIN_CONTEXT = null;
	public static boolean ISLOGIN = true;
	public static String URL = "http://api.example/API/viewer/getClientInfo2.json";
	public static String GET_TOKEN_URL ="http://api.example/API/viewer/login.json";
	public static String GET_VALIDITY_URL ="http://api.example/API/viewer/getDeviceValidity.json";
	public static String GET_VALIDITY_COUNT_URL ="http://api.example/API/viewer/getDeviceValidityCount.json";
	public static String LOAD_URL = "http://api.example/select.php?token=";
}
