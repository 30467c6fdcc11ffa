/*
 * Fetches a public key string from URL on demand, caches it in a static field, and returns
 * DEFAULT_VALUE while none is cached. URL must be non-empty before getInstance is called. The
 * fetch passes this manager to SecurityCommunication.get as its FixConnector, which sets a
 * Content-Security header of 0. An empty cache triggers a new fetch on each getPublicKey call.
 */
package com.lenovo.httpsecurity;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicKeyManager implements FixConnector{
	
	/**
	 * 请求地址，将得到一个json格式的返回值。
	 * 返回格式:{"leass": {"key_str": "..."}}
	 */
	public static String URL = "";
	/**
	 * 默认公钥，
	 * 当获取不到时，使用此值。
	 */
	public static String DEFAULT_VALUE = "";
	
	private static PublicKeyManager sKeyMsgInstance = null;
	
	private PublicKeyManager() {
	}
	/**
	 * 请确保在使用前，指定URL参数。
	 */
	public static PublicKeyManager getInstance(){
		// Throws whenever URL is empty, even if an instance was already created.
		if(TextUtils.isEmpty(URL)){
			throw new NullPointerException("Must set PublicKeyManager.URL before gen instance");
		}
		if(null == sKeyMsgInstance){
			sKeyMsgInstance = new PublicKeyManager();
		}
		return sKeyMsgInstance;
	}
	
	public void requestPublicKey(){
		
		String res = "";
		Map<String, String> params = new HashMap<String, String>();
		try {
			res = SecurityCommunication.get(URL, params, this, null);
		} catch (Exception e){
			e.printStackTrace();
		}
		// A failed request leaves res empty, so parsing throws and the cached key is kept.
		try {
			JSONObject json = new JSONObject(res);
			JSONObject leassJSON = json.getJSONObject("leass");
			sPublicKey = leassJSON.getString("key_str");
			Debug.outPut(sPublicKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return;
	}

	private static String sPublicKey = "";
	public String getPublicKey() {
		
		synchronized (sPublicKey) {
			if(TextUtils.isEmpty(sPublicKey)){
				requestPublicKey();
				if(TextUtils.isEmpty(sPublicKey)){
					return DEFAULT_VALUE;
				}
			}
			return sPublicKey;
		}
		
	}

	@Override
	public void fixConnection(HttpURLConnection con) {
		con.setRequestProperty("Content-Security", "0");
	}

}
