/*
 * Sends debug messages to the Android log at error level under one tag.
 */
package com.lenovo.httpsecurity;

import android.util.Log;

class Debug{
	
	public static final String TAG_DEBUG = "tag_debug";

	public static void outPut(String msg){
		Log.e(TAG_DEBUG, msg);
	}

}
