package com.brimeria.client;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/**
 * Stand-in for the content server's client library: a user of the content server.
 */
public interface IUser {

	IGroup[] getGroups() throws AuthorizationException, ResourceException;
}
