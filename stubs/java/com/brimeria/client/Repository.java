package com.brimeria.client;

import com.brimeria.datatypes.HostKey;
import com.brimeria.datatypes.ItemFilter;
import com.brimeria.datatypes.SiteKey;
import com.brimeria.datatypes.TypeKey;
import com.brimeria.datatypes.ViewKey;
import com.brimeria.general.AlreadyLockedException;
import com.brimeria.general.ResourceException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the content server's client library: the in-memory repository behind one
 * {@link Mediasurface}, loaded from a seed file (see content-server-seed.xml). Users, sites, types
 * and hosts are fixed once loaded; items are shared state, guarded by this object's lock.
 */
final class Repository {

	final Map<String, User> users = new HashMap<>();
	final Map<Integer, Site> sites = new HashMap<>();
	final Map<String, Host> hostsByName = new HashMap<>();
	final Map<Integer, Host> hostsByKey = new HashMap<>();
	private final Map<Integer, Item> items = new TreeMap<>();
	private int lastKey;

	/** Reads a seed document; a seed that cannot be read is an IllegalStateException. */
	static Repository load(InputStream seed) {
		Repository repo = new Repository();
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(seed).getDocumentElement();
			for (Element u : children(root, "user")) {
				repo.users.put(u.getAttribute("name"), new User(u));
			}
			for (Element s : children(root, "site")) {
				Site site = new Site(s);
				repo.sites.put(site.key, site);
				for (Element h : children(s, "host")) {
					Host host = new Host(repo, key(h), site);
					repo.hostsByName.put(h.getAttribute("name"), host);
					repo.hostsByKey.put(host.key, host);
					for (Element i : children(h, "item")) {
						repo.loadItem(i, host, null);
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the content server seed: " + e, e);
		}
		return repo;
	}

	/** Loads one seeded item and, bound under it, the items nested in its element. */
	private void loadItem(Element e, Host host, Integer parent) throws ResourceException {
		Item item = new Item(key(e), host, host.site.type(e.getAttribute("type")), e.getAttribute("name"));
		if (e.hasAttribute("version")) {
			item.version = Integer.parseInt(e.getAttribute("version"));
		}
		if (e.hasAttribute("original")) {
			item.original = Integer.parseInt(e.getAttribute("original"));
		}
		if (e.hasAttribute("simpleName")) {
			item.state.simpleName = e.getAttribute("simpleName");
		}
		item.state.parent = parent;
		for (Element f : children(e, "field")) {
			item.state.fields.put(f.getAttribute("name"), text(f));
		}
		for (Element c : children(e, "content")) {
			item.state.content = text(c).getBytes(StandardCharsets.UTF_8);
		}
		for (Element i : children(e, "inline")) {
			item.inlines.add(key(i));
		}
		for (Element c : children(e, "contained")) {
			item.contained.put(c.getAttribute("link"), key(c));
		}
		items.put(item.key, item);
		lastKey = Math.max(lastKey, item.key);
		for (Element child : children(e, "item")) {
			loadItem(child, host, item.key);
		}
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> found = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
				found.add((Element) n);
			}
		}
		return found;
	}

	private static int key(Element e) {
		return Integer.parseInt(e.getAttribute("key"));
	}

	private static String text(Element e) {
		return e.getTextContent().trim();
	}

	/** @return the value, or a ResourceException ("There is no " + what) when it is null */
	static <T> T found(T value, String what) throws ResourceException {
		if (value == null) {
			throw new ResourceException("There is no " + what);
		}
		return value;
	}

	synchronized Item item(int key) throws ResourceException {
		return found(items.get(key), "item " + key);
	}

	ILink[] links(List<Integer> keys) {
		ILink[] links = new ILink[keys.size()];
		for (int i = 0; i < links.length; i++) {
			links[i] = new Link(this, keys.get(i));
		}
		return links;
	}

	/** @return a new handle on an existing item */
	IItem handle(int key) throws ResourceException {
		item(key);
		return new ItemHandle(this, key);
	}

