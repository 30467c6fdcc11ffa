/*
 * Tracks one swipe gesture per touch. ACTION_DOWN records the start point and the row under it,
 * later moves decide whether the gesture is a horizontal slide, and the release springs the row
 * back and may report a removal. The gesture state lives in mSlidePosition, mItemView, mDownX,
 * mDownY and mIsSlide, and is reset on up or cancel. Touches that start outside any row go
 * straight to the list.
 */
package com.app.slidecutlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * 可以左右滑动删除条目的ListView。
 * The touched row follows a horizontal swipe and springs back when let go; past a third of the
 * width, RemoveListener.removeItem is called. Taps, long presses and vertical scrolls stay with
 * the list.
 */
public class SlideCutListView extends ListView {
	public enum RemoveDirection {
		LEFT, RIGHT
	}

	public interface RemoveListener {
		public void removeItem(RemoveDirection direction, int position);
	}

	private RemoveListener mRemoveListener;
	private int mTouchSlop;
	private int mSlidePosition = INVALID_POSITION;
	private View mItemView;
	private float mDownX;
	private float mDownY;
	private boolean mIsSlide = false;

	public SlideCutListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setRemoveListener(RemoveListener removeListener) {
		mRemoveListener = removeListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mIsSlide = false;
			// getChildAt needs an index relative to the first visible row, e.g. position 7 with
			// first visible position 5 gives child 2; the unadjusted position is what removeItem
			// receives.
			mSlidePosition = pointToPosition((int) mDownX, (int) mDownY);
			mItemView = mSlidePosition == INVALID_POSITION ? null
					: getChildAt(mSlidePosition - getFirstVisiblePosition());
		}
		if (mItemView == null) {
			return super.onTouchEvent(ev);
		}
		float dx = ev.getX() - mDownX;
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			// 只有明显的横向滑动才接管，之后取消列表自身的点击和长按
			if (!mIsSlide && Math.abs(dx) > mTouchSlop
					&& Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
				mIsSlide = true;
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (mIsSlide) {
				mItemView.setTranslationX(dx);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean slid = mIsSlide;
			if (slid) {
				mItemView.animate().translationX(0).setDuration(200);
				// Removal needs a real ACTION_UP beyond a third of the width: on a 900-pixel list,
				// dx of -301 reports LEFT, while a cancel only springs back.
				if (action == MotionEvent.ACTION_UP && Math.abs(dx) > getWidth() / 3
						&& mRemoveListener != null) {
					mRemoveListener.removeItem(dx > 0 ? RemoveDirection.RIGHT
							: RemoveDirection.LEFT, mSlidePosition);
				}
			}
			// Clearing mItemView makes the rest of a finished gesture fall through to the list
			// until the next ACTION_DOWN.
			mItemView = null;
			mIsSlide = false;
			if (slid) {
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
