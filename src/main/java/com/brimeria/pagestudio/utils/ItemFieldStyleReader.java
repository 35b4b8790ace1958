package com.brimeria.pagestudio.utils;

import com.brimeria.client.IItem;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/**
 * Reads the CSS rules of a stylesheet item from one of its fields.
 */
public class ItemFieldStyleReader extends BinaryStyleReader {

	private final String fieldName;

	public ItemFieldStyleReader(String itemPath, String fieldName) {
		super(itemPath);
		this.fieldName = fieldName;
	}

	@Override
	protected String readStyleSheet(IItem item) throws AuthorizationException, ResourceException {
		return item.getFieldValue(fieldName);
	}
}
