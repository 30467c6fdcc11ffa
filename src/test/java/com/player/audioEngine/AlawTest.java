/*
 * Encodes 160 samples of a sine wave with alaw, decodes the encoded bytes with G711.alaw2linear,
 * and checks every sample against a tolerance that grows with its magnitude.
 */
package com.player.audioEngine;

import static org.junit.Assert.*;

import org.junit.Test;

public class AlawTest {

	@Test
	public void encodeThenDecodeKeepsTheSignal() {
		short[] lin = new short[160];
		for (int i = 0; i < lin.length; i++) {
			// The peak of 12000 stays well within the short range.
			lin[i] = (short) (Math.sin(i / 8.0) * 12000);
		}
		alaw pcma = new alaw();
		pcma.init();
		// encode fills 172 bytes. The 160 encoded bytes start at offset 12, so the 12 bytes before
		// them are skipped when the packet is copied out.
		byte[] out = new byte[172];
		assertEquals(160, pcma.encode(lin, 0, out, 160));
		pcma.close();
		byte[] packet = new byte[160];
		System.arraycopy(out, 12, packet, 0, 160);
		short[] back = new short[160];
		G711.alaw2linear(packet, back, 160, 1);
		for (int i = 0; i < lin.length; i++) {
			// A-law keeps about 1/16 of the magnitude as its step
			assertEquals(lin[i], back[i], Math.abs(lin[i]) / 16 + 16);
		}
	}
}
