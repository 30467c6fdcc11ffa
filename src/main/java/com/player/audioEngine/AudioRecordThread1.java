/*
 * Microphone capture thread with the same pacing, ring buffer and 164-byte A-law packet as
 * AudioRecordThread, plus mute and restart control. run recreates the AudioRecord whenever the
 * static changed flag is set, stops recording and polls once a second while muted, scales samples
 * by the gain from getMicGain, and sends each frame to the native index. The static state is 1
 * while starting, 2 after a frame is sent and 0 after exit. halt or Stop end the loop, after which
 * run releases the recorder and closes the encoder.
 */
package com.player.audioEngine;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import com.player.JvMediaPlayer;

import java.util.Random;

public class AudioRecordThread1 extends Thread {
	/**
	 * run recomputes frame_rate from frame_size, so interval has no effect. frameSize is the frame
	 * size in samples.
	 */
	public AudioRecordThread1(long interval, int frameSize) {
		init(interval, frameSize);
	}

	public static boolean DEBUG = true;
	public static int state = 0;
	public static boolean changed = false;
	int frame_rate ;
	Random random;

	/**
	 * Shifts the ring write slot by delay*frame_rate frames; with 320-sample frames, delay 1 moves
	 * it 37*320 = 11840 samples, modulo 12160.
	 */
	public static int delay = 0;
	int samp_rate = 8000;
	int frame_size;
	boolean do_sync = true;
	int sync_adj = 0;
	boolean running = false;
	boolean muted = false;
	int sampleScale;
	double smoothedLevel ;
	double smin = 200;
	int nearend;
	
