package com.brimeria.client;

import com.brimeria.datatypes.ItemFilter;
import com.brimeria.datatypes.ItemKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;

import java.io.InputStream;

/**
 * Stand-in for the content server's client library: one client's handle on an item of the
 * repository. Reading shows the saved item plus this handle's pending changes; changing needs an
 * edit opened through this handle with {@link #edit()}, which one handle at a time can hold.
 */
public interface IItem {

	/** Known without asking the repository, so even a deleted item's handle has it. */
	ItemKey getKey();

	IItem getOriginal() throws AuthorizationException, ResourceException;

	int getVersion() throws AuthorizationException, ResourceException;

	IType getType() throws AuthorizationException, ResourceException;

	ISite getSite() throws AuthorizationException, ResourceException;

	IHost getHost() throws AuthorizationException, ResourceException;

	String getFullName() throws AuthorizationException, ResourceException;

	void setFullName(String fullName) throws AuthorizationException, ResourceException, LockException;

	void setSimpleName(String simpleName) throws AuthorizationException, ResourceException, LockException;

	String getUrl() throws AuthorizationException, ResourceException;

	/** The type's field variable names and any other fields the item holds. */
	String[] getFieldNames() throws AuthorizationException, ResourceException;

	/** @return the field's value, or null when the item holds none */
	String getFieldValue(String name) throws AuthorizationException, ResourceException;

	void setFieldValue(String name, String value) throws AuthorizationException, ResourceException, LockException;

	ILink[] getInlines() throws AuthorizationException, ResourceException;

	/** @throws ResourceException when no item is contained under that link name */
	IItem getContainedItem(String linkName) throws AuthorizationException, ResourceException;

	IBinaryContent getBinaryContent() throws AuthorizationException, ResourceException;

	void setBinaryContent(InputStream content, int length) throws AuthorizationException, ResourceException, LockException;

	/** @throws com.brimeria.general.AlreadyLockedException when another handle has it open */
	void edit() throws AuthorizationException, ResourceException, LockException;

	void saveChanges() throws AuthorizationException, ResourceException, LockException;

	/** Drops the pending changes and closes the edit; does nothing when no edit is open. */
	void abandonChanges() throws AuthorizationException, ResourceException, LockException;

	/** Binds the item under a folder item; a null key unbinds it. */
	void bindToItem(ItemKey parentKey, boolean unusedFlag, String unusedName) throws AuthorizationException, ResourceException, LockException;

	/** The items bound under this one that pass the filter. */
	ILink[] getBoundItems(String unused1, boolean unused2, String unused3, ItemFilter filter, String unused4) throws AuthorizationException, ResourceException;

	void deleteAllVersions(boolean unusedFlag) throws AuthorizationException, ResourceException, LockException;
}
