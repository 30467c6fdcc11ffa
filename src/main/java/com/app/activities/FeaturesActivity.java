/*
 * Pages through four walkthrough images in a ViewPager, building one FeatureFragment per image and
 * marking the final one as the last. isDisplayFeature decides whether the walkthrough is due by
 * comparing the version code saved by the last page with the installed one.
 */
package com.app.activities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.welvavo.R;
import com.utils.PersistTool;

import java.util.ArrayList;
import java.util.List;

/**
 * 新特性展示
 */
public class FeaturesActivity extends FragmentActivity {
	private ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_features);
		mViewPager = (ViewPager) findViewById(R.id.ffa_vp_container);

		// The list order is the page order, and the last entry is the page that gets the button.
		List<Integer> featureImgResId = new ArrayList<Integer>();
		featureImgResId.add(R.drawable.startpage_1);
		featureImgResId.add(R.drawable.startpage_2);
		featureImgResId.add(R.drawable.startpage_3);
		featureImgResId.add(R.drawable.startpage_4);

		FeatureAdapter adapter = new FeatureAdapter(getSupportFragmentManager(),
				featureImgResId);
		mViewPager.setAdapter(adapter);
	}

	/**
	 * 获取版本号
	 */
	private static int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			versionCode = packInfo.versionCode;
		} catch (Exception e) {
		}
		return versionCode;
	}

	/**
	 * 判定是否显示新特性
	 */
	public static boolean isDisplayFeature(Context context) {
		// A missing key reads as 0. For example, saved 3 and installed 4 gives true; once the last
		// page saves 4, 4 < 4 is false. A failed lookup returns 0, which never shows the
		// walkthrough.
		int seenVersion = PersistTool.getInt("version", 0);
		int installedVersion = getVersionCode(context);
		return (seenVersion < installedVersion);
	}

	class FeatureAdapter extends FragmentPagerAdapter {
		List<Integer> mData;

		public FeatureAdapter(FragmentManager fm, List<Integer> items) {
			super(fm);
			mData = items;
		}

		@Override
		public Fragment getItem(int position) {
			boolean isLast = false;
			// Only the final index counts as last, for example position 3 of these 4 images.
			if (position == (mData.size() - 1)) {
				isLast = true;
			}
			return new FeatureFragment(mData.get(position), isLast);
		}

		@Override
		public int getCount() {
			return mData.size();
		}
	}
}
