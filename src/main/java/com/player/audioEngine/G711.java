package com.player.audioEngine;

/**
 * G.711 A-law decoder (ITU-T G.711).
 */
public class G711 {

	/**
	 * Decodes frames A-law bytes from alaw[0] into 16-bit samples; each sample is written scale
	 * times, scale being the sample rate over 8 kHz.
	 */
	public static void alaw2linear(byte[] alaw, short[] lin, int frames, int scale) {
		int k = 0;
		for (int i = 0; i < frames; i++) {
			short s = alaw2linear(alaw[i]);
			for (int j = 0; j < scale; j++) {
				lin[k++] = s;
			}
		}
	}

	/**
	 * One A-law byte to linear: the middle of its step, scaled to 16 bits.
	 */
	private static short alaw2linear(byte a) {
		int val = (a ^ 0x55) & 0xFF;
		int t = (val & 0x0F) << 4;
		int seg = (val & 0x70) >> 4;
		if (seg == 0) {
			t += 8;
		} else {
			t = (t + 0x108) << (seg - 1);
		}
		return (short) ((val & 0x80) != 0 ? t : -t);
	}
}
