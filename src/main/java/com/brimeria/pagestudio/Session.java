package com.brimeria.pagestudio;

import com.brimeria.client.IItem;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;
import com.brimeria.pagestudio.components.ComponentFactory;
import com.brimeria.pagestudio.components.ComponentHandler;
import com.brimeria.pagestudio.utils.PropertyPublisher;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Page Studio's state for one HTTP session: one Page per item, keyed by the key of the item's
 * original.
 */
public class Session {

	private static final String SESSION_ATTRIBUTE_NAME = "PageStudioSession";

	private final Map<String, Page> pages = new HashMap<String, Page>();

	/**
	 * @return the session's Page Studio state, made and kept on first use
	 */
	public static Session instance(HttpSession httpSession) {
		synchronized (httpSession) {
			Session session = (Session) httpSession.getAttribute(SESSION_ATTRIBUTE_NAME);
			if (session == null) {
				session = new Session();
				httpSession.setAttribute(SESSION_ATTRIBUTE_NAME, session);
			}
			return session;
		}
	}

	public synchronized void setPage(IItem item, Page page) throws AuthorizationException, ResourceException {
		pages.put(getKey(item), page);
	}

	/**
	 * @return the item's page; an empty one is made and kept when none is held
	 */
	public synchronized Page getPage(IItem item) throws AuthorizationException, ResourceException {
		return getPage(getKey(item));
	}

	public synchronized PropertyPublisher getPropertyPublisher(String itemKey, ComponentHandler handler, String instId) {
		return getPage(itemKey).getPublisher(handler, instId);
	}

	public PropertyPublisher getPropertyPublisher(String itemKey, String cid, String instId) {
		return getPropertyPublisher(itemKey, ComponentFactory.getInstance().getComponent(cid), instId);
	}

	private Page getPage(String itemKey) {
		Page page = pages.get(itemKey);
		if (page == null) {
			page = new Page();
			pages.put(itemKey, page);
		}
		return page;
	}

	private static String getKey(IItem item) throws AuthorizationException, ResourceException {
		return item.getOriginal().getKey().getKey();
	}
}
