package com.peltavia.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.welvavo.R;

import java.util.List;
import java.util.Map;

/**
 * Group list adapter. Besides the bound title it shows each row's "icon", a drawable id kept as
 * text, to the left of the title.
 */
public class LenovoDevicesGroupAdapter extends SimpleAdapter {

	public LenovoDevicesGroupAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = super.getView(position, convertView, parent);
		@SuppressWarnings("unchecked")
		Map<String, String> item = (Map<String, String>) getItem(position);
		String icon = item.get("icon");
		TextView title = (TextView) itemView.findViewById(R.id.adlg_tv_title);
		// 图标显示在标题左侧，间距由行布局给出
		title.setCompoundDrawablesWithIntrinsicBounds(Integer.parseInt(icon), 0, 0, 0);
		return itemView;
	}
}
