package com.brimeria.general;

/**
 * Stand-in for the content server's client library: thrown when a log-in was refused.
 */
public class AuthenticationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthenticationException() {
	}

	public AuthenticationException(String message) {
		super(message);
	}
}
