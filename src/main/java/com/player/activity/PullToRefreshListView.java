package com.player.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新列表。
 * One header row, hidden at rest, sits above the items. Pulled down from the top of the list past
 * the header's height and let go, it shows that it refreshes and calls onRefresh, until
 * onRefreshComplete hides it again. The pull moves the header by half the finger's distance.
 */
public class PullToRefreshListView extends ListView {
	public interface OnRefreshListener {
		public void onRefresh();
	}

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	private OnRefreshListener mOnRefreshListener;
	private TextView mHeaderView;
	private int mHeaderHeight;
	private int mHeaderPadding;
	private int mState = DONE;
	/** Where the pull started, or -1 while no pull is followed. */
	private float mStartY = -1;
	private boolean mPulling = false;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeaderPadding = (int) (15 * context.getResources().getDisplayMetrics().density);
		mHeaderView = new TextView(context);
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mHeaderView.setGravity(Gravity.CENTER);
		mHeaderView.setTextSize(16);
		mHeaderView.setPadding(0, mHeaderPadding, 0, mHeaderPadding);
		mHeaderView.setText("下拉刷新");
		mHeaderView.measure(0, 0);
		mHeaderHeight = mHeaderView.getMeasuredHeight();
		// 表头不可点击，列表项的位置从1开始
		addHeaderView(mHeaderView, null, false);
		setState(DONE);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	public void onRefreshComplete() {
		setState(DONE);
	}

	/**
	 * Sets the header's text and how much of it shows: hidden when done, whole while refreshing.
	 */
	private void setState(int state) {
		mState = state;
		switch (state) {
		case DONE:
			mHeaderView.setText("下拉刷新");
			showHeader(0);
			break;
		case PULL_TO_REFRESH:
			mHeaderView.setText("下拉刷新");
			break;
		case RELEASE_TO_REFRESH:
			mHeaderView.setText("松开刷新");
			break;
		case REFRESHING:
			mHeaderView.setText("正在刷新…");
			showHeader(mHeaderHeight);
			break;
		}
	}

	/** Shows the given height of the header by moving its top padding. */
	private void showHeader(int height) {
		mHeaderView.setPadding(0, height - mHeaderHeight + mHeaderPadding, 0, mHeaderPadding);
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = isAtTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mState == REFRESHING) {
				break;
			}
			if (mStartY < 0 && isAtTop()) {
				mStartY = ev.getY();
			}
			int distance = mStartY < 0 ? 0 : (int) (ev.getY() - mStartY) / 2;
			if (!mPulling && distance > 0 && isAtTop()) {
				// 开始下拉：取消列表自身的点击和滚动
				mPulling = true;
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (mPulling) {
				distance = Math.max(distance, 0);
				setState(distance >= mHeaderHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
				showHeader(distance);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mStartY = -1;
			if (mPulling) {
				mPulling = false;
				if (mState == RELEASE_TO_REFRESH && ev.getActionMasked() == MotionEvent.ACTION_UP) {
					setState(REFRESHING);
					if (mOnRefreshListener != null) {
						mOnRefreshListener.onRefresh();
					}
				} else {
					setState(DONE);
				}
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
