package com.brimeria.datatypes;

/**
 * Stand-in for the content server's client library: the key of a host.
 */
public class HostKey extends IntKey {

	private static final long serialVersionUID = 1L;

	public HostKey(int key) {
		super(key);
	}
}
