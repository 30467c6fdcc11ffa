package com.player.audioEngine;

/**
 * G.711 A-law encoder (ITU-T G.711). init builds a table over the 13-bit linear range; encode
 * writes one A-law byte per sample after a 12-byte packet header.
 */
public class alaw {
	/** 数据前留出的包头长度 */
	private static final int HEADER = 12;
	/** 各段的上限（13位线性值） */
	private static final int[] SEG_END = { 0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF };
	private byte[] table;

	public void init() {
		table = new byte[8192];
		for (int i = -4096; i < 4096; i++) {
			table[i & 0x1FFF] = linear2alaw(i);
		}
	}

	/**
	 * Encodes frames samples from lin[offset] into out[12] on and returns how many bytes it wrote.
	 */
	public int encode(short[] lin, int offset, byte[] out, int frames) {
		for (int i = 0; i < frames; i++) {
			out[HEADER + i] = table[(lin[offset + i] >> 3) & 0x1FFF];
		}
		return frames;
	}

	public void close() {
		table = null;
	}

	/**
	 * One 13-bit linear sample to A-law: sign, 3-bit segment and 4-bit step, even bits inverted.
	 */
	private static byte linear2alaw(int pcm) {
		int mask;
		if (pcm >= 0) {
			mask = 0xD5;
		} else {
			mask = 0x55;
			pcm = -pcm - 1;
		}
		int seg = 0;
		while (seg < 8 && pcm > SEG_END[seg]) {
			seg++;
		}
		if (seg >= 8) {
			return (byte) (0x7F ^ mask);
		}
		int aval = seg << 4;
		if (seg < 2) {
			aval |= (pcm >> 1) & 0x0F;
		} else {
			aval |= (pcm >> seg) & 0x0F;
		}
		return (byte) (aval ^ mask);
	}
}
