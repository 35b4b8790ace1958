package com.brimeria.pagestudio;

import com.brimeria.client.IItem;
import com.brimeria.client.Mediasurface;
import com.brimeria.datatypes.ItemKey;
import com.brimeria.datatypes.LoginOptions;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.pagestudio.servlets.PageStudioRequest;

import java.io.File;

import javax.servlet.Servlet;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * The web application as the content server hands it to Page Studio, on a fresh stand-in
 * repository: src/test/webapp over src/main/webapp, the seeded editor logged in, and Page Studio
 * made behind the licence check, as the tests must.
 */
public class TestWebapp {

	public static final int ARTICLE_KEY = 100;
	public static final int IMAGE_KEY = 200;
	/** The key of the seeded "Page Studio" view. */
	public static final String VIEW_KEY = "5";

	public final Mediasurface ms = Mediasurface.fromSeed();
	public final MockServletContext servletContext = new MockServletContext() {
		@Override
		public String getRealPath(String path) {
			File test = new File("src/test/webapp" + path);
			return (test.exists() ? test : new File("src/main/webapp" + path)).getAbsolutePath();
		}
	};
	public final MockHttpSession session = new MockHttpSession(servletContext);
	public final SecurityContextHandle ctx;
	public final PageStudio pageStudio;

	public TestWebapp(String... contextParameters) throws Exception {
		servletContext.addInitParameter("components-dir", "/components");
		servletContext.addInitParameter("component-rules", "/WEB-INF/component-rules.xml");
		servletContext.addInitParameter("validate-components", "true");
		servletContext.addInitParameter("component-DTD-location", new File("src/main/webapp/WEB-INF/ps-component.dtd").toURI().toString());
		for (int i = 0; i < contextParameters.length; i += 2) {
			servletContext.addInitParameter(contextParameters[i], contextParameters[i + 1]);
		}
		servletContext.setAttribute("ms", ms);
		ctx = ms.secureLogin("editor", "secret", new LoginOptions());
		session.setAttribute("ctx", ctx);
		pageStudio = new PageStudio(ms, servletContext, "");
	}

	public IItem item(int key) throws Exception {
		return ms.getItem(ctx, new ItemKey(key));
	}

	/** A request of the logged-in session, with parameters given as name, value pairs. */
	public MockHttpServletRequest request(String... parameters) {
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
		request.setSession(session);
		for (int i = 0; i < parameters.length; i += 2) {
			request.addParameter(parameters[i], parameters[i + 1]);
		}
		return request;
	}

	public PageStudioRequest pageStudioRequest(MockHttpServletRequest request, IItem requestItem) {
		return new PageStudioRequest(request, ms, pageStudio, requestItem, ctx);
	}

	/** A page context for a request whose "requestItem" is the given item, as the content server sets it. */
	public MockPageContext pageContext(MockHttpServletRequest request, IItem requestItem, MockHttpServletResponse response) {
		request.setAttribute("requestItem", requestItem);
		return new MockPageContext(servletContext, request, response);
	}

	/** The servlet, initialised as the container does, with init parameters as name, value pairs. */
	public <T extends Servlet> T init(T servlet, String... initParameters) throws Exception {
		MockServletConfig config = new MockServletConfig(servletContext);
		for (int i = 0; i < initParameters.length; i += 2) {
			config.addInitParameter(initParameters[i], initParameters[i + 1]);
		}
		servlet.init(config);
		return servlet;
	}
}
