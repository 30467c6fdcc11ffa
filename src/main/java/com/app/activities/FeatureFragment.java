/*
 * Shows one walkthrough page: an image resource and, on the last page only, a button that records
 * the installed version code under "version" and closes the host activity. The image and last-page
 * flag travel in the arguments Bundle, so a page rebuilt by the system with the empty constructor
 * still reads them back in onCreateView.
 */
package com.app.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.welvavo.R;
import com.utils.PersistTool;

public class FeatureFragment extends Fragment {
	private ImageView mImageViewFeature;
	private Button mButtonClickIn;

	private int mResid;
	private boolean mIsLast;

	/** For the system, which recreates the page from its arguments. */
	public FeatureFragment() {
	}

	/**
	 * Stores both values in the arguments, not in fields, so that they survive recreation.
	 */
	public FeatureFragment(int resid, boolean isLast) {
		super();
		Bundle args = new Bundle();
		args.putInt("resid", resid);
		args.putBoolean("isLast", isLast);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mResid = getArguments().getInt("resid");
		mIsLast = getArguments().getBoolean("isLast");
		View view = inflater.inflate(R.layout.fragment_feature, null);
		mImageViewFeature = (ImageView) view.findViewById(R.id.ff_img_feature);
		mButtonClickIn = (Button) view.findViewById(R.id.ff_Btn_clickin);

		mImageViewFeature.setImageResource(mResid);

		mButtonClickIn.setOnClickListener(btnClickListener);
		// Only the last page makes the button visible; other pages keep the layout's own
		// visibility.
		if (mIsLast && mButtonClickIn != null) {
			mButtonClickIn.setVisibility(View.VISIBLE);
		}
		return view;
	}

	View.OnClickListener btnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Once the current version code is saved, isDisplayFeature returns false until an
			// installed build has a higher code.
			PersistTool.saveInt("version", getVersionCode());
			getActivity().finish();
		}
	};

	/**
	 * 获取版本号
	 */
	private int getVersionCode() {
		// Any failure in the package lookup is swallowed and yields 0.
		int versionCode = 0;
		try {
			PackageManager packageManager = getActivity().getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(
					getActivity().getPackageName(), 0);
			versionCode = packInfo.versionCode;
		} catch (Exception e) {
		}
		return versionCode;
	}

}
