/*
 * Shows a renewal web page in a WebView, opened with an access token appended to
 * GlobalParams.LOAD_URL. onCreate shows a loading overlay, then examineToken either reuses the
 * token saved in SharedPreferences or fetches a new one on a background thread, posting the page
 * load or a retry dialog back through mHandler. getToken and getNewToken write the saved token,
 * its fetch time "beginTime" in milliseconds and its lifetime "remainTime" in seconds, and both
 * return the string "0" on failure. Page links in the "kjb:" scheme are commands to close the
 * screen or refresh the token. The back key and the home button step back in web history before
 * asking to leave.
 */
package com.app.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.app.GlobalParams;
import com.welvavo.R;
import com.lenovo.httpsecurity.SecurityCommunication;
import com.utils.SecurityRecodeUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class RenewalFeesActivity extends BaseActivity implements
		android.view.View.OnClickListener {
	private WebView webView;
	/**
	 * Overlay shown while a page or token load is in progress; a finished page or a failure dialog
	 * hides it.
	 */
	private RelativeLayout mRelativeLayoutLoading; // 加载浮窗

	// 存储数据
	SharedPreferences mSettings;

	/**
	 * Created with the activity on the main thread, so Runnables posted from the token threads run
	 * on the UI thread, where views and dialogs may be touched.
	 */
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_renewalfees);
		// 存放token信息
		mSettings = this.getSharedPreferences(
				"LeLink-Config", Context.MODE_PRIVATE);

		webView = (WebView) findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);

		getTopBar().setTitle(getString(R.string.renewalfees));
		// Top bar button with id 1012; it asks for confirmation before finishing, whatever the web
		// history.
		getTopBar().addToolButton(1012, R.drawable.overbutton,
				new View.OnClickListener() {
					public void onClick(View v) {
						new AlertDialog.Builder(RenewalFeesActivity.this)
								.setIcon(R.drawable.help_ico)
								.setTitle("提示")
								.setMessage("是否退出续费？")
								.setNeutralButton("取消", null)
								.setPositiveButton("确认",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												finish();
											}
										}).show()
								.setCanceledOnTouchOutside(true);
					}
				});
		getTopBar().setOnHomeClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Steps back in page history when possible; the exit dialog appears only when
				// there is nothing to go back to.
				if (!goBack())
					new AlertDialog.Builder(RenewalFeesActivity.this)
							.setIcon(R.drawable.help_ico)
							.setTitle("提示")
							.setMessage("是否退出续费？")
							.setNeutralButton("取消", null)
							.setPositiveButton("确认",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											finish();
										}
									}).show().setCanceledOnTouchOutside(true);
			}
		});

		mRelativeLayoutLoading = (RelativeLayout) findViewById(R.id.RelativeLayoutLoading);
		// The overlay starts visible until onPageFinished or a failure dialog hides it.
		mRelativeLayoutLoading.setVisibility(View.VISIBLE);
		examineToken();
		initWebView(webView);
	}

	/**
	 * Decides whether the saved token is still usable. For example, a remainTime of "7200" saved
	 * one hour ago gives 7200 > 1800 and 3600 < 7200, so the saved token is loaded. A remainTime
	 * of 1200, or more than 7200 elapsed seconds, makes it fetch a new token instead.
	 */
	private void examineToken() {
		String token = mSettings.getString("token", null);
		long beginTime = mSettings.getLong("beginTime", 0);
		String remainTimeText = mSettings.getString("remainTime", null);
		long remainTime = 0; // 单位秒
		if (remainTimeText != null) {
			// The saved value must be a decimal integer string, since Long.parseLong throws
			// otherwise.
			remainTime = Long.parseLong(remainTimeText);
		}
		long now = System.currentTimeMillis();
		// 剩余时间足够时复用已保存的token，否则重新获取
		if (remainTime > 30 * 60 && (now - beginTime) / 1000 < remainTime) {
			if (token != null && !token.isEmpty()) {
				webView.loadUrl(GlobalParams.LOAD_URL + token);
			}
			else
			{
				// Though this already runs on the UI thread, posting queues the dialog until after
				// onCreate returns.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mRelativeLayoutLoading.setVisibility(View.GONE);
						new AlertDialog.Builder(RenewalFeesActivity.this).setIcon(R.drawable.help_ico).setTitle("提示")
								.setMessage("验证失败，请重试。")
								.setPositiveButton("重试", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										mRelativeLayoutLoading.setVisibility(View.VISIBLE);
										refreshToken(webView);
									}
								})
								.setNeutralButton("退出", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										finish();
									}
								}).show().setCanceledOnTouchOutside(true);
					}
				});
			}
		} else {
			// The network fetch runs on a new thread, and only the handling of its result is
			// posted back to the UI thread.
			new Thread() {
				@Override
				public void run() {
					final String token = getNewToken();
					// getNewToken returns "0" on any failure, so both null and "0" lead to the
					// retry dialog.
					if (token != null && !token.equals("0")) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								webView.loadUrl(GlobalParams.LOAD_URL + token);
							}
						});
					}
					else
					{
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// The user may have left while the token was fetched.
								if (isFinishing())
									return;
								// Hides the overlay before showing the dialog; "retry" shows it
								// again and calls refreshToken, while "exit" finishes.
								mRelativeLayoutLoading.setVisibility(View.GONE);
								new AlertDialog.Builder(RenewalFeesActivity.this).setIcon(R.drawable.help_ico).setTitle("提示")
										.setMessage("验证失败，请重试。")
										.setPositiveButton("重试", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int i) {
												mRelativeLayoutLoading.setVisibility(View.VISIBLE);
												refreshToken(webView);
											}
										})
										.setNeutralButton("退出", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int i) {
												finish();
											}
										}).show().setCanceledOnTouchOutside(true);
							}
						});
					}
				}

			}.start();
		}
	}

	/**
	 * 网页初始化
	 */
	private void initWebView(WebView mWebView) {
		// Once a page loads, its title replaces the top bar title; the JavaScript alert, confirm
		// and prompt hooks only pass through to the default behaviour.
		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onReceivedTitle(WebView view, String title) {
				// 处理标题
				getTopBar().setTitle(title);
			}

			// alert
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			// confirm
			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, JsResult result) {
				return super.onJsConfirm(view, url, message, result);
			}

			// prompt
			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, JsPromptResult result) {
				return super.onJsPrompt(view, url, message, defaultValue,
						result);
			}
		});
		WebSettings settings = mWebView.getSettings();
		settings.setUseWideViewPort(true);
		// Pages are fetched from the network rather than the cache. CookieManager is a
		// process-wide singleton, so accepting cookies applies to every WebView in the app.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);

		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		// Starts at 25 percent scale, with pinch zoom and built-in zoom controls enabled.
		mWebView.setInitialScale(25);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any SSL certificate error cancels that load instead of proceeding.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String trimmedUrl = url.trim();
				// URLs starting with "kjb:" are commands. The text after the four-character prefix
				// is compared case-insensitively, so "kjb:CLOSE" also finishes; unknown commands
				// show an unsupported-operation toast.
				if (trimmedUrl.startsWith("kjb:")) {
					if (trimmedUrl.substring(4).equalsIgnoreCase("close")) {
						finish();
					}else if(trimmedUrl.substring(4).equalsIgnoreCase("refresh_token")){
						// Stops the current load before fetching a new token, which then reloads
						// LOAD_URL with it.
						view.stopLoading();
						refreshToken(view);
					} else {
						Toast.makeText(RenewalFeesActivity.this,
								"当前版本不支持此操作", Toast.LENGTH_LONG).show();
					}
				} else {
					// Other URLs load in this same WebView rather than in another app.
					view.loadUrl(url);
				}
				// Handled here: the WebView itself loads nothing more.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Each page start shows the overlay, and each page finish hides it.
				mRelativeLayoutLoading.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mRelativeLayoutLoading.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Fetches a fresh token on a background thread and reloads the given view with it. On failure,
	 * the dialog's retry calls this method again, so retries go on for as long as the user picks
	 * them.
	 */
	private void refreshToken(final WebView view) {
		new Thread() {
			@Override
			public void run() {
				final String token = getNewToken();
				if (token != null && !token.equals("0")) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							view.loadUrl(GlobalParams.LOAD_URL + token);
						}
					});
				}
				else
				{
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// The activity may be finishing by the time the fetch returns; no
							// dialog is shown then.
							if (isFinishing())
								return;
							mRelativeLayoutLoading.setVisibility(View.GONE);
							new AlertDialog.Builder(RenewalFeesActivity.this).setIcon(R.drawable.help_ico).setTitle("提示")
									.setMessage("验证失败，请重试。")
									.setPositiveButton("重试", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											mRelativeLayoutLoading.setVisibility(View.VISIBLE);
											refreshToken(view);
										}
									})
									.setNeutralButton("退出", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											finish();
										}
									}).show().setCanceledOnTouchOutside(true);
						}
					});
				}
			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed: it steps back in web history if possible, otherwise it
		// asks to confirm leaving.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (goBack())
				return true;
			new AlertDialog.Builder(this).setIcon(R.drawable.help_ico)
					.setTitle("提示").setMessage("是否退出续费？")
					.setNeutralButton("取消", null)
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show().setCanceledOnTouchOutside(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns true only when the WebView exists and had history, after stepping back one page.
	 */
	private boolean goBack() {
		boolean isWebViewBack = false;
		if (webView != null) {
			if (webView.canGoBack()) {
				webView.goBack();
				isWebViewBack = true;
			}
		}

		return isWebViewBack;
	}

	/**
	 * Posts params to GET_TOKEN_URL and expects JSON with a "yunshipin" object holding
	 * "remain_time" and "token". Any exception, including a missing key or a malformed body, makes
	 * the result "0".
	 */
	public String getToken(Map<String, String> params) {
		String url = GlobalParams.GET_TOKEN_URL;
		String json = null;
		try {
			json = SecurityCommunication.post(url, params, null, null);
			JSONObject jsonObject = new JSONObject(json);
			// 获取key-value
			JSONObject yunshipin = jsonObject.getJSONObject("yunshipin");
			String remainTime = yunshipin.getString("remain_time");
			// Saved before the token is read, so a response lacking "token" still updates
			// remainTime.
			mSettings.edit().putString("remainTime", remainTime).commit();
			return yunshipin.getString("token");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "0";
	}

	/**
	 * Builds the request from the stored username and password with is_new set to "1", then saves
	 * the outcome: either the token with the current time as beginTime, or a null token when the
	 * result is "0".
	 */
	private String getNewToken() {
		String account = SecurityRecodeUtil.Get("username");
		String password = SecurityRecodeUtil.Get("password");
		String is_new = "1"; // 标记为新用户
		// 请求参数.
		Map<String, String> info = new HashMap<String, String>();
		info.put("username", account);
		info.put("password", password);
		info.put("is_new", is_new);

		String token = getToken(info);

		if (!token.equals("0")) {
			// beginTime is the fetch time that examineToken measures elapsed seconds from.
			long beginTime = System.currentTimeMillis();
			mSettings.edit().putString("token", token).commit();
			mSettings.edit().putLong("beginTime", beginTime).commit();
		} else {
			// Putting null removes the "token" key, so examineToken then reads null and shows the
			// retry dialog if the time check still passes.
			mSettings.edit().putString("token", null).commit();
		}
		return token;
	}

	@Override
	protected void onDestroy() {
		// Passing true also removes the disk cache files, not only the in-memory cache.
		webView.clearCache(true);
		super.onDestroy();
	}

}
