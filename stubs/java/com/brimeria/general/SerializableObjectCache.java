package com.brimeria.general;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the content server's client library: a bounded cache that drops the least recently
 * used entry once it holds more than its maximum size.
 */
public class SerializableObjectCache implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Lru entries;

	public SerializableObjectCache(int maxSize) {
		entries = new Lru(maxSize);
	}

	public synchronized Object get(Object key) {
		return entries.get(key);
	}

	public synchronized void put(Object key, Object value) {
		entries.put(key, value);
	}

	/** An access-ordered map that removes its eldest entry past the bound. */
	private static class Lru extends LinkedHashMap<Object, Object> {

		private static final long serialVersionUID = 1L;

		private final int maxSize;

		Lru(int maxSize) {
			super(16, 0.75f, true);
			this.maxSize = maxSize;
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
			return size() > maxSize;
		}
	}
}
