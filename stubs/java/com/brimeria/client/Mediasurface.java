package com.brimeria.client;

import com.brimeria.datatypes.HostKey;
import com.brimeria.datatypes.ItemKey;
import com.brimeria.datatypes.LoginOptions;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.datatypes.SiteKey;
import com.brimeria.datatypes.TypeKey;
import com.brimeria.general.AuthenticationException;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the content server's client library: the connection to the content server, here an
 * in-memory repository read from the seed file. Security contexts are not checked beyond log-in.
 */
public class Mediasurface {

	private static final String SEED = "/content-server-seed.xml";

	private final Repository repo;

	private Mediasurface(Repository repo) {
		this.repo = repo;
	}

	/** A connected instance on a fresh repository, read from the seed on the classpath. */
	public static Mediasurface fromSeed() {
		try (InputStream seed = Mediasurface.class.getResourceAsStream(SEED)) {
			if (seed == null) {
				throw new IllegalStateException("No " + SEED + " on the classpath");
			}
			return new Mediasurface(Repository.load(seed));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean isConnected() {
		return true;
	}

	/** The licence check: no module is licensed to the stand-in, so this is always false. */
	public boolean hasModuleAccess(int module) {
		return false;
	}

	public IItem getItem(SecurityContextHandle ctx, ItemKey key) throws AuthorizationException, ResourceException {
		return repo.handle(key.getIntKey());
	}

	/** @return the highest version of the items with that original */
	public IItem getFromOriginal(SecurityContextHandle ctx, ItemKey originalKey) throws AuthorizationException, ResourceException {
		return repo.latestVersion(originalKey.getIntKey());
	}

	public IType getType(SecurityContextHandle ctx, String typeName, SiteKey siteKey) throws AuthorizationException, ResourceException {
		return site(siteKey).type(typeName);
	}

	public IItem createItem(SecurityContextHandle ctx, TypeKey typeKey, String name, IHost host, ISite site) throws AuthorizationException, ResourceException {
		return createItem(ctx, typeKey, name, host.getKey(), site.getKey());
	}

	/** Makes a new item, already open for edit through the returned handle. */
	public IItem createItem(SecurityContextHandle ctx, TypeKey typeKey, String name, HostKey hostKey, SiteKey siteKey) throws AuthorizationException, ResourceException {
		Repository.Site site = site(siteKey);
		Repository.Host host = repo.hostsByKey.get(hostKey.getIntKey());
		if (host == null || host.site != site) {
			throw new ResourceException("Site " + siteKey + " has no host " + hostKey);
		}
		for (Repository.Type type : site.types.values()) {
			if (type.getKey().equals(typeKey)) {
				return repo.create(type, name, host);
			}
		}
		throw new ResourceException("Site " + siteKey + " has no type " + typeKey);
	}

	public SecurityContextHandle secureLogin(String user, String password, LoginOptions options) throws AuthenticationException, ResourceException {
		Repository.User known = repo.users.get(user);
		if (known == null || !known.password.equals(password)) {
			throw new AuthenticationException("Unknown user or wrong password");
		}
		return new SecurityContextHandle(user);
	}

	/** The stand-in has no content for administrators only, so this changes nothing. */
	public void setAdminMode(SecurityContextHandle ctx, boolean adminMode) throws AuthorizationException, ResourceException {
	}

	public IUser getUser(SecurityContextHandle ctx) throws AuthorizationException, ResourceException {
		if (ctx == null) {
			throw new AuthorizationException("Not logged in");
		}
		return Repository.found(repo.users.get(ctx.getUserName()), "user " + ctx.getUserName());
	}

	public IHost getHost(SecurityContextHandle ctx, String name) throws AuthorizationException, ResourceException {
		return Repository.found(repo.hostsByName.get(name), "host " + name);
	}

	private Repository.Site site(SiteKey key) throws ResourceException {
		return Repository.found(repo.sites.get(key.getIntKey()), "site " + key);
	}
}
