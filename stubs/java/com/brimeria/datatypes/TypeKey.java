package com.brimeria.datatypes;

/**
 * Stand-in for the content server's client library: the key of an item type.
 */
public class TypeKey extends IntKey {

	private static final long serialVersionUID = 1L;

	public TypeKey(int key) {
		super(key);
	}
}
