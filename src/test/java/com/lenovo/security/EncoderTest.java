/*
 * Round-trip tests for DESEncoder, keyed by a password, and for RSAEncoder, with a freshly
 * generated pair passed as Base64 strings, in both key directions.
 */
package com.lenovo.security;

import static org.junit.Assert.*;

import java.security.KeyPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncoderTest {

	@Test
	public void desRoundTripNeedsTheSamePassword() {
		String mi = DESEncoder.encrypt("用户 guest", "com.welvavo");
		assertNotEquals("用户 guest", mi);
		assertEquals("用户 guest", DESEncoder.decrypt(mi, "com.welvavo"));
		// Decrypting with the wrong password must not give back the plaintext.
		assertNotEquals("用户 guest", DESEncoder.decrypt(mi, "another"));
	}

	@Test
	public void rsaRoundTripsBothWaysOverSeveralBlocks() throws Exception {
		KeyPair pair = RSAEncoder.generateKeyPair();
		StringBuilder sb = new StringBuilder();
		// Builds 270 ASCII characters: 60 for block0 to block9 and 210 for block10 to block39.
		// That is long enough for the round trips to span several blocks.
		for (int i = 0; i < 40; i++) {
			sb.append("block").append(i);
		}
		String text = sb.toString();
		// The keys go to the encoders as Base64 of their standard encodings, X.509 for the public
		// key and PKCS#8 for the private key.
		String pub = android.util.Base64.encodeToString(pair.getPublic().getEncoded(), android.util.Base64.DEFAULT);
		String pri = android.util.Base64.encodeToString(pair.getPrivate().getEncoded(), android.util.Base64.DEFAULT);
		assertEquals(text, RSAEncoder.deCryptPrivateKey(RSAEncoder.enCryptPublicKey(text, pub), pri));
		assertEquals(text, RSAEncoder.deCryptPublicKey(RSAEncoder.enCryptPrivateKey(text, pri), pub));
		// a key that cannot be read gives no text, never the plaintext as if it were encrypted
		assertNull(RSAEncoder.enCryptPrivateKey(text, "bm90IGEga2V5"));
	}
}
