package com.brimeria.general;

/**
 * Stand-in for the content server's client library: thrown when the user may not do what was asked.
 */
public class AuthorizationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthorizationException() {
	}

	public AuthorizationException(String message) {
		super(message);
	}
}
