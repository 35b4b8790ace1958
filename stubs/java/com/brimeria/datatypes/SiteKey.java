package com.brimeria.datatypes;

/**
 * Stand-in for the content server's client library: the key of a site.
 */
public class SiteKey extends IntKey {

	private static final long serialVersionUID = 1L;

	public SiteKey(int key) {
		super(key);
	}
}
