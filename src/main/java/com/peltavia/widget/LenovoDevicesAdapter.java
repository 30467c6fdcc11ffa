/*
 * Renders device rows for a list, with folder-style icons for rows that have children and, for
 * leaf rows, an icon, an online or offline status and a service-expiry badge. The constructor
 * copies the given elements into the adapter, and getView binds each row. Every leaf row triggers
 * initHint, which runs getValidity on a five-thread pool and posts any badge change back through
 * mHandler. The group icon is picked on each leaf bind from the name of the first item, so all
 * leaf rows share it.
 */
package com.peltavia.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.GlobalParams;
import com.welvavo.R;
import com.utils.BitmapLoader;
import com.lenovo.httpsecurity.SecurityCommunication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class LenovoDevicesAdapter extends ArrayAdapter<Element> {
	private LayoutInflater inflater;
	private int mResId;
	/**
	 * Caps concurrent validity requests at five; further submitted tasks wait in the pool's queue.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(5);  
	/**
	 * Bound to the Looper of the thread that builds the adapter, so construction must happen on
	 * the main thread for the posted badge updates to run where views may be changed.
	 */
	private final Handler mHandler = new Handler();   
	public LenovoDevicesAdapter(Context context,List<Element> elementsData,int rid) {

		// Only the layout id goes to the superclass and the elements are added one by one, so
		// later changes to the caller's list do not show up here.
		super(context, rid);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mResId = rid;
		for (Element e : elementsData) {
			add(e);
		}
	}

	 /**
	  * Picks the group icon from the first item's device name: the trimmed name is tested against
	  * four string-resource prefixes in order and the first match wins, e.g. a name starting with
	  * the adl_grouitem2 text yields adl_group2_1; no match, or an empty adapter, yields
	  * adl_group_icon_1.
	  */
	 private int getImageRes()
	 {
		 int imageRes = R.drawable.adl_group_icon_1;
		 if(this.getCount()>0)
		 {
			 Element e = getItem(0);
				String name = e.getDevice().getName();
			 if(name.trim().startsWith(getContext().getString(R.string.adl_grouitem1)))
			 {
				 imageRes = R.drawable.adl_group1_1; 
			 }
			 else if(name.trim().startsWith(getContext().getString(R.string.adl_grouitem2)))
			 {
				 imageRes = R.drawable.adl_group2_1; 
			 }
			 else if(name.trim().startsWith(getContext().getString(R.string.adl_grouitem3)))
			 {
				 imageRes = R.drawable.adl_group3_1; 
			 }
			 else if(name.trim().startsWith(getContext().getString(R.string.adl_grouitem4)))
			 {
				 imageRes = R.drawable.adl_group4_1; 
			 }
			 else 
			 {
				 imageRes = R.drawable.adl_group_icon_1; 
			 }
		 }
		 return imageRes;
	 }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TreeViewAdapter.ViewHolder vh;
		// A new row inflates mResId and caches its views in the shared holder type; that layout
		// must contain every id looked up here.
		if (convertView == null) {
			vh = new TreeViewAdapter.ViewHolder();
			convertView = inflater.inflate(mResId, null);
			vh.ImageViewDevice = (ImageView) convertView
					.findViewById(R.id.ImageViewDevice);
			vh.TextViewDeviceName = (TextView) convertView
					.findViewById(R.id.TextViewDeviceName);
			vh.TextViewDeviceNumber = (TextView) convertView
					.findViewById(R.id.TextViewDeviceNumber);
			vh.ImageViewStatus = (ImageView) convertView
					.findViewById(R.id.ImageViewStatus);
			vh.TextViewDeviceStatus = (TextView) convertView
					.findViewById(R.id.adli_tv_status);
			vh.expire_hint = (TextView) convertView
					.findViewById(R.id.expire_hint);
			convertView.setTag(vh);
		}else {
			vh = (TreeViewAdapter.ViewHolder) convertView.getTag();
			// A recycled row hides the badge left over from its previous item; initHint shows it
			// again only if the new item's validity calls for it.
			vh.expire_hint.setVisibility(View.GONE);
		}
		
		if (this.getCount() == 0) {
			convertView = null;
		} else {
			Element e = getItem(position);

			vh.TextViewDeviceName.setText(e.getContentText());
			// Rows with children show a closed or open icon and no status; leaf rows show the
			// device icon, status image and status text.
			if (e.isHasChildren() && !e.isExpanded()) {
				vh.ImageViewDevice.setImageResource(R.drawable.close);
				vh.ImageViewDevice.setVisibility(View.VISIBLE);
				vh.ImageViewStatus.setVisibility(View.GONE);
			} else if (e.isHasChildren() && e.isExpanded()) {
				vh.ImageViewDevice.setImageResource(R.drawable.open);
				vh.ImageViewDevice.setVisibility(View.VISIBLE);
				vh.ImageViewStatus.setVisibility(View.GONE);

			} else if (!e.isHasChildren()) {
				vh.ImageViewStatus.setImageResource(R.drawable.offline_);
				if (e.device != null && e.device.isOnline()) {
					vh.ImageViewStatus.setImageResource(R.drawable.online_);
				}

				vh.ImageViewStatus.setVisibility(View.VISIBLE);
				// Both the online and offline branches load the same group icon keyed by the
				// device serial and both query validity; they differ only in status image, text
				// and colour.
				int imageRes = getImageRes();
				if (e.device.isOnline()) {
					 BitmapLoader.getInstance().loadBitmap(vh.ImageViewDevice, imageRes, e.device.serial);
					vh.ImageViewStatus.setImageResource(R.drawable.online_);
					vh.TextViewDeviceStatus.setText(R.string.online);
					vh.TextViewDeviceStatus.setTextColor(Color.parseColor("#3cb951"));
					initHint(vh.expire_hint, e.device.serial);

				} else {
					 BitmapLoader.getInstance().loadBitmap(vh.ImageViewDevice, imageRes, e.device.serial);
					vh.ImageViewStatus.setImageResource(R.drawable.offline_);
					vh.TextViewDeviceStatus.setText(R.string.offline);
					vh.TextViewDeviceStatus.setTextColor(Color.parseColor("#8a8a8a"));
					initHint(vh.expire_hint, e.device.serial);
				}
			}

		}

		return convertView;

	}
	
	/**
	 * Runs off the UI thread: fetches the remaining days for serial, then posts a yellow
	 * 'recording service expiring soon' badge for 1 to 30 days or a red 'recording service
	 * expired' badge for 0 or less; above 30 the badge is left as it is.
	 */
	private void initHint(final TextView expire_hint, final String serial) {
		executorService.submit(new Runnable() {

			@Override
			public void run() {
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("deviceId", serial);
				String str = getValidity(paramMap);
				// For example "12" gives the yellow badge, "0" or "-3" the red one, and the
				// fallback "100" from getValidity shows nothing.
				int remainDays = Integer.parseInt(str);
				if (remainDays <= 30 && remainDays > 0) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							expire_hint.setVisibility(View.VISIBLE);
							expire_hint.setBackgroundResource(R.drawable.draw_img_devices_hint_yellow);
							expire_hint.setText("录像服务即将到期");
						}
					});
				} else if (remainDays <= 0) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							expire_hint.setVisibility(View.VISIBLE);
							expire_hint.setBackgroundResource(R.drawable.draw_img_devices_hint_red);
							expire_hint.setText("录像服务已到期");
						}
					});
				}

			}
		});
	}
	
	/**
	 * Posts reqMap to GET_VALIDITY_URL and reads yunshipin.validity from the JSON reply; any
	 * exception, including a missing key or a malformed body, is logged and the default "100" is
	 * returned, which initHint treats as no expiry warning.
	 */
	public String getValidity(Map<String, String> reqMap) {
		String remainDays = "100";
		String urlString = GlobalParams.GET_VALIDITY_URL;
		try {
			String data = SecurityCommunication.post(urlString, reqMap, null, null);
			JSONObject deviceDetails = new JSONObject(data);
			JSONObject yunshipin = deviceDetails.getJSONObject("yunshipin");
			remainDays = yunshipin.getString("validity");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return remainDays;
	}
}
