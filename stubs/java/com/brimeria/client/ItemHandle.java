package com.brimeria.client;

import com.brimeria.datatypes.ItemFilter;
import com.brimeria.datatypes.ItemKey;
import com.brimeria.general.AlreadyLockedException;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the content server's client library: a handle on one repository item. An open
 * edit holds the item's lock and a copy of its state, which {@link #saveChanges()} makes the
 * item's state.
 */
final class ItemHandle implements IItem {

	private final Repository repo;
	private final int key;
	private Repository.State draft;

	ItemHandle(Repository repo, int key) {
		this.repo = repo;
		this.key = key;
	}

	/** Opens an edit of the item through this handle (the caller holds the repository's lock). */
	void open(Repository.Item item) {
		item.lockHolder = this;
		draft = item.state.copy();
	}

	private Repository.Item item() throws ResourceException {
		return repo.item(key);
	}

	/** What this handle reads: its open edit, else the saved state. */
	private Repository.State state() throws ResourceException {
		Repository.Item item = item();
		return draft != null ? draft : item.state;
	}

	/** The open edit that a change goes into. */
	private Repository.State draft() throws ResourceException, LockException {
		item();
		if (draft == null) {
			throw new LockException("Item " + key + " is not open for edit");
		}
		return draft;
	}

	public ItemKey getKey() {
		return new ItemKey(key);
	}

	public IItem getOriginal() throws ResourceException {
		return repo.handle(item().original);
	}

	public int getVersion() throws ResourceException {
		return item().version;
	}

	public IType getType() throws ResourceException {
		return item().type;
	}

	public ISite getSite() throws ResourceException {
		return item().host.site;
	}

	public IHost getHost() throws ResourceException {
		return item().host;
	}

	public String getFullName() throws ResourceException {
		return state().fullName;
	}

	public void setFullName(String fullName) throws ResourceException, LockException {
		draft().fullName = fullName;
	}

	public void setSimpleName(String simpleName) throws ResourceException, LockException {
		draft().simpleName = simpleName;
	}

	public String getUrl() throws ResourceException {
		return "/" + repo.path(key);
	}

	public String[] getFieldNames() throws ResourceException {
		Set<String> names = new LinkedHashSet<>();
		for (IFieldDef def : item().type.getFieldDefinitions()) {
			names.add(def.getVariableName());
		}
		names.addAll(state().fields.keySet());
		return names.toArray(new String[0]);
	}

	public String getFieldValue(String name) throws ResourceException {
		return state().fields.get(name);
	}

	public void setFieldValue(String name, String value) throws ResourceException, LockException {
		draft().fields.put(name, value);
	}

	public ILink[] getInlines() throws ResourceException {
		return repo.links(item().inlines);
	}

	public IItem getContainedItem(String linkName) throws ResourceException {
		return repo.handle(Repository.found(item().contained.get(linkName), "item contained as " + linkName));
	}

	public IBinaryContent getBinaryContent() throws ResourceException {
		byte[] content = state().content;
		return () -> new ByteArrayInputStream(content);
	}

	public void setBinaryContent(InputStream content, int length) throws ResourceException, LockException {
		Repository.State draft = draft();
		byte[] bytes = new byte[length];
		try {
			new DataInputStream(content).readFully(bytes);
		} catch (IOException e) {
			throw new ResourceException("Could not read " + length + " bytes of content: " + e);
		}
		draft.content = bytes;
	}

	/** Opens an edit; the handle that already holds it may call again. */
	public void edit() throws ResourceException, LockException {
		synchronized (repo) {
			Repository.Item item = item();
			if (item.lockHolder != this) {
				if (item.lockHolder != null) {
					throw new AlreadyLockedException("Item " + key + " is open for edit through another handle");
				}
				open(item);
			}
		}
	}

	public void saveChanges() throws ResourceException, LockException {
		synchronized (repo) {
			Repository.Item item = item();
			item.state = draft();
			item.lockHolder = null;
			draft = null;
		}
	}

	public void abandonChanges() {
		synchronized (repo) {
			if (draft != null) {
				draft = null;
				try {
					item().lockHolder = null;
				} catch (ResourceException deleted) {
					// Nothing is left to unlock.
				}
			}
		}
	}

	/** Binds within the open edit, or, when none is open, in an edit of its own. */
	public void bindToItem(ItemKey parentKey, boolean unusedFlag, String unusedName) throws ResourceException, LockException {
		synchronized (repo) {
			Integer parent = parentKey == null ? null : parentKey.getIntKey();
			for (Integer up = parent; up != null; up = repo.item(up).state.parent) {
				if (up == key) {
					throw new ResourceException("Item " + key + " cannot be bound under itself or an item below it");
				}
			}
			boolean open = draft != null;
			edit();
			draft.parent = parent;
			if (!open) {
				saveChanges();
			}
		}
	}

	public ILink[] getBoundItems(String unused1, boolean unused2, String unused3, ItemFilter filter, String unused4) throws ResourceException {
		List<Integer> bound = new ArrayList<>();
		for (Repository.Item child : repo.select(item().host, key, filter)) {
			bound.add(child.key);
		}
		return repo.links(bound);
	}

	public void deleteAllVersions(boolean unusedFlag) throws ResourceException, LockException {
		synchronized (repo) {
			repo.deleteAllVersions(item(), this);
			draft = null;
		}
	}
}
