package com.brimeria.datatypes;

import java.io.Serializable;

/**
 * Stand-in for the content server's client library: names the user a log-in was made for. Its
 * string form is "ctx:" followed by the user name, and {@link #fromString} reads it back.
 */
public class SecurityContextHandle implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String PREFIX = "ctx:";

	private final String userName;

	public SecurityContextHandle(String userName) {
		this.userName = userName;
	}

	/** @throws IllegalArgumentException when the text is not a handle's string form */
	public static SecurityContextHandle fromString(String text) {
		if (text == null || !text.startsWith(PREFIX) || text.length() == PREFIX.length()) {
			throw new IllegalArgumentException("Not a security context handle: " + text);
		}
		return new SecurityContextHandle(text.substring(PREFIX.length()));
	}

	public String getUserName() {
		return userName;
	}

	@Override
	public String toString() {
		return PREFIX + userName;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SecurityContextHandle && ((SecurityContextHandle) other).userName.equals(userName);
	}

	@Override
	public int hashCode() {
		return userName.hashCode();
	}
}