	/** @return a new handle on the highest version of the items with that original */
	synchronized IItem latestVersion(int original) throws ResourceException {
		Item latest = null;
		for (Item item : items.values()) {
			if (item.original == original && (latest == null || item.version > latest.version)) {
				latest = item;
			}
		}
		return new ItemHandle(this, found(latest, "item with original " + original).key);
	}

	/** Makes a new item, open for edit through the returned handle. */
	synchronized IItem create(Type type, String name, Host host) {
		Item item = new Item(++lastKey, host, type, name);
		items.put(item.key, item);
		ItemHandle handle = new ItemHandle(this, item.key);
		handle.open(item);
		return handle;
	}

	/** Removes every version of an item that no handle but the given one has open. */
	synchronized void deleteAllVersions(Item item, ItemHandle by) throws AlreadyLockedException {
		List<Integer> versions = new ArrayList<>();
		for (Item each : items.values()) {
			if (each.original == item.original) {
				if (each.lockHolder != null && each.lockHolder != by) {
					throw new AlreadyLockedException("Item " + each.key + " is open for edit through another handle");
				}
				versions.add(each.key);
			}
		}
		items.keySet().removeAll(versions);
	}

	/** The path of simple names from the host's unbound items down to the item. */
	synchronized String path(int key) throws ResourceException {
		Item item = item(key);
		StringBuilder path = new StringBuilder(item.state.simpleName);
		for (Integer parent = item.state.parent; parent != null; parent = item.state.parent) {
			item = item(parent);
			path.insert(0, item.state.simpleName + "/");
		}
		return path.toString();
	}

	/** Follows a path of simple names, as {@link IHost#getItem(String)} describes. */
	synchronized IItem find(Host host, String path) throws ResourceException {
		Integer at = null;
		for (String name : path.split("/")) {
			if (!name.isEmpty()) {
				Integer parent = at;
				at = null;
				for (Item item : select(host, parent, null)) {
					if (name.equals(item.state.simpleName)) {
						at = item.key;
						break;
					}
				}
				if (at == null) {
					break;
				}
			}
		}
		return new ItemHandle(this, found(at, "item at path " + path));
	}

	/** The host's items bound to the parent (null: bound to none) whose type passes the filter. */
	synchronized List<Item> select(Host host, Integer parent, ItemFilter filter) {
		String typeName = filter == null ? null : filter.getTypeName();
		List<Item> found = new ArrayList<>();
		for (Item item : items.values()) {
			if (item.host == host && Objects.equals(item.state.parent, parent)
					&& (typeName == null || typeName.equals(item.type.name))) {
				found.add(item);
			}
		}
		return found;
	}

	/** An item's shared state; {@link #state} is what has been saved. */
	static final class Item {
		final int key;
		final Host host;
		final Type type;
		int version = 1;
		int original;
		State state = new State();
		final List<Integer> inlines = new ArrayList<>();
		final Map<String, Integer> contained = new HashMap<>();
		ItemHandle lockHolder;

		/** A first version, its own original, with the name as full and simple name. */
		Item(int key, Host host, Type type, String name) {
			this.key = key;
			this.host = host;
			this.type = type;
			original = key;
			state.fullName = name;
			state.simpleName = name;
		}
	}

	/** The parts of an item that edits change; an open edit works on a copy. */
	static final class State {
		String fullName;
		String simpleName;
		Integer parent;
		Map<String, String> fields = new LinkedHashMap<>();
		byte[] content = new byte[0];

		State copy() {
			State copy = new State();
			copy.fullName = fullName;
			copy.simpleName = simpleName;
			copy.parent = parent;
			copy.fields = new LinkedHashMap<>(fields);
			copy.content = content;
			return copy;
		}
	}

	/** A site with its properties, views and types. */
	static final class Site implements ISite {
		final int key;
		private final String name;
		private final int authenticationMethod;
		private final Map<String, String> properties = new HashMap<>();
		private final List<IView> views = new ArrayList<>();
		final Map<String, Type> types = new LinkedHashMap<>();

