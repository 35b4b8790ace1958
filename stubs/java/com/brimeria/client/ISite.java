package com.brimeria.client;

import com.brimeria.datatypes.SiteKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/**
 * Stand-in for the content server's client library: a site with its properties, views and item
 * types.
 */
public interface ISite {

	SiteKey getKey();

	String getName() throws AuthorizationException, ResourceException;

	IView[] getAllViews() throws AuthorizationException, ResourceException;

	/** @return the property's value, or null when the site has no such property */
	String getProperty(String name) throws AuthorizationException, ResourceException;

	/** @return 0 when the site needs no log-in */
	int getAuthenticationMethod() throws AuthorizationException, ResourceException;
}
