package com.brimeria.general;

/**
 * Stand-in for the content server's client library: thrown when a repository object could not be
 * found or read.
 */
public class ResourceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ResourceException() {
	}

	public ResourceException(String message) {
		super(message);
	}
}
