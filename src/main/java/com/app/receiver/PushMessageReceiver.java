/*
 * Reacts to push-service broadcasts by their action string. A message broadcast is only logged,
 * together with its custom content. A receive broadcast carries the reply to a bind call: on
 * success its JSON body is parsed, and the app id, user id and channel id are saved in private
 * shared preferences along with a flag marking that they were obtained. A notification click only
 * records an analytics event.
 */
package com.app.receiver;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver extends BroadcastReceiver {
	public static final String TAG = PushMessageReceiver.class
			.getSimpleName();
	/**
	 * Preference keys for the bind reply's ids; they match the JSON field names read below.
	 */
	public static final String Config_AppId = "appid";
	public static final String Config_UserId = "user_id";
	public static final String Config_ChannelId = "channel_id";
	AlertDialog.Builder builder;
	private SharedPreferences sp;

	@Override
	public void onReceive(final Context ctx, Intent intent) {
		if (intent.getAction().equals("com.baidu.android.pushservice.action.MESSAGE")) {
			String message = intent.getExtras().getString(
					"message_string");
			Log.i(TAG, "onMessage: " + message);
			// 用户自定义内容读取方式如下：
			String customContentString = intent
					.getStringExtra("extra_extra_custom_content");
			Log.d(TAG, "EXTRA_EXTRA = "
					+ customContentString);

		} else if (intent.getAction().equals("com.baidu.android.pushservice.action.RECEIVE")) {
			// 处理绑定等方法的返回数据
			String method = intent
					.getStringExtra("method");
			// A missing error extra reads as 0, so a reply without it is treated as success.
			int errorCode = intent.getIntExtra("error_msg",
					0);
			if (errorCode == 0) {
				byte[] responsebody = intent
						.getByteArrayExtra("content");
				// With no content bytes, nothing is parsed or saved.
				if (responsebody != null) {
					String contentString = new String(responsebody);
					try {
						  JSONObject responseJson = new JSONObject(contentString);
                          // getJSONObject and getString throw JSONException when a key is missing,
                          // so the catch is reached before any preference is written.
                          JSONObject responseParse = responseJson.getJSONObject("response_params");
                          String appid = responseParse.getString("appid");
                          String  channelid = responseParse.getString("channel_id");
                          String  userid = responseParse.getString("user_id");
                          if(appid!=null&&channelid!=null&&userid!=null){
                        	  sp = ctx.getSharedPreferences("LeLink-Config",Context.MODE_PRIVATE); 
                        	  // Each value goes through its own editor and synchronous commit, and
                        	  // isGetValue is written before the three ids.
                        	  sp.edit().putBoolean("isGetValue",true).commit();
                        	  sp.edit().putString(Config_AppId,appid).commit();
                        	  sp.edit().putString(Config_UserId,userid).commit();
                        	  sp.edit().putString(Config_ChannelId,channelid).commit();
                          }
					} catch (JSONException e) {
						Log.e(TAG, "Parse bind json infos error: " + e);
					}
				}
			} else {
				if (errorCode == 30607) {
					Log.d("Bind Fail", "update channel token-----!");
				}
			}
		}else if (intent.getAction().equals("com.baidu.android.pushservice.action.notification.CLICK")) {
			MobclickAgent.onEvent(ctx, "event_PushOpenApp");
		}
	}
}
