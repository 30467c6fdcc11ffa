/*
 * Draws a two-state switch from two bitmaps: the background at the origin, and the slide image at
 * the left edge when off or flush right when on. The state changes by a click, which also notifies
 * the listener, or by setToggleButtonCurrentState, which does not. Until setImageResIDs has been
 * called, it measures like a plain View and draws nothing.
 */
package com.app.togglebutton.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.app.togglebutton.interf.OnToggleStateChangedListener;

/**
 * 自定义开关：背景图上画一个滑块，关时在左，开时在右。
 * A tap flips the state and tells the listener. It sizes itself to the background bitmap.
 */
public class ToggleButton extends View {
	private Bitmap mBackgroundBitmap;
	private Bitmap mSlideBitmap;
	private boolean mCurrentState = false;
	private OnToggleStateChangedListener mListener;

	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Another setOnClickListener call on this view would replace this handler, so taps would
		// stop toggling.
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentState = !mCurrentState;
				invalidate();
				if (mListener != null) {
					mListener.onToggleStateChanged(mCurrentState);
				}
			}
		});
	}

	/**
	 * 设置背景和滑块的图片
	 */
	public void setImageResIDs(int backgroundResID, int slideResID) {
		mBackgroundBitmap = BitmapFactory.decodeResource(getResources(), backgroundResID);
		mSlideBitmap = BitmapFactory.decodeResource(getResources(), slideResID);
		requestLayout();
		invalidate();
	}

	public void setOnToggleStateChangedListener(OnToggleStateChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Sets the state without telling the listener.
	 */
	public void setToggleButtonCurrentState(boolean state) {
		mCurrentState = state;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mBackgroundBitmap != null) {
			setMeasuredDimension(mBackgroundBitmap.getWidth(), mBackgroundBitmap.getHeight());
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBackgroundBitmap != null) {
			canvas.drawBitmap(mBackgroundBitmap, 0, 0, null);
		}
		if (mSlideBitmap != null) {
			int left = 0;
			if (mCurrentState && mBackgroundBitmap != null) {
				// When on, the slide is right-aligned, e.g. a 100-pixel background and a 40-pixel
				// slide put it at x 60.
				left = mBackgroundBitmap.getWidth() - mSlideBitmap.getWidth();
			}
			canvas.drawBitmap(mSlideBitmap, left, 0, null);
		}
	}
}
