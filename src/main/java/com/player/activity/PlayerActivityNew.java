/*
 * Plays one video in a full-screen landscape activity. onCreate takes the URL from an ACTION_VIEW
 * intent's data, or from the "playlist" extra at index "selected", and hands it to the VideoView.
 * A cancelable progress dialog stays up until the prepared callback dismisses it and starts
 * playback. onStop pauses and stores the position, and onResume seeks back to it and restarts, so
 * the lifecycle order decides where playback resumes.
 */
package com.player.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.Toast;

import com.welvavo.R;
import com.player.AbsMediaPlayer;
import com.player.VideoView;

import java.util.ArrayList;
import java.util.List;

public class PlayerActivityNew extends Activity{

	private VideoView mVideoView;
	private Dialog dialog;

	private String path = "";
	private String textUrl = "";
	/**
	 * Position of this instance's video: onStop stores it and onResume seeks to it.
	 */
	private int savedPosition = 0;
	private Handler mHandler = new Handler();
	
	/**
	 * Screen size in pixels, read from the default display's metrics in onCreate.
	 */
	private int width, height;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// 隐藏窗口标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 横屏模式
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		Intent intent = getIntent();

		List<String> playList;
		int selected = 0;
		
		String action = intent.getAction();

		// 从外部Intent启动
		if (action != null && action.equals(Intent.ACTION_VIEW)) {
			String dataString = intent.getDataString();
			playList = new ArrayList<String>();
			playList.add(dataString);

		} else { // 从内部Intent启动

			// Without a "selected" extra the index is 0; if the "playlist" extra is absent the
			// list is null and the get below throws a NullPointerException.
			selected = intent.getIntExtra("selected", 0);
			playList = intent.getStringArrayListExtra("playlist");

		}
		String path = playList.get(selected);

		// 获取屏幕尺寸
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;

		setContentView(R.layout.player_videoview);

		// Shown until the video is prepared; Back cancels it.
		dialog = ProgressDialog.show(PlayerActivityNew.this, "视频加载中...", "请您稍候", true, true);

		// 获取VideoView的实例
		mVideoView = (VideoView) findViewById(R.id.videoview);
		// 设置播放的url
		mVideoView.setVideoPath(path);
		mVideoView.setVisibility(View.VISIBLE);

		// 设置mediaController
		MediaController mc = new MediaController(PlayerActivityNew.this);
		mVideoView.setMediaController(mc);
		mVideoView.requestFocus();

		// OnPreparedListener用于来确认准备就绪，即准备播放了，我们就在准备就绪的回调中将进度条关闭
		mVideoView
				.setOnPreparedListener(new AbsMediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(AbsMediaPlayer mp) {
						// Alpha 0 makes the view's background fully transparent once the video is
						// ready.
						mVideoView.setBackgroundColor(Color.argb(0, 0, 255, 0));
						dialog.dismiss();
						mVideoView.start();
					}
				});

		// OnCompletionListener在当前视频播放完毕后触发
		mVideoView
				.setOnCompletionListener(new AbsMediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(AbsMediaPlayer mp) {
						Toast.makeText(PlayerActivityNew.this,
								"video play finished!", Toast.LENGTH_LONG)
								.show();
					}
				});

		mc.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true marks every touch on the controller as consumed, so its own touch
				// handling does not run.
				return true;
			}
		});
	}

	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so a first launch seeks as well: to 0.
		mVideoView.seekTo(savedPosition);
		mVideoView.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pausing first makes the stored position match the frame where playback stopped.
		mVideoView.pause();
		savedPosition = mVideoView.getCurrentPosition();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean onKey = false;
		// Only the first Back press finishes the activity; other keys and auto-repeats return
		// false, so they are reported as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			PlayerActivityNew.this.finish();
			onKey = true;

		}
		return onKey;

	}

}
