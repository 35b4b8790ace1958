package com.brimeria.general;

/**
 * Stand-in for the content server's client library: Base64 decoding, handed on to the JDK.
 */
public final class Base64 {

	private Base64() {
	}

	/** Characters outside the Base64 alphabet are skipped. */
	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text.trim());
	}
}
