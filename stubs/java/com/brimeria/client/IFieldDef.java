package com.brimeria.client;

/**
 * Stand-in for the content server's client library: the definition of one field of an item type.
 */
public interface IFieldDef {

	String getVariableName();

	String getFullName();

	int getFieldType();
}
