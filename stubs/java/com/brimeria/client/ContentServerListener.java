package com.brimeria.client;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Stand-in for the content server's client library: does the content server's part at start-up,
 * putting a connected {@link Mediasurface} read from the seed into the servlet context as "ms".
 */
public class ContentServerListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent event) {
		event.getServletContext().setAttribute("ms", Mediasurface.fromSeed());
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		event.getServletContext().removeAttribute("ms");
	}
}