	private void init(long interval, int frameSize) {
		frame_rate = (int) interval;
		frame_size = frameSize;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean mute() {
		muted = !muted;
		return muted;
	}

	public void halt() {
		running = false;
	}

	// 跟踪平滑电平, 并缓慢调整最小电平
	void calc(short lin[], int off, int len) {
		// Samples every fifth value with a 0.97/0.03 exponential average; l keeps its lowest
		// value, and nearend is reset to sampleScale*600 whenever the average exceeds smin,
		// otherwise counts down to 0.
		int i, j;
		double l = 30000;
		for (i = 0; i < len; i += 5) {
			j = lin[i + off];
			smoothedLevel *= 0.97;
			smoothedLevel += 0.03 * Math.abs(j);
			if (smoothedLevel < l) l = smoothedLevel;
			if (smoothedLevel > smin) nearend = sampleScale * 3000 / 5;
			else if (nearend > 0)nearend--;
		}
		// For len 320, c = 320/100000 = 0.0032, so smin moves 0.32% toward l, and only when l is
		// outside smin/2..2*smin.
		double c = (double)len / (1000*100*sampleScale);
		if (l > smin * 2 || l < smin / 2)
		{
			smin = l * c + smin * (1 - c);
		}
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

	void calc10(short lin[], int off, int len) {
		int j;
		for (int i = 0; i < len; i++) {

			j = lin[i + off];
			if (j > 16350)
				lin[i + off] = 32700;
			else if (j < -16350)
				lin[i + off] = -32700;
			else
				lin[i + off] = (short) (j << 1);
		}

	}

	void noise(short lin[], int off, int len, double level) {
		int j = (int) (2 * level);
		if (j == 0) j = 1;
		short r;
		int i;
		for (i = 0; i < len; i += 4) {
			r = (short) (random.nextInt(j * 2) - j);
			lin[i + off] = r;
			lin[i + off + 1] = r;
			lin[i + off + 2] = r;
			lin[i + off + 3] = r;
		}
	}		
	
	public void run() {
		
		int micgain = 0;
		long last_tx_time = 0;
		running = true;
		state = 1;
		int  samplesRead;
		
		long delay_time;
		int load;
		long next_tx_delay; 
		alaw pcma = new alaw();		
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		sampleScale  = samp_rate / 8000;
		int bufferSize = AudioRecord.getMinBufferSize(samp_rate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		
		// Same mapping as AudioRecordThread except that 4096 is kept as is.
		if(bufferSize == 640){
			if(frame_size == 960) frame_size = 320;
			if(frame_size == 1024) frame_size = 160;		
			bufferSize = 6144;	
		}else if(bufferSize < 4096){
			if(bufferSize <= 2048 && frame_size == 1024) frame_size /= 2;	
			bufferSize = 6144;					
		}else if(bufferSize == 4096){
			bufferSize *= 1;
			if(frame_size == 960) frame_size = 320;
		}else{

			if(frame_size == 960) frame_size = 320;
			if(frame_size == 1024) frame_size *= 2;		
		}
		// For a frame size of 320: frame_rate = 25 and delay_time = 40 ms. 25 * 1.5 truncates to 37,
		// giving a ring of 320*38 = 12160 samples.
		frame_rate = samp_rate / frame_size;
		delay_time = 1000 / frame_rate;
		frame_rate *= 1.5; 
		byte send_buff[] = new byte[frame_size+12];
		AudioRecord record = null;
		short lin[] = new short[frame_size*(1+frame_rate)];
		int ring = 0;
		random = new Random();
		pcma.init();
		while (running) {
			
			// Clearing changed before the new recorder is built lets another thread request a
			// further restart. getMicGain gives 0.2, so micgain is 2 and frames are halved by
			// calc2.
			if (changed || record == null) {
				if (record != null) {
					record.stop();
					record.release();
				}
				changed = false;
				record = new AudioRecord(MediaRecorder.AudioSource.MIC,
						samp_rate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				record.startRecording();
				micgain = (int) (getMicGain() * 10);
			}
			// Recording restarts after the wait even when halt ended it; the loop then exits and
			// the recorder is stopped and released.
			if (muted) {
				record.stop();
				while (running && muted) {
					try {
						sleep(1000);
					} catch (InterruptedException e) {
					}
				}
				record.startRecording();
			}
			
			// Same pacing as AudioRecordThread, but sync_adj is 0, so no early start.
			if(frame_size < 480){
				long t = System.currentTimeMillis();
				next_tx_delay = (long) (delay_time - (t - last_tx_time));
				last_tx_time = t;

				if (next_tx_delay > 0) {
					try {
						sleep(next_tx_delay);
					} catch (InterruptedException e) {
					}
					last_tx_time += next_tx_delay - sync_adj;
				}
			}
			
			load = (delay * frame_rate * frame_size + ring)%(frame_size*(1+frame_rate));
			samplesRead = record.read(lin, load, frame_size);

			// A read of 0 or an error code sends nothing and leaves ring where it is.
			if(samplesRead > 0){
		
				// 调整增益
				switch (micgain) {
				case 1:	calc1(lin, load, samplesRead);	break;
				case 2:	calc2(lin, load, samplesRead);	break;
				case 10:calc10(lin, load, samplesRead);	break;
				}				
	
				pcma.encode(lin, load, send_buff, samplesRead);
				// 包头: 0, 1, 'P', 0, 后接160字节音频数据
				byte [] sendbuf = new byte[164];
				sendbuf[0] = 0;
				sendbuf[1] = 1;
				sendbuf[2] = 'P';
				sendbuf[3] = 0;
				System.arraycopy(send_buff, 12, sendbuf, 4, 160);
				
				int lastIndex = JvMediaPlayer.nativeGetLastIndex();
				JvMediaPlayer.nativeSendPcm(lastIndex, sendbuf, sendbuf.length);
				ring += frame_size;
				
				
				state = 2;
				
			}
		}

		// record is still null if halt ran before the first pass created it.
		if (record != null){
			record.stop();
			record.release();
		}
		
		state = 0;

		pcma.close();

	}
	double getMicGain() {
		return 0.2 ;
	}	
	/**
	 * Unlike halt, also interrupts so a pacing or mute sleep ends early; the swallowed
	 * InterruptedException lets the loop see running as false.
	 */
	public boolean Stop() {
		running = false;
		interrupt(); 
		while(this.getState() == Thread.State.RUNNABLE); 
		return true;
	}	
}
