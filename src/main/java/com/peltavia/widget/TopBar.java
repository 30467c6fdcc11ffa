/*
 * Builds a title bar sized from screen height, with a padded home button on the left, a white
 * centred title and a row of padded tool buttons on the right. Every dimension is a base value
 * times getHeightRatio, so the bar keeps its proportion to the display. The passed context is cast
 * to Activity, so any other context fails with a ClassCastException. setContentView stacks a new
 * bar above an inflated layout in a vertical LinearLayout, while the setters change the icon,
 * title, click handling and tool buttons of a bar instance.
 */
package com.peltavia.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvavo.R;

public class TopBar extends RelativeLayout {
	private ImageView mBtnHome;
	private TextView mTvTitle;
	private LinearLayout mHomeLay;
	private LinearLayout mToolbarLay;

	/**
	 * Scales against an 800-pixel-tall reference: a 1280-pixel display gives 1.6, so the 60 bar
	 * height becomes 96 and the 15 padding becomes 24; the float multiply avoids integer division.
	 */
	private float getHeightRatio(Activity ctx)
	{
		DisplayMetrics dm = new DisplayMetrics();
		ctx.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels*1f/800;
	}
	
	public TopBar(Context context) {
		super(context);
		float ratio = getHeightRatio((Activity)context);
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (int)(60*ratio)));
		mHomeLay = new LinearLayout(context);
		mHomeLay.setOrientation(LinearLayout.HORIZONTAL);
		mHomeLay.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams hParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// The home container spans the bar's full height on the left, so its padded background
		// forms the whole touch area.
		hParam.addRule(ALIGN_PARENT_LEFT);
		this.addView(mHomeLay, hParam);
		//设置按钮背景
		mHomeLay.setPadding((int)(15*ratio),(int)(15*ratio), (int)(15*ratio), (int)(15*ratio));
		mHomeLay.setBackgroundResource(R.drawable.draw_btn_topbar);
		LinearLayout titleLay = new LinearLayout(context);
		titleLay.setOrientation(LinearLayout.HORIZONTAL);
		titleLay.setGravity(Gravity.CENTER);
		hParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// The title is centred on the whole bar, independent of how wide the left and right
		// containers are.
		hParam.addRule(CENTER_IN_PARENT);
		this.addView(titleLay, hParam);
		mToolbarLay = new LinearLayout(context);
		mToolbarLay.setOrientation(LinearLayout.HORIZONTAL);
		mToolbarLay.setGravity(Gravity.CENTER);
		hParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		hParam.addRule(ALIGN_PARENT_RIGHT);
		this.addView(mToolbarLay, hParam);
		
		// The home image fills its container, so the 15-unit padding sets how far the visible icon
		// is inset.
		mBtnHome = new ImageView(context);
		mHomeLay.addView(mBtnHome,new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		mTvTitle= new TextView(context);
		titleLay.addView(mTvTitle,new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mTvTitle.setTextSize(20);
		mTvTitle.setTextColor(Color.WHITE);
	}
	
	public void setHomeEnable(boolean e)
	{
		// GONE hides only the image; the container keeps its padding and its click listener.
		mBtnHome.setVisibility(e?VISIBLE:GONE);
	}
	
	public void setHomeIcon(int resId)
	{
		mBtnHome.setImageResource(resId);
	}
	
	public void setTitle(String title)
	{
		mTvTitle.setText(title);
	}
	
	public void setTitleSize(float s)
	{
		mTvTitle.setTextSize(s);
	}
	
	public void setTitleColor(int color)
	{
		mTvTitle.setTextColor(color);
	}
	
	/**
	 * The listener goes on the container rather than the image, so taps on the padding count and
	 * it still fires after setHomeEnable(false) has hidden the image.
	 */
	public void setOnHomeClickListener(OnClickListener l)
	{
		mHomeLay.setOnClickListener(l);
	}
	
	
	/**
	 * Appends one padded, clickable container per call to the right-hand row, in call order; id is
	 * set on the image, not on the container that receives clicks, so findViewById(id) returns the
	 * image.
	 */
	public void addToolButton(int id, int resId, OnClickListener l)
	{
		float ratio =getHeightRatio( (Activity) getContext());
		LinearLayout item = new LinearLayout(getContext());
		ImageView button = new ImageView(getContext());
		button.setId(id);
		button.setImageResource(resId);
		item.setOnClickListener(l);
		item.addView(button,new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		item.setPadding((int)(15*ratio), (int)(15*ratio),(int) (15*ratio), (int)(15*ratio));
		item.setBackgroundResource(R.drawable.draw_btn_topbar);
		mToolbarLay.addView(item, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
	}
	
	/**
	 * Builds a fresh bar on each call and does not return it, so callers of this method get a bar
	 * with no icon, empty title and no tool buttons; the inflated layout fills the height below
	 * it.
	 */
	public static void setContentView(Activity ctx,int resId)
	{
		TopBar bar = new TopBar(ctx);
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(resId, null);
		LinearLayout root = new LinearLayout(ctx);
		root.setOrientation(LinearLayout.VERTICAL);
		DisplayMetrics dm = new DisplayMetrics();
		ctx.getWindowManager().getDefaultDisplay().getMetrics(dm);
		float ratio = dm.heightPixels*1f/800;
		// Repeats the scaling in getHeightRatio so this height matches the bar's own layout params.
		root.addView(bar, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(60*ratio)));
		root.addView(view,new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		ctx.setContentView(root);
	}
}
