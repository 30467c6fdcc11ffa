/*
 * Holds one list row's root view and looks up each child view with findViewById only on the first
 * call to its getter, keeping the result for later calls. A setter replaces the cached reference,
 * and the next getter returns it without a lookup.
 */
package com.player.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavo.R;

/**
 * View包裹类，用于保存View中的引用，避免初始化时
 * 经常使用FindViewById()来进行初始化
 */

public class RecordViewWrapper {
	private TextView id;
	private TextView start_time;
	private TextView end_time;
	/**
	 * Root of the row; every lookup searches only under this view.
	 */
	private View base;
	
	private LinearLayout ll_down;//下载整体
	private ImageView iv_down_logo;//下载按钮
	
	public RecordViewWrapper(View base) {
		this.base = base;
	}
	public TextView getId() {
		if(id == null){
			id = (TextView) base.findViewById(R.id.ItemID);
		}
		return id;
	}
	public void setId(TextView id) {
		this.id = id;
	}
	public TextView getStart_time() {
		if (start_time ==null) {
			start_time = (TextView) base.findViewById(R.id.ItemStartTime);
		}
		return start_time;
	}
	public void setStart_time(TextView start_time) {
		this.start_time = start_time;
	}
	public TextView getEnd_time() {
		if (end_time == null) {
			end_time = (TextView) base.findViewById(R.id.ItemEndTime);
		}
		return end_time;
	}
	public void setEnd_time(TextView end_time) {
		this.end_time = end_time;
	}

	
	public ImageView getIv_down_logo() {
		if(iv_down_logo==null){
			iv_down_logo=(ImageView)base.findViewById(R.id.iv_down_logo);
		}
		return iv_down_logo;
	}
	public void setIv_down_logo(ImageView iv_down_logo) {
		this.iv_down_logo = iv_down_logo;
	}
	public LinearLayout getLl_down() {
		if(ll_down==null){
			ll_down=(LinearLayout)base.findViewById(R.id.ll_down);
		}
		return ll_down;
	}
	public void setLl_down(LinearLayout ll_down) {
		this.ll_down = ll_down;
	}
	
	
}
