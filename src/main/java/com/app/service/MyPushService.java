package com.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.baidu.android.pushservice.PushManager;

public class MyPushService extends Service  {
	private volatile boolean running ;
	private Thread mThread;
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	@Override
	public void onCreate() {
		System.out.println("服务开启了！！！！！");
		// Every 5 minutes (300,000 ms) this thread resumes push work if it is disabled, until
		// onDestroy clears running and interrupts its sleep.
		running = true;
		mThread = new Thread(){
			public void run(){
				  while(running){
						boolean isEnabled = PushManager.isPushEnabled(getApplicationContext());
				      if(!isEnabled){
				    	  PushManager.resumeWork(getApplicationContext());
				      }
					  try {
						Thread.sleep(5*60*1000);
					} catch (Exception e) {
						e.printStackTrace();
					} 
				  }		
			 
			}
		

		};
		mThread.start();
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		running = false;
		mThread.interrupt();
		super.onDestroy();
	}

}
