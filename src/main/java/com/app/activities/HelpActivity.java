/*
 * Shows the help page in a WebView. onCreate finds the view and sends a message, and the handler
 * then starts loading the page and turns on JavaScript in the view's settings.
 */
package com.app.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import com.welvavo.R;

public class HelpActivity extends BaseActivity {
	private static final int HANDLER_WEBVIEW_LOADING = 0x100;
	private WebView mWebViewHelp;
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_WEBVIEW_LOADING:
				if (mWebViewHelp != null) {
					mWebViewHelp.loadUrl("http://www.help.example/");
				}
				mWebViewHelp.getSettings().setJavaScriptEnabled(true);
				break;
			default:
				break;
			}

		}

	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.helpview);
		mWebViewHelp = (WebView) findViewById(R.id.webviewHelp);
		mHandler.sendEmptyMessage(HANDLER_WEBVIEW_LOADING);
	}

}
