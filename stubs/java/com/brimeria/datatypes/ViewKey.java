package com.brimeria.datatypes;

/**
 * Stand-in for the content server's client library: the key of a view.
 */
public class ViewKey extends IntKey {

	private static final long serialVersionUID = 1L;

	public ViewKey(int key) {
		super(key);
	}
}
