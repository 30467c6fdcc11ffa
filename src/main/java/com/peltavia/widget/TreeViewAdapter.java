/*
 * Feeds a list with tree rows taken from the elements list, one row per element it holds at bind
 * time, while elementsData is only stored and handed back by its getter. Parent rows show an open
 * or closed icon on a grey background depending on isExpanded; leaf rows show a device icon with
 * online or offline status on a dark bar. ViewHolder is package-visible and reused by the other
 * device adapter, so its fields cover both row layouts.
 */
package com.peltavia.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavo.R;

import java.util.ArrayList;

public class TreeViewAdapter extends BaseAdapter {
	/**
	 * Holds the caller's list instance, not a copy, so edits made through getElements change the
	 * rows once the list view rebinds.
	 */
	private ArrayList<Element> elements;
	private LayoutInflater inflater;
	private int indentionBase;
	private ArrayList<Element> elementsData;

	public TreeViewAdapter(ArrayList<Element> elements,
			ArrayList<Element> elementsData, LayoutInflater inflater) {
		this.elements = elements;
		this.elementsData = elementsData;
		this.inflater = inflater;
		indentionBase = 50;
	}

	public ArrayList<Element> getElements() {
		return elements;
	}

	public ArrayList<Element> getElementsData() {
		return elementsData;
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	public Object getItem(int position) {
		return elements.get(position);
	}

	/**
	 * Ids are positions, so they shift when rows above are added or removed and do not identify an
	 * element.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Fields are filled only for ids this adapter looks up; here TextViewDeviceStatus and
	 * detection_setting stay null.
	 */
	static class ViewHolder {
		ImageView ImageViewDevice;
		TextView TextViewDeviceName;
		TextView TextViewDeviceNumber;
		ImageView ImageViewStatus;
		LinearLayout topLayout;
		TextView TextViewDeviceStatus;
		LinearLayout detection_setting;
		TextView expire_hint;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();
			// Views are inflated once and cached in the holder tag, so recycled rows skip the
			// findViewById calls.
			convertView = inflater.inflate(R.layout.treeview_item, null);
			vh.ImageViewDevice = (ImageView) convertView
					.findViewById(R.id.ImageViewDevice);
			vh.TextViewDeviceName = (TextView) convertView
					.findViewById(R.id.TextViewDeviceName);
			vh.TextViewDeviceNumber = (TextView) convertView
					.findViewById(R.id.TextViewDeviceNumber);
			vh.ImageViewStatus = (ImageView) convertView
					.findViewById(R.id.ImageViewStatus);
			vh.topLayout = (LinearLayout) convertView
					.findViewById(R.id.topLayout);
			vh.expire_hint = (TextView) convertView
					.findViewById(R.id.expire_hint);
			convertView.setTag(vh);
		}

		else {
			vh = (ViewHolder) convertView.getTag();
		}
		if (this.getCount() == 0) {
			convertView = null;
		} else {
			Element e = elements.get(position);
			vh.TextViewDeviceName.setText(e.getContentText());
			if (e.isHasChildren() && !e.isExpanded()) {
				vh.ImageViewDevice.setImageResource(R.drawable.close);
				vh.ImageViewDevice.setVisibility(View.VISIBLE);
				vh.ImageViewStatus.setVisibility(View.GONE);
				vh.topLayout.setBackgroundResource(R.color.transparent_gray);
			} else if (e.isHasChildren() && e.isExpanded()) {
				vh.ImageViewDevice.setImageResource(R.drawable.open);
				vh.ImageViewDevice.setVisibility(View.VISIBLE);
				vh.ImageViewStatus.setVisibility(View.GONE);
				vh.topLayout.setBackgroundResource(R.color.transparent_gray);
			} else if (!e.isHasChildren()) {
				// Status defaults to offline and becomes online only for a non-null device that
				// reports online; the left image ends as the device icon.
				vh.ImageViewDevice.setImageResource(R.drawable.close);
				vh.ImageViewStatus.setImageResource(R.drawable.offline_);
				if (e.device != null && e.device.isOnline()) {
					vh.ImageViewStatus.setImageResource(R.drawable.online_);
				} 
				vh.ImageViewStatus.setVisibility(View.VISIBLE);
				vh.ImageViewDevice.setImageResource(R.drawable.device);
				vh.topLayout.setBackgroundResource(R.drawable.blackbar);
			}
		}

		return convertView;
	}
}
