/*
 * Shows the login form, fills it from saved credentials, checks the input and signs in through a
 * Client on a worker thread, then opens the device list. Every UI change and state step runs as a
 * message on mHandler. Login requests come from the button, the keyboard Done action, the guest
 * shortcut or a timer after resume. Each failure path ends in HANDLER_LOGIN_FAILED, which restores
 * the controls. After a successful login, two background threads upload device data with retries
 * and fetch a token, and both save their results to the preferences in mSettings.
 */
package com.app.activities;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.Client;
import com.app.GlobalParams;
import com.app.User;
import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.welvavo.R;
import com.player.JvMediaPlayer;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.utils.EnvUtil;
import com.utils.PushUtils;
import com.lenovo.httpsecurity.SecurityCommunication;
import com.utils.SecurityRecodeUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	/** 记住密码 */
	public static final String Config_IsRememberPassword = "RememberPassword";
	/** 用户名 */
	public static final String Config_username = "username";
	/** 密码 */
	public static final String Config_password = "password";

	/**
	 * Message codes for mHandler. Worker threads send these codes instead of touching views, so
	 * every UI change happens in handleMessage on the main thread.
	 */
	private static final int HANDLER_LOGIN = 256;
	private static final int HANDLER_LOGOUT = 257;
	private static final int HANDLER_LOGIN_TIMEOUT = 258;
	private static final int HANDLER_NETWORK_DISABLE = 259;
	private static final int HANDLER_LOGIN_SUCC = 260;
	private static final int HANDLER_LOGIN_FAILED = 261;
	private static final int HANDLER_LOGIN_USERNAME_NULL = 262;
	private static final int HANDLER_LOGIN_PASSWORD_NULL = 263;
	private static final int HANDLER_LOGIN_PASSWORD_ERROR = 264;
	private static final int HANDLER_LOGIN_UNKNOWN_ERROR = 265;
	private static final int HANDLER_LOGIN_USERNAME_ERROR = 272;

	private EditText mEditTextAccount;
	private EditText mEditTextPassword;
	/**
	 * The enabled state of this button also works as a busy flag. It is off while the player
	 * library loads and while a login is in flight, and HANDLER_LOGIN is ignored whenever it is
	 * off.
	 */
	private Button mLoginButton;
	private TextView mTextViewErrorMsg;
	private CheckBox mCheckBoxStaySignedIn;
	private LinearLayout mLinearLayoutLogin;
	private RelativeLayout mRelativeLayoutLoading;

	/**
	 * A new Client is built for each login attempt and handed to MainApp on success, so other
	 * screens reach the signed-in session through the application object.
	 */
	Client mClient;
	private User user;

	/**
	 * These preferences are shared by the whole login flow: the remember flag, the device data,
	 * the token with its start time and the push flag isGetValue all live here.
	 */
	SharedPreferences mSettings;
	SecurityRecodeUtil recodeUtil;
	/** Auto-login timer of the current resume; cancelled on pause. */
	private Timer mTimer;

	/**
	 * getInfo caches the device details here, but sendData reads the same values back from
	 * preferences rather than from these fields.
	 */
	private String webusername;
	private String devicetype;
	private String deviceid;
	private String deviceversionid;
	private String appversionid;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Whatever the result code, this screen finishes.
		switch (resultCode) {
			case RESULT_OK:
				finish();
				break;
			default:
				finish();
				break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginview);
		recodeUtil = new SecurityRecodeUtil(this);
		mSettings = getSharedPreferences("LeLink-Config", MODE_PRIVATE);

		// Push registration starts only while isGetValue in preferences is still false, so once
		// that flag is set, later launches skip it.
		boolean isGetValue = mSettings.getBoolean("isGetValue", false);
		if (!isGetValue) {
			PushManager.startWork(getApplicationContext(),
					0,
					PushUtils.getMetaValue(this, "api_key"));
		}
		// Both services are addressed by action string rather than by class, so the component that
		// starts depends on the intent filters that match these actions.
		Intent pushIntent = new Intent();
		pushIntent.setAction("com.app.service.MyService");
		startService(pushIntent);
		Intent downloadIntent = new Intent();
		mSettings.edit().putString("recordId", "").commit();
		downloadIntent.setAction("com.app.service.DownService");
		startService(downloadIntent);

		Resources resource = this.getResources();
		String pkgName = this.getPackageName();

		// Resource ids are looked up by name at runtime, and getIdentifier returns 0 for a name it
		// cannot find.
		CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
				/* layout里面实现了标题和内容的布局，id分别是notification_title和notification_text */
				resource.getIdentifier("notification_custom_builder", "layout", pkgName),
				resource.getIdentifier("notification_icon", "id", pkgName),
				resource.getIdentifier("notification_title", "id", pkgName),
				resource.getIdentifier("notification_text", "id", pkgName));

		cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
		cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		cBuilder.setStatusbarIcon(this.getApplicationInfo().icon);
		cBuilder.setLayoutDrawable(resource.getIdentifier("logo_erase365", "drawable",
				pkgName));
		PushManager.setNotificationBuilder(this, 11, cBuilder);

		MobclickAgent.updateOnlineConfig(this);
		MobclickAgent.onEvent(this, "event_UserOpenApp");

		// 设定友盟更新检查是否只在WiFi下(true 或者false)
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
		getTopBar().setVisibility(View.GONE);

		mRelativeLayoutLoading = (RelativeLayout) this.findViewById(R.id.RelativeLayoutLoading);
		mLinearLayoutLogin = (LinearLayout) this.findViewById(R.id.LinearLayoutLogin);

		findViewById(R.id.ButtonMore).setOnClickListener(this);
		// The trial-account text and its enclosing layout lead to the same onClick case.
		findViewById(R.id.textView_tryaccount).setClickable(true);
		findViewById(R.id.layout_tryaccount).setOnClickListener(this);
		findViewById(R.id.textView_tryaccount).setOnClickListener(this);

		mEditTextAccount = (EditText) this.findViewById(R.id.EditTextAccount);
		mEditTextPassword = (EditText) this.findViewById(R.id.EditTextPassword);

		// 清空输入框
		mEditTextAccount.setText("");
		mEditTextPassword.setText("");

		// 绑定登录快捷键
		mEditTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					// 点击回车健，隐藏软键盘
					((InputMethodManager) v.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(),
							0);

					mHandler.sendEmptyMessage(HANDLER_LOGIN);
					handled = true;
				}
				return handled;
			}
		});

		mLoginButton = (Button) this.findViewById(R.id.ButtonLogin);
		mLoginButton.setOnClickListener(this);
		mTextViewErrorMsg = (TextView) this.findViewById(R.id.TextViewErrorMsg);

		mCheckBoxStaySignedIn = (CheckBox) this.findViewById(R.id.CheckBoxStaySignedIn);
		mCheckBoxStaySignedIn.setOnClickListener(this);

		// The username is always restored. The password is restored only when the remember flag is
		// set, so an unchecked box leaves the account filled but the password empty.
		String username = SecurityRecodeUtil.Get(Config_username);
		mEditTextAccount.setText(username);

		boolean isRememberPassword = mSettings.getBoolean(Config_IsRememberPassword,
				false);
		mCheckBoxStaySignedIn.setChecked(isRememberPassword);

		if (isRememberPassword) {
			String password = SecurityRecodeUtil.Get(Config_password);
			mEditTextPassword.setText(password);
		} else {
			mEditTextPassword.setText("");
		}

		// Login stays blocked until the background thread finishes loading the player library. The
		// button is re-enabled on the main thread even when loading fails; in that case the
		// warning dialog is also shown.
		mLoginButton.setEnabled(false);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Starting the feature screen is queued on the main thread through mHandler.post,
				// and the library load below continues without waiting for it.
				if (FeaturesActivity.isDisplayFeature(LoginActivity.this)) {
					mHandler.post(new Runnable() {
						public void run() {
							Intent intent = new Intent();
							intent.setClass(LoginActivity.this, FeaturesActivity.class);
							startActivity(intent);
						}
					});
				}
				final boolean result = JvMediaPlayer.loadlibrary();

				mHandler.post(new Runnable() {
					public void run() {
						mLoginButton.setEnabled(true);
						if (!result) {
							showDialog(LoginActivity.this);
						}
					}
				});
			}
		});
		t.start();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("LoginActivity"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Auto-login fires about 1000 ms after every resume when the remember flag is set.
				// The message is posted from the Timer thread to mHandler.
				if (mSettings.getBoolean(Config_IsRememberPassword, false)) {
					mHandler.sendEmptyMessage(HANDLER_LOGIN);
				}
			}
		};
		// Each resume creates a new Timer because a cancelled Timer cannot schedule again. onPause
		// cancels it, so no auto-login fires after the screen is left.
		mTimer = new Timer();
		mTimer.schedule(task, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mTimer.cancel();
		MobclickAgent.onPageEnd("LoginActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.CheckBoxStaySignedIn:
				if (mCheckBoxStaySignedIn.isChecked()) {
					// The flag is written at once, so the timer of the next resume sees the new
					// value even if no login happens.
					mSettings.edit().putBoolean(Config_IsRememberPassword, true).commit();
				} else {
					mSettings.edit().putBoolean(Config_IsRememberPassword, false).commit();
				}
				break;
			case R.id.layout_tryaccount:
			case R.id.textView_tryaccount:
				// The guest shortcut fills fixed credentials and then logs in through the same
				// HANDLER_LOGIN path as the button.
				mEditTextAccount.setText("guest");
				mEditTextPassword.setText("guest");
				mHandler.sendEmptyMessage(HANDLER_LOGIN);
				break;
			case R.id.ButtonLogin:
				mHandler.sendEmptyMessage(HANDLER_LOGIN);
				break;
			case R.id.ButtonMore:
				Intent intent = new Intent(this, StartActivity1.class);
				startActivity(intent);
				break;
			default:
				break;
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLER_LOGIN:
					// A disabled button means the library is not loaded yet or a login runs.
					if (!mLoginButton.isEnabled()) {
						break;
					}
					// All inputs are locked before validation. Every rejection below must end in
					// HANDLER_LOGIN_FAILED, either directly or through a message case that sends
					// it, or the form stays locked.
					findViewById(R.id.textView_msg).setVisibility(View.GONE);
					mEditTextAccount.setEnabled(false);
					mEditTextPassword.setEnabled(false);
					mLoginButton.setEnabled(false);
					mCheckBoxStaySignedIn.setEnabled(false);
					mTextViewErrorMsg.setText(null);
					if (mRelativeLayoutLoading != null) {
						mRelativeLayoutLoading.setVisibility(View.VISIBLE);
					}

					user = new User();
					// 检查用户名和密码输入合法性
					user.name = mEditTextAccount.getText().toString();
					// 检查用户名
					if (user.name == null || user.name.equals("")) {
						Toast.makeText(LoginActivity.this, "请输入用户名！", Toast.LENGTH_SHORT)
								.show();
						mHandler.sendEmptyMessage(HANDLER_LOGIN_FAILED);
						break;
					}
					// 检查用户名是否合法
					String expression = "^[A-Za-z0-9_\\x2d\u4e00-\u9fa5]+$";
					Pattern pattern = Pattern.compile(expression);
					Matcher matcher = pattern.matcher(user.name);
					if (!matcher.matches()) {
						Toast.makeText(LoginActivity.this, "用户名包含不合法字符！",
								Toast.LENGTH_SHORT).show();
						mHandler.sendEmptyMessage(HANDLER_LOGIN_FAILED);
						break;
					} else {
						// 检查密码
						user.password = mEditTextPassword.getText().toString();
						// An empty field gives the enter-password message. A field of only spaces
						// passes this check but trims to empty, so it gives the wrong-credentials
						// message instead. The trimmed value is the one that gets sent and stored.
						if (user.password == null || user.password.equals("")) {
							sendEmptyMessage(HANDLER_LOGIN_PASSWORD_NULL);
							break;
						}
						user.password = user.password.trim();

						// 检查密码
						if (user.password == null || user.password.equals("")) {
							sendEmptyMessage(HANDLER_LOGIN_PASSWORD_ERROR);
							break;
						}
					}

					// 建立连接
					mClient = new Client(user);

					// Client.login blocks, so it runs off the main thread, and its result comes
					// back only as handler messages.
					Thread t = new Thread() {
						@Override
						public void run() {
							// 登录
							int ret = mClient.login();

							// A result of 0 means success. The name and the credentials are stored
							// before HANDLER_LOGIN_SUCC is sent, because the token thread started
							// there reads them back through SecurityRecodeUtil. A result of 32774
							// maps to the wrong-credentials message, while 32768 and every other
							// code map to the connection-failure message.
							if (ret == 0) {
								// 用户登录名
								mSettings.edit().putString("dbName", user.name)
										.commit();
								SecurityRecodeUtil.Put(Config_username, user.name);
								// 用户登录密码
								SecurityRecodeUtil.Put(Config_password, user.password);
								// 提示成功信息
								mHandler.sendEmptyMessage(HANDLER_LOGIN_SUCC);
							} else if (ret == 32768) {
								// 错误消息提示
								sendEmptyMessage(HANDLER_NETWORK_DISABLE);

							} else if (ret == 32774) {
								// 错误消息提示
								sendEmptyMessage(HANDLER_LOGIN_PASSWORD_ERROR);
							} else {
								// 错误消息提示
								sendEmptyMessage(HANDLER_NETWORK_DISABLE);
							}
						}
					};
					t.start();
					break;
				case HANDLER_NETWORK_DISABLE:
					Toast.makeText(LoginActivity.this, "连接服务器失败！", Toast.LENGTH_SHORT)
							.show();
					mHandler.sendEmptyMessage(HANDLER_LOGIN_FAILED);
					break;
				case HANDLER_LOGIN_TIMEOUT:
					Toast.makeText(LoginActivity.this,
							LoginActivity.this.getString(R.string.time_out_errmsg),
							Toast.LENGTH_SHORT).show();
					mHandler.sendEmptyMessage(HANDLER_LOGIN_FAILED);
					mEditTextAccount.setEnabled(true);
					mEditTextPassword.setEnabled(true);
					break;
				// This case alone undoes the lock set by HANDLER_LOGIN. The loading overlay is
				// null-checked because findViewById may have returned null for it.
				case HANDLER_LOGIN_FAILED:
					if (mRelativeLayoutLoading != null) {
						mRelativeLayoutLoading.setVisibility(View.GONE);
					}
					mEditTextAccount.setEnabled(true);
					mEditTextPassword.setEnabled(true);
					mLoginButton.setEnabled(true);
					mCheckBoxStaySignedIn.setEnabled(true);
					break;
				case HANDLER_LOGIN_UNKNOWN_ERROR:
					Toast.makeText(LoginActivity.this, "未知错误!", Toast.LENGTH_SHORT).show();
					mHandler.sendEmptyMessage(HANDLER_LOGIN_FAILED);
					break;
				case HANDLER_LOGIN_USERNAME_NULL:
					Toast.makeText(LoginActivity.this, "请输入用户名!", Toast.LENGTH_SHORT)
							.show();
					mHandler.sendEmptyMessage(HANDLER_LOGIN_FAILED);
					break;
				case HANDLER_LOGIN_USERNAME_ERROR:
					Toast.makeText(LoginActivity.this, "请输入用户名!", Toast.LENGTH_SHORT)
							.show();
					mHandler.sendEmptyMessage(HANDLER_LOGIN_FAILED);
					break;
				case HANDLER_LOGIN_PASSWORD_NULL:
					Toast.makeText(LoginActivity.this, "请输入密码!", Toast.LENGTH_SHORT)
							.show();
					mHandler.sendEmptyMessage(HANDLER_LOGIN_FAILED);
					break;
				case HANDLER_LOGIN_PASSWORD_ERROR:
					Toast.makeText(LoginActivity.this, "用户名或密码错误!", Toast.LENGTH_SHORT)
							.show();
					mHandler.sendEmptyMessage(HANDLER_LOGIN_FAILED);
					break;
				case HANDLER_LOGIN_SUCC:
					// 数据上传线程
					Thread ts = new Thread() {
						public void run() {
							getInfo();
							int send = 0;
							boolean isGetValue = false;
							while (send < 6) {
								isGetValue = mSettings.getBoolean("isGetValue", false);
								if (isGetValue && sendData().equals("0")) {
									send = 100;
									MobclickAgent.onEvent(LoginActivity.this, "event_BaiduBindingSuccess"); // 百度账号绑定乐联用户成功
								}

								send += 1;
								try {
									Thread.sleep(5000);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// isGetValue holds the value from the last pass. When it is still
							// false, data is sent once regardless of the flag.
							if (send >= 6 && isGetValue != true) {
								sendData();
								MobclickAgent.onEvent(LoginActivity.this, "event_NotBaiduBinding"); // 未使用百度账号方式登录
							}

						};
					};
					ts.start();
					// The token request uses the credentials just saved. A token other than "0" is
					// stored along with the current time in ms as beginTime. A failure stores null
					// as the token and leaves beginTime unchanged.
					Thread tToken = new Thread() {
						public void run() {
							Map<String, String> params = new HashMap<String, String>();
							params.put("username", SecurityRecodeUtil.Get(Config_username));
							params.put("password", SecurityRecodeUtil.Get(Config_password));
							String token = getToken(params);
							if (!token.equals("0")) {
								long beginTime = System.currentTimeMillis();
								mSettings.edit().putString("token", token).commit();
								mSettings.edit().putLong("beginTime", beginTime).commit();
							} else {
								mSettings.edit().putString("token", null).commit();
							}
						};
					};
					tToken.start();

					MobclickAgent.onEvent(LoginActivity.this, "event_LoginSuccess"); // 用户登录成功

					((MainApp) getApplication()).setClient(mClient);

					Intent intent = new Intent();
					intent.setClass(LoginActivity.this, DevicesLenovoActivity.class);
					intent.putExtra("username", mEditTextAccount.getText().toString());
					// The screen finishes right after starting the device list, so Back does not
					// return to the login form.
					startActivityForResult(intent, 10);
					finish();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Warns that the device is unsupported when the player library fails to load. Its positive
	 * button has no action beyond the dialog's default dismissal.
	 */
	private void showDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.status_offline);
		builder.setTitle("友情提示！");
		builder.setMessage("对不起！本版本暂不支持你的机型！");
		builder.setPositiveButton("退出程序", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.show();
	}

	protected void onNewIntent(Intent intent) {
		// Stores the newest intent so that getIntent returns it when this activity is reused.
		setIntent(intent);
	}

	/**
	 * 获取上传数据
	 */
	private void getInfo() {
		// The username comes from the form and the rest from EnvUtil. Each value is also committed
		// to preferences, where sendData reads it.
		webusername = mEditTextAccount.getText().toString();
		devicetype = "Android";
		deviceid = EnvUtil.getMachineId(this);
		deviceversionid = EnvUtil.getVersion();
		appversionid = EnvUtil.getAppVersion(this);

		mSettings.edit().putString("webusername", webusername).commit();
		mSettings.edit().putString("devicetype", devicetype).commit();
		mSettings.edit().putString("deviceid", deviceid).commit();
		mSettings.edit().putString("deviceversionid", deviceversionid).commit();
		mSettings.edit().putString("appversionid", appversionid).commit();
	}

	/**
	 * 发送数据
	 */
	public String sendData() {
		/** 获取数据 */
		String webusername = mEditTextAccount.getText().toString();
		// Each value is read back with an empty default, so a missing key is sent with an empty
		// value rather than left out.
		String devicetype = mSettings.getString("devicetype", "");
		String deviceid = mSettings.getString("deviceid", "");
		String deviceversionid = mSettings.getString("deviceversionid", "");
		String appversionid = mSettings.getString("appversionid", "");
		String channelid = mSettings.getString("channel_id", "");
		String userid = mSettings.getString("user_id", "");
		String appid = mSettings.getString("appid", "");

		/** 向服务器发送数据开始 */
		Map<String, String> params = new HashMap<String, String>();
		params.put("webusername", webusername);
		params.put("devicetype", devicetype);
		params.put("deviceid", deviceid);
		params.put("deviceversionid", deviceversionid);
		params.put("appversionid", appversionid);
		params.put("channelid", channelid);
		params.put("userid", userid);
		params.put("appid", appid);

		String url = GlobalParams.CLIENT_INFO_URL; // 百度绑定注册地址

		try {

			// Only a body equal to the fixed success JSON, ignoring case, counts as success, and
			// then its code "0" is returned. Any other body returns "1", and any exception returns
			// "1111111". Callers compare the result only against "0".
			String response = SecurityCommunication.post(url, params, null, null);
			String successResponse = "{\"code\":0,\"message\":\"Ok\",\"result\":true}";
			if (!response.equalsIgnoreCase(successResponse)) {
				return "1";
			}
			/* 提交数据成功的话 */
			JSONObject object = new JSONObject(response);
			return object.getString("code");

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "1111111";
	}

	public String getToken(Map<String, String> params) {
		String url = GlobalParams.GET_TOKEN_URL;

		try {

			String response = SecurityCommunication.post(url, params, null, null);
			// The response must hold a yunshipin object with remain_time and token. remain_time is
			// saved before the token is returned. Any parse or network error returns "0", which
			// callers treat as no token.
			JSONObject jsonObject = new JSONObject(response).getJSONObject("yunshipin");
			String remainTime = jsonObject.getString("remain_time");
			mSettings.edit().putString("remainTime", remainTime).commit();
			return jsonObject.getString("token");

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "0";
	}
}
