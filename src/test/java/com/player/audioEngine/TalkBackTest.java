/*
 * Checks that the two talk-back senders work with an open live stream. AudioRecordThread is
 * expected to keep running while the player is alive, then end and release its AudioRecord once
 * the player is destroyed. AudioRecordThread1 reports progress through its static state field,
 * which is expected to reach 2 once a frame is sent and 0 after halt.
 */
package com.player.audioEngine;

import static org.junit.Assert.*;

import android.content.Intent;
import android.media.AudioRecord;

import com.app.Client;
import com.app.TestSupport;
import com.app.User;
import com.player.activity.PlayerActivityNew;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TalkBackTest {

	/**
	 * Logs in as guest, where 0 means success, then opens PlayerActivityNew through setup on a
	 * one-entry live playlist with entry 0 selected.
	 */
	private ActivityController<PlayerActivityNew> playLive() {
		User user = new User();
		user.name = "guest";
		user.password = "guest";
		assertEquals(0, new Client(user).login());
		ArrayList<String> playlist = new ArrayList<String>();
		playlist.add("lls://1@cam.example:2000/.h264");
		Intent intent = new Intent().putExtra("selected", 0).putStringArrayListExtra("playlist", playlist);
		return Robolectric.buildActivity(PlayerActivityNew.class, intent).setup();
	}

	@Test
	public void sendsWhileTheStreamIsOpenAndGivesUpWhenItCloses() throws Exception {
		ActivityController<PlayerActivityNew> player = playLive();
		final AudioRecordThread talk = new AudioRecordThread();
		talk.start();
		talk.on();
		// After a second with the stream open, the sender must still be running.
		Thread.sleep(1000);
		assertTrue(talk.isAlive());
		// Pause, stop and destroy follow the lifecycle order that closes the player and its
		// stream.
		player.pause().stop().destroy();
		TestSupport.waitUntil("sender gives up", new Callable<Boolean>() {
			public Boolean call() {
				return !talk.isAlive();
			}
		});
		// the microphone is given back
		assertEquals(AudioRecord.STATE_UNINITIALIZED, talk.mRecord.getState());
	}

	@Test
	public void secondSenderRunsUntilStopped() throws Exception {
		playLive();
		final AudioRecordThread1 talk = new AudioRecordThread1(25, 160);
		talk.start();
		TestSupport.waitUntil("a frame sent", new Callable<Boolean>() {
			public Boolean call() {
				// state is static, so the test thread polls it through the class rather than
				// through the talk instance.
				return AudioRecordThread1.state == 2;
			}
		});
		talk.halt();
		TestSupport.waitUntil("sender stopped", new Callable<Boolean>() {
			public Boolean call() {
				return AudioRecordThread1.state == 0;
			}
		});
	}
}
