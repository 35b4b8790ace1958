package com.brimeria.datatypes;

import java.io.Serializable;

/**
 * Stand-in for the content server's client library: the common part of the repository's key
 * types, a value type over one int. Keys of different kinds are never equal.
 */
public abstract class IntKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int key;

	protected IntKey(int key) {
		this.key = key;
	}

	/** @return the key as a string of digits */
	public String getKey() {
		return Integer.toString(key);
	}

	public int getIntKey() {
		return key;
	}

	@Override
	public String toString() {
		return getKey();
	}

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && ((IntKey) other).key == key;
	}

	@Override
	public int hashCode() {
		return key;
	}
}
