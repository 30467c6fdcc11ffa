package com.lenovo.security;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要，DESEncoder用它从密码得到密钥和IV。
 */
public class MD5Encoder {

	/**
	 * The 16 MD5 digest bytes of the string's UTF-8 bytes.
	 */
	public static byte[] encodeTobytes(String str) {
		try {
			return MessageDigest.getInstance("MD5").digest(str.getBytes(Charset.forName("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			// 每个Java平台都必须提供MD5
			throw new IllegalStateException(e);
		}
	}
}
