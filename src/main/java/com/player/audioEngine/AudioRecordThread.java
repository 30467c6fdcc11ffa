/*
 * Captures 8 kHz mono 16-bit microphone audio on its own thread, doubles it with clipping, A-law
 * encodes each frame and passes a 164-byte packet to the native send call for the index
 * JvMediaPlayer reports. Frames are captured while mRecordState is true (set by on, cleared by
 * off); otherwise the loop sleeps 100 ms per pass. Stop clears both flags, stops the recorder,
 * interrupts and spins until the thread leaves RUNNABLE, and run releases the recorder on exit.
 * The loop also ends once more than 20 consecutive sends return a negative result.
 */
package com.player.audioEngine;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.player.JvMediaPlayer;

import java.util.Random;

public class AudioRecordThread extends Thread {
	public boolean mRecordRunning = false;
	public boolean mRecordState = false;
	JvMediaPlayer mMediaPlayer;
	FiFo<byte[]> sendQueue = new FiFo<byte[]>();
	AudioRecord mRecord = null;
	Thread sendThread;
	int err_count = 0; 
	private Random random;

	@Override
	public void run() {
		int  frameS, rate, sampleRate = 8000;
		mRecordRunning = true;
		int bufferSize;
		random = new Random();
		long delay_time;
		int num, send_size, load;
		frameS = 80*2;	 
		bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		
		// Maps the minimum buffer size to the recorder buffer: 640, or anything below 4096
		// (including negative error codes), becomes 6144 bytes, 4096 becomes 8192, and larger
		// values stay.
		if(bufferSize == 640){
			bufferSize = 6144;					
			if(frameS == 960) frameS = 320;
			if(frameS == 1024) frameS = 160;		
		}else if(bufferSize < 4096){
			if(bufferSize <= 2048 && frameS == 1024) frameS /= 2;						
			bufferSize = 6144;
		}else if(bufferSize == 4096){
			bufferSize *= 2;
			if(frameS == 960) frameS = 320;
		}else{
			if(frameS == 960) frameS = 320;
			if(frameS == 1024) frameS *= 2;		
		}
		// With 160-sample frames: rate = 50, delay_time = 20 ms, then rate = 75, so the ring
		// buffer lin holds 160*76 = 12160 samples.
		rate = sampleRate / frameS;
		delay_time = 1000 / rate;
		rate *= 1.5;
		
		int ring = 0;
		int delay = 0;		
		long last_tx_time = 0;
		long next_tx_delay; 
		
		// The packet takes 160 bytes starting at offset 12 of this buffer.
		byte send_buff[] = new byte[frameS+12];
		short lin[] = new short[frameS * (1+rate)];
		byte [] sendbuf = new byte[164];

		mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		mRecord.startRecording();
		
		alaw pcma = new alaw();		
		pcma.init();
		long tn;
		int sync_adj = 2;
		try {
			while (mRecordRunning && isInterrupted() != true) {				
				if(!mRecordState){
					Thread.sleep(100); continue;
				}
				
				// Paces reads to one per delay_time: if 5 ms passed since the last pass it sleeps
				// 15 ms; subtracting sync_adj (2 ms) makes the next interval start slightly early.
				if(frameS < 480){
					tn = System.currentTimeMillis();
					next_tx_delay = (long) (delay_time - (tn - last_tx_time));
					last_tx_time = tn;

					if (next_tx_delay > 0) {
						try {
							sleep(next_tx_delay);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						last_tx_time += next_tx_delay - sync_adj;
					}
				}
				
				// delay stays 0 in this method, so load is ring modulo 12160; ring grows by 160
				// per frame and wraps after 76 frames.
				load = (delay * rate * frameS + ring) % (frameS * (1 + rate));
				num = mRecord.read(lin, load, frameS);				
				
				// A negative read is an error code; the frame is skipped without advancing ring.
				if (num < 0) continue;
				calc10(lin, load, num);
				// encode
				load = ring % (frameS * (1 + rate));
				send_size = pcma.encode(lin, load, send_buff, num);			
				ring += frameS;
				if (send_size > 0) {

					if(err_count > 20){
						Log.d("LeLink", "语音发送线程退出！");
						break;
					}
					
					// 包头: 0, 1, 'P', 0, 后接160字节音频数据
					sendbuf[0] = 0;
					sendbuf[1] = 1;
					sendbuf[2] = 'P';
					sendbuf[3] = 0;
					System.arraycopy(send_buff, 12, sendbuf, 4, 160);
					int lastindex = JvMediaPlayer.nativeGetLastIndex();

					int val = JvMediaPlayer.nativeSendPcm(lastindex,
							sendbuf, sendbuf.length);
					
					if (val < 0){
						err_count++;
					}
					else{
						err_count = 0 ;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mRecord.release();
	}

	void calc1(short lin[], int off, int len) {
		int j;
		for (int i = 0; i < len; i++) {

			j = lin[i + off];

			lin[i + off] = (short) (j >> 2);

		}
	}

	void calc2(short lin[], int off, int len) {
		int j;
		for (int i = 0; i < len; i++) {

			j = lin[i + off];

			lin[i + off] = (short) (j >> 1);

		}
	}
	
	/**
	 * Doubles each sample, clamping beyond ±16350 to ±32700 so the short never overflows: 1000
	 * becomes 2000, 20000 becomes 32700.
	 */
	void calc10(short lin[], int off, int len) {
		int j;
		for (int i = 0; i < len; i++) {
			
			j = lin[i + off];
			if(j > 16350)
				lin[i+off] = 32700;
			else if(j < -16350)
				lin[i+off] = -32700;
			else
				lin[i + off] = (short) (j << 1);
		}
		
	}		
	

	/**
	 * Writes random values in [-j, j) in groups of four identical samples; level 0 gives j = 1, so
	 * values are -1 or 0. len must be a multiple of 4 and random must have been created by run.
	 */
	void noise(short lin[], int off, int len, double level)
	{
		int j = (int) (2 * level);
		if (j == 0) j = 1;
		short r;	
		int i;
		for (i=0; i<len; i+=4) 
		{
			r = (short)(random.nextInt(j*2)-j);
			lin[i+off] = r; 
			lin[i+off+1] = r; 
			lin[i+off+2] = r; 
			lin[i+off+3] = r; 
		}
	}	
	
	public boolean on() { 
		mRecordState = true;
		return true;
	}

	public boolean off() { 
		mRecordState = false;
		return true;
	}

	public boolean Stop() {
		off(); 
		mRecordRunning = false;
		// run must already have created mRecord before this is called.
		mRecord.stop();
		interrupt(); 
		while(this.getState() == Thread.State.RUNNABLE); 
		return true;
	}
}
