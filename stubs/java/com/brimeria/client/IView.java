package com.brimeria.client;

import com.brimeria.datatypes.ViewKey;

/**
 * Stand-in for the content server's client library: a view of a site.
 */
public interface IView {

	String getName();

	ViewKey getKey();
}