		Site(Element e) {
			key = key(e);
			name = e.getAttribute("name");
			authenticationMethod = Integer.parseInt(e.getAttribute("authenticationMethod"));
			for (Element p : children(e, "property")) {
				properties.put(p.getAttribute("name"), text(p));
			}
			for (Element v : children(e, "view")) {
				views.add(new View(v));
			}
			for (Element t : children(e, "type")) {
				types.put(t.getAttribute("name"), new Type(t));
			}
		}

		Type type(String typeName) throws ResourceException {
			return found(types.get(typeName), "type " + typeName + " in site " + name);
		}

		public SiteKey getKey() {
			return new SiteKey(key);
		}

		public String getName() {
			return name;
		}

		public IView[] getAllViews() {
			return views.toArray(new IView[0]);
		}

		public String getProperty(String propertyName) {
			return properties.get(propertyName);
		}

		public int getAuthenticationMethod() {
			return authenticationMethod;
		}
	}

	/** A host serving one site. */
	static final class Host implements IHost {
		private final Repository repo;
		final int key;
		final Site site;

		Host(Repository repo, int key, Site site) {
			this.repo = repo;
			this.key = key;
			this.site = site;
		}

		public HostKey getKey() {
			return new HostKey(key);
		}

		public IItem getItem(String path) throws ResourceException {
			return repo.find(this, path);
		}

		public ISite getSite() {
			return site;
		}

		public IItem[] getUnBoundItems(String sortField, boolean unused1, ItemFilter filter, String unused2) {
			List<Item> found = repo.select(this, null, filter);
			if ("name".equals(sortField)) {
				found.sort(Comparator.comparing((Item i) -> String.valueOf(i.state.simpleName)));
			}
			IItem[] handles = new IItem[found.size()];
			for (int i = 0; i < handles.length; i++) {
				handles[i] = new ItemHandle(repo, found.get(i).key);
			}
			return handles;
		}
	}

	/** An item type. */
	static final class Type implements IType {
		private final int key;
		final String name;
		private final String mediaType;
		private final List<IFieldDef> fields = new ArrayList<>();

		Type(Element e) {
			key = key(e);
			name = e.getAttribute("name");
			mediaType = e.getAttribute("mediaType");
			for (Element f : children(e, "field")) {
				fields.add(new FieldDef(f));
			}
		}

		public TypeKey getKey() {
			return new TypeKey(key);
		}

		public IFieldDef[] getFieldDefinitions() {
			return fields.toArray(new IFieldDef[0]);
		}

		public String getMediaType() {
			return mediaType;
		}
	}

	/** The definition of one field of a type. */
	static final class FieldDef implements IFieldDef {
		private final String variableName;
		private final String fullName;
		private final int fieldType;

		FieldDef(Element e) {
			variableName = e.getAttribute("name");
			fullName = e.getAttribute("fullName");
			fieldType = Integer.parseInt(e.getAttribute("type"));
		}

		public String getVariableName() {
			return variableName;
		}

		public String getFullName() {
			return fullName;
		}

		public int getFieldType() {
			return fieldType;
		}
	}

	/** A view of a site. */
	static final class View implements IView {
		private final String name;
		private final ViewKey key;

		View(Element e) {
			name = e.getAttribute("name");
			key = new ViewKey(key(e));
		}

		public String getName() {
			return name;
		}

		public ViewKey getKey() {
			return key;
		}
	}

	/** A user with a password and groups. */
	static final class User implements IUser {
		final String password;
		private final List<IGroup> groups = new ArrayList<>();

		User(Element e) {
			password = e.getAttribute("password");
			for (Element g : children(e, "group")) {
				String name = g.getAttribute("name");
				groups.add(() -> name);
			}
		}

		public IGroup[] getGroups() {
			return groups.toArray(new IGroup[0]);
		}
	}

	/** A link to an item, by key: the child is looked up on each use. */
	static final class Link implements ILink {
		private final Repository repo;
		private final int childKey;

		Link(Repository repo, int childKey) {
			this.repo = repo;
			this.childKey = childKey;
		}

		public IItem getChildItem() throws ResourceException {
			return repo.handle(childKey);
		}

		public String getPath() throws ResourceException {
			return repo.path(childKey);
		}
	}
}
