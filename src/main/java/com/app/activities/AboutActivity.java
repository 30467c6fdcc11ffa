package com.app.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.utils.EnvUtil;
import com.welvavo.R;

/**
 * 关于：显示应用名称和版本号。
 */
public class AboutActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		getTopBar().setTitle(getString(R.string.about));
		// The name comes from the layout; the version is read from the installed package.
		TextView version = (TextView) findViewById(R.id.about_tv_version);
		version.setText(getString(R.string.about_version, EnvUtil.getAppVersion(this)));
	}
}
