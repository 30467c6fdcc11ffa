/*
 * Downloads recorded videos one at a time to external storage and reports progress to registered
 * listeners. onStartCommand reads a table name, a record id and a token from shared preferences,
 * looks the record up, and queues a download unless that id is already queued or marked "2". The
 * threads list is the queue; a handler on the main thread starts only its head, and each finished
 * or failed task posts a message that removes the head and starts the next. The record's is_down
 * status becomes "1" while reading, "2" when done and "3" on failure.
 */
package com.app.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.app.download.dao.RecordDao;
import com.app.download.domian.Record;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DownloadService extends Service {
	public static DownloadService instance = null;
	public interface VideoDownLoadListener { 
		public void onDownLoad( String recordId,long totalLength ,long downloadedLength,String state ); 
	}
	public static VideoDownLoadListener videoDownLoadListener;
	/**
	 * Copy-on-write, so a task thread iterating it sees a snapshot while other threads add or
	 * clear listeners.
	 */
	public static List<VideoDownLoadListener> listeners = new CopyOnWriteArrayList<VideoDownLoadListener>();
	private Lock lock = new ReentrantLock();
	public static void addListener(VideoDownLoadListener listener){
		// The single field keeps only the latest listener, while the list keeps all of them; a
		// listener added twice is called twice per update.
		videoDownLoadListener = listener;
		listeners.add(listener);
	}
	public void delListener(){
		listeners.clear();

	}
	
	/**
	 * Pending downloads in order; index 0 is the one running or the next to start.
	 */
	List<DownloadTask> threads = new CopyOnWriteArrayList<DownloadTask>();
	int total;
	private int threadFinishedCount = 0;
	private int count = 0;
	RecordDao dao;
	String dbName;
	List<Record> lists;
	SharedPreferences mSettings;
	Record record = null;
	String recordId;
	String token;
	boolean flag = true;
	@Override
	public void onCreate() {
		instance = this;
		mSettings = getSharedPreferences("LeLink-Config", MODE_PRIVATE); 
		lists = new ArrayList<Record>();
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		dbName = mSettings.getString("dbName","");
		recordId = mSettings.getString("recordId", "");
		token = mSettings.getString("token", null);
		if(dbName!=""&&dbName!=null){
			dao = new RecordDao(DownloadService.this, dbName);
			record = dao.find(recordId);
		}
		if(record!=null){

			// A record already in the queue, running or waiting, is not added again: with [A, B]
			// queued, a start for B does nothing and a start for C makes it third.
			if(threads.size()>0){
				boolean exists = false;
				for (DownloadTask task : threads) {
					if(task.recordId.equals(recordId)){
						exists = true;
					}
				}
				if (!exists){
				  // "2" is what a task writes on completion, so finished records are not fetched
				  // again, while failed ones ("3") are queued again.
				  if (!record.getIsDown().equals("2")) {
					  String path = record.getPath();
						download(recordId, path,token);
				  }
				  
				}
			}else{
				 if (!record.getIsDown().equals("2")) {
					 String path = record.getPath();
					 download(recordId, path,token);
				 }
			  
			  }
			 
			}
		    return Service.START_NOT_STICKY;

		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		@Override
		public IBinder onBind(Intent intent) {
			return null;

		}
		/**
		 * Queues the task on a background thread and posts THREAD_BEGIN so the handler starts the
		 * head of the queue. On failure the record is marked "3" and THREAD_FINISHED drops the head.
		 */
		public void download(final String recordId,final String path,final String token) {

		  new Thread(){
		 		 public void run(){
						String dlPath = "https://downloads.example/API/kanjiabao/downloadVideoByMobile.json?id="+recordId+"&token="+token+"&isoutput=dl";
			 			try {			
			 				String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath(); 
			 				String folderPath = dirPath+"/kanjiabao";
			 				File file = new File(folderPath);
			 				if(!file.exists()){
			 					file.mkdir();
			 				}
			 				count++;
			 				// threadId 1 and the range from 0 to 3,145,728 (3 MiB) are fixed
			 				// values; startIndex 0 makes progress count from zero.
			 				threads.add(new DownloadTask(1, 0, 3*1024*1024, recordId,path,dlPath,myHandler));
			 				Message message = new Message();			
							message.what = DownloadTask.THREAD_BEGIN;
							myHandler.sendMessage(message);
						 } catch (Exception e) {
							e.printStackTrace();
							dao.update("3",recordId);
							Message message = new Message();
							message.what = DownloadTask.THREAD_FINISHED;
							myHandler.sendMessage(message);
						} 
			 	 }

	 	 }.start();
	}
		private class DownloadTask extends Thread {
		int threadId;
		int startIndex;
		int endIndex;
		int total;
		String path;
		String dlPath;
		String recordId;
		private boolean isStarted=false;
		private Handler mHandler;
		public DownloadTask(int threadId, int startIndex, int endIndex,String recordId,String path,String dlPath,Handler mHandler) {
			this.threadId = threadId;	
			this.startIndex = startIndex;
			this.endIndex = endIndex;
			this.path = path;
			this.dlPath = dlPath; 
			this.recordId = recordId;
			this.mHandler = mHandler;
		}
		public static final int THREAD_BEGIN = 1;
		public static final int THREAD_FINISHED = 2;

		public void run() {			
			isStarted=true;
			try {	
				// Each task waits 5 seconds before connecting; an interrupt during the wait lands
				// in the catch and marks the record failed.
				Thread.sleep(5000);
				URL url = new URL(dlPath);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(5000);
				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					// "rwd" mode makes each write reach the storage device before write returns;
					// bytes go into <recordId>.mp4 starting at offset 0.
					RandomAccessFile raf = new RandomAccessFile(
							Environment.getExternalStorageDirectory().getAbsolutePath()+"/kanjiabao/"+recordId+".mp4", "rwd");
					byte[] buffer = new byte[1024 * 1024];
					int len;
					// total starts at startIndex and grows with each read, so after reads of 1 MiB
					// and 300 KiB, listeners get 1,355,776 downloaded bytes.
					total = this.startIndex;
					dao.update("1",recordId);
					while ((len = is.read(buffer)) != -1) {

						raf.write(buffer, 0, len);
						total += len;
						  if(listeners!=null){  
						    for (VideoDownLoadListener listener : listeners) {
				
							// The total given to listeners is the response's length, -1 when
							// the server gives none.
							listener.onDownLoad(recordId,conn.getContentLength(),total,"1");
							} ;
						   }
					}					
					is.close();
					raf.close();
					// The record is marked done only after both streams close; listeners then get
					// state "2" with zero lengths.
					dao.update("2",recordId);
					if(listeners!=null){
						for (VideoDownLoadListener listener : listeners) {
							listener.onDownLoad(recordId,0,0,"2");
						} ;
					}
					// Only the head task is ever started, so removing index 0 in the handler
					// removes this task.
					Message message = new Message();
					message.what = THREAD_FINISHED;
					mHandler.sendMessage(message);
				} else {
					// Any other answer fails the task, so the queue moves on to the next one.
					throw new IOException("HTTP " + conn.getResponseCode());
				}
			} catch (Exception e) {
                  e.printStackTrace();
                  dao.update("3",recordId);
                  Message message = new Message();
                  message.what = THREAD_FINISHED;
                  mHandler.sendMessage(message);
			}   
		}
		
		/**
		 * Becomes true as soon as run begins and stays true after it ends; removeTaskById relies
		 * on it to leave the head task in place.
		 */
		public boolean isStarted(){
			return this.isStarted;
		}
	}
	
	/* 定义一个Handler，它关联主UI线程的消息队列  */
	private Handler myHandler = new Handler() {

		// THREAD_BEGIN starts the head task if it has not started yet; an empty queue clears all
		// listeners instead. THREAD_FINISHED drops the head and posts THREAD_BEGIN so the next
		// task starts.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloadTask.THREAD_BEGIN:
				// The lock keeps removeTaskById from changing the list between the size check and
				// the get.
				lock.lock();
 				if(threads.size()>0){
					// THREAD_BEGIN can arrive while the head is already running, for example when
					// two downloads are queued back to back; the NEW check avoids starting a
					// Thread twice, which would throw IllegalThreadStateException.
					if(threads.get(0).getState()==Thread.State.NEW){
						threads.get(0).start();
					}
				}else{
					listeners.clear();
				}
				lock.unlock();

				break;
			case DownloadTask.THREAD_FINISHED:
				lock.lock();     
				try {
					if(threads.size()>0){
					  threads.remove(0);
					}
				} catch (Exception e) {
				}finally{
					// Posted in finally so the next task still starts if the removal throws.
					Message message = new Message();			
					message.what = DownloadTask.THREAD_BEGIN;
					myHandler.sendMessage(message);
				}
				lock.unlock();

				break;
			}
		}

	};
	
	/**
	 * Removes the first queued task with this id that has not started; a running or unknown id
	 * leaves the queue as it is. With [A running, B waiting], removing B gives [A], while removing
	 * A changes nothing.
	 */
	public void removeTaskById(String recordId){
	lock.lock();
	DownloadTask t = null;
	for (DownloadTask task : threads) {
		if(task.recordId.equals(recordId)&&!task.isStarted()){
			t = task;
			break;
		}
	}
	if(t!=null){
		threads.remove(t);
	}
	lock.unlock();
	}
}
