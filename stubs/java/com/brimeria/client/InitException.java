package com.brimeria.client;

/**
 * Stand-in for the content server's client library: thrown when the connection to the content
 * server is not to be had.
 */
public class InitException extends Exception {

	private static final long serialVersionUID = 1L;

	public InitException(String message) {
		super(message);
	}
}
