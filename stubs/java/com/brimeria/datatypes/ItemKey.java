package com.brimeria.datatypes;

/**
 * Stand-in for the content server's client library: the key of an item.
 */
public class ItemKey extends IntKey {

	private static final long serialVersionUID = 1L;

	public ItemKey(int key) {
		super(key);
	}
}
