package com.brimeria.client.taglib;

/**
 * Stand-in for the content server's client library: an exception that carries the exception
 * that caused it.
 */
public interface IChainedException {

	Throwable getRootCause();
}
