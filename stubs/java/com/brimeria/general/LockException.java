package com.brimeria.general;

/**
 * Stand-in for the content server's client library: thrown when an item is not open for edit, or
 * cannot be opened.
 */
public class LockException extends Exception {

	private static final long serialVersionUID = 1L;

	public LockException() {
	}

	public LockException(String message) {
		super(message);
	}
}
