package com.brimeria.client;

import com.brimeria.datatypes.TypeKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/**
 * Stand-in for the content server's client library: an item type.
 */
public interface IType {

	TypeKey getKey();

	IFieldDef[] getFieldDefinitions() throws AuthorizationException, ResourceException;

	String getMediaType() throws AuthorizationException, ResourceException;
}
