package com.brimeria.client;

/**
 * Stand-in for the content server's client library: a group of users.
 */
public interface IGroup {

	String getName();
}
