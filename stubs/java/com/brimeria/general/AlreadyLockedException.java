package com.brimeria.general;

/**
 * Stand-in for the content server's client library: thrown when an item is already open for edit
 * through another handle.
 */
public class AlreadyLockedException extends LockException {

	private static final long serialVersionUID = 1L;

	public AlreadyLockedException() {
	}

	public AlreadyLockedException(String message) {
		super(message);
	}
}
