/*
 * Stand-in for the native player library's VideoView: a View that opens a stream of
 * JvMediaPlayer (lls:// live, llsrec:// recorded), tells OnPrepared on the main looper, keeps the
 * play position and tells OnCompletion at a recording's end. It decodes nothing: it draws a black
 * placeholder naming the stream.
 */
package com.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;

/**
 * Play time comes from the uptime clock, not from decoding: the position is the base position plus
 * the time since start, capped at a recording's length, and start schedules the completion for the
 * time left, which pause, seek and closing the stream cancel. setMediaController ignores its
 * argument, and a newer setVideoPath drops an older stream's pending prepared callback.
 */
public class VideoView extends View {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private JvMediaPlayer mPlayer;
	private boolean mPrepared, mStarted;
	private long mBasePosition, mStartedAt;
	private AbsMediaPlayer.OnPreparedListener mOnPreparedListener;
	private AbsMediaPlayer.OnCompletionListener mOnCompletionListener;

	private final Runnable mCompletion = new Runnable() {
		@Override
		public void run() {
			mBasePosition = mPlayer.duration;
			mStarted = false;
			if (mOnCompletionListener != null)
				mOnCompletionListener.onCompletion(mPlayer);
		}
	};

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVideoPath(String path) {
		closeStream();
		final JvMediaPlayer player = JvMediaPlayer.open(path);
		mPlayer = player;
		if (player != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mPlayer != player)
						return;
					mPrepared = true;
					if (mOnPreparedListener != null)
						mOnPreparedListener.onPrepared(player);
				}
			});
		}
		invalidate();
	}

	public void setMediaController(MediaController controller) {
	}

	/** A listener set after the stream is prepared is told at once. */
	public void setOnPreparedListener(AbsMediaPlayer.OnPreparedListener listener) {
		mOnPreparedListener = listener;
		if (mPrepared && listener != null)
			listener.onPrepared(mPlayer);
	}

	public void setOnCompletionListener(AbsMediaPlayer.OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	public void start() {
		if (mPlayer == null || mStarted)
			return;
		mStarted = true;
		mStartedAt = SystemClock.uptimeMillis();
		if (mPlayer.duration > 0)
			mHandler.postDelayed(mCompletion, mPlayer.duration - mBasePosition);
	}

	public void pause() {
		mBasePosition = getCurrentPosition();
		mStarted = false;
		mHandler.removeCallbacks(mCompletion);
	}

	public void seekTo(int msec) {
		boolean started = mStarted;
		pause();
		mBasePosition = Math.max(0, msec);
		if (mPlayer != null && mPlayer.duration > 0)
			mBasePosition = Math.min(mBasePosition, mPlayer.duration);
		if (started)
			start();
	}

	public int getCurrentPosition() {
		long position = mBasePosition + (mStarted ? SystemClock.uptimeMillis() - mStartedAt : 0);
		if (mPlayer != null && mPlayer.duration > 0)
			position = Math.min(position, mPlayer.duration);
		return (int) position;
	}

	private void closeStream() {
		mHandler.removeCallbacks(mCompletion);
		if (mPlayer != null)
			JvMediaPlayer.close(mPlayer);
		mPlayer = null;
		mPrepared = false;
		mStarted = false;
		mBasePosition = 0;
	}

	@Override
	protected void onDetachedFromWindow() {
		closeStream();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(24 * getResources().getDisplayMetrics().density);
		mPaint.setTextAlign(Paint.Align.CENTER);
		String text = mPlayer == null ? "无视频" : (mPlayer.live ? "实时 " : "录像 ") + mPlayer.id;
		canvas.drawText(text, getWidth() / 2f, getHeight() / 2f, mPaint);
	}
}
