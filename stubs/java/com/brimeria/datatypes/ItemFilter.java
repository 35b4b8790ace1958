package com.brimeria.datatypes;

/**
 * Stand-in for the content server's client library: selects items by type name when listing a
 * folder's or a host's items. A null type name selects every item.
 */
public class ItemFilter {

	private final String typeName;

	public ItemFilter(String typeName, String unused1, String unused2) {
		this.typeName = typeName;
	}

	public String getTypeName() {
		return typeName;
	}
}
