package com.brimeria.client.taglib;

import com.brimeria.datatypes.SecurityContextHandle;

import java.io.Serializable;

/**
 * Stand-in for the content server's client library: kept in an HTTP session for the log-in made
 * in it. The stand-in has no server-side log-in state to end when the session times out.
 */
public class SessionTimeoutHandler implements Serializable {

	private static final long serialVersionUID = 1L;

	private final SecurityContextHandle ctx;

	public SessionTimeoutHandler(SecurityContextHandle ctx) {
		this.ctx = ctx;
	}
}
