/*
 * Stand-in for the SlidingMenu library's SlidingMenu (not served by any registry): a FrameLayout
 * holding a behind view (the menu, hidden at first) and above it the content. toggle() shows the
 * menu by moving the content right, leaving the behind offset of it in view, with the shadow at
 * its left edge; it does not follow touches.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private boolean mShowing;
	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_FULLSCREEN;
	private int mShadowWidth;
	private int mBehindOffset;
	private float mFadeDegree;
	private Drawable mShadowDrawable;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.GONE);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Puts view into the above (content) container, in place of what was there. */
	public void setContent(View view) {
		setChild(mAbove, view);
	}

	/** Puts view into the behind (menu) container, in place of what was there. */
	public void setMenu(View view) {
		setChild(mBehind, view);
	}

	private static void setChild(FrameLayout container, View view) {
		container.removeAllViews();
		container.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void toggle() {
		mShowing = !mShowing;
		mBehind.setVisibility(mShowing ? View.VISIBLE : View.GONE);
		placeAbove();
	}

	private void placeAbove() {
		mAbove.setTranslationX(mShowing ? Math.max(0, getWidth() - mBehindOffset) : 0);
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		placeAbove();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mShowing && mShadowDrawable != null) {
			int edge = (int) mAbove.getTranslationX();
			mShadowDrawable.setBounds(edge - mShadowWidth, 0, edge, getHeight());
			mShadowDrawable.draw(canvas);
		}
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	/** The width of the content left in view while the menu shows; the menu fills the rest. */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		LayoutParams params = (LayoutParams) mBehind.getLayoutParams();
		params.rightMargin = mBehindOffset;
		mBehind.setLayoutParams(params);
		placeAbove();
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}
}
