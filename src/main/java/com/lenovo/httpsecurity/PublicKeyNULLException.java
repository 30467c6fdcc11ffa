/*
 * Checked exception that carries only a detail message, with a fixed serial version.
 */
package com.lenovo.httpsecurity;

public class PublicKeyNULLException extends Exception {
	
	private static final long serialVersionUID = 3827684492211199194L;

	public PublicKeyNULLException(String detailMessage) {
		super(detailMessage);
	}

}
