/*
 * Stand-in for the native player library's AbsMediaPlayer: the base of its players (here
 * JvMediaPlayer) and the listeners that VideoView tells.
 */
package com.player;

public abstract class AbsMediaPlayer {
	public interface OnPreparedListener {
		void onPrepared(AbsMediaPlayer mp);
	}

	public interface OnCompletionListener {
		void onCompletion(AbsMediaPlayer mp);
	}
}
