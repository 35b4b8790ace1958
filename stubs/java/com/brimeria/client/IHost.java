package com.brimeria.client;

import com.brimeria.datatypes.HostKey;
import com.brimeria.datatypes.ItemFilter;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/**
 * Stand-in for the content server's client library: a host ("name:port") serving one site.
 */
public interface IHost {

	HostKey getKey();

	/**
	 * Finds an item by its path of simple names from the unbound items, "folder/sub/name"; empty
	 * segments (a trailing "/") are ignored. ResourceException when no item has that path.
	 */
	IItem getItem(String path) throws AuthorizationException, ResourceException;

	ISite getSite() throws AuthorizationException, ResourceException;

	/** The host's unbound items that pass the filter, sorted by simple name for "name". */
	IItem[] getUnBoundItems(String sortField, boolean unused1, ItemFilter filter, String unused2) throws AuthorizationException, ResourceException;
}
