package com.brimeria.general;

/**
 * Stand-in for the content server's client library: Base64 decoding, handed on to the JDK.
 */
public final class Base64 {

	private Base64() {
	}

	/** @throws IllegalArgumentException when the text is not Base64 */
	public static byte[] decode(String text) {
		return java.util.Base64.getDecoder().decode(text.trim());
	}
}
