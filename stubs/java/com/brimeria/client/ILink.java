package com.brimeria.client;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/**
 * Stand-in for the content server's client library: a link from an item to another (an inline, or a
 * bound child).
 */
public interface ILink {

	IItem getChildItem() throws AuthorizationException, ResourceException;

	/** The child's full path, as {@link IHost#getItem(String)} takes it. */
	String getPath() throws AuthorizationException, ResourceException;
}
