package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.Mediasurface;

import javax.servlet.jsp.tagext.TagSupport;

/**
 * Stand-in for the content server's client library: the base of the content server's tags.
 */
public class MaeTagSupport extends TagSupport {

	private static final long serialVersionUID = 1L;

	/** The connection, servlet context attribute "ms". */
	protected Mediasurface getMediasurface() {
		return (Mediasurface) pageContext.getServletContext().getAttribute("ms");
	}

	/** The item the page shows, request attribute "requestItem". */
	protected IItem getRequestItem() {
		return (IItem) pageContext.getRequest().getAttribute("requestItem");
	}
}
