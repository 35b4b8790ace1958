package com.brimeria.datatypes;

/**
 * Stand-in for the content server's client library: options of a log-in. The stand-in keeps the
 * off-line flag but has no off-line mode to act on.
 */
public class LoginOptions {

	private boolean offLineMode;

	public void setOffLineMode(boolean offLineMode) {
		this.offLineMode = offLineMode;
	}
}
