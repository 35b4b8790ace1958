/*
 * Tests the shared servlet base through three concrete servlets built by TestWebapp. The tests
 * cover the licence refusal on a full service call, and how getSecurityContext finds a user from a
 * session, a Basic header, a Cred parameter or a ctx handle. They also cover the 401 challenge
 * from unauthorized and the X-JSON error header written by outputException. Each test builds its
 * own TestWebapp, so no state carries between tests, and each servlet is passed through init
 * before use.
 */
package com.brimeria.pagestudio.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brimeria.client.InitException;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;
import com.brimeria.pagestudio.TestWebapp;

import java.io.IOException;
import java.util.Base64;

import javax.servlet.ServletException;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class BasePageStudioServletTest {

	/**
	 * Encodes with the platform default charset via getBytes(). Every credential used here is
	 * ASCII, so the result is what a client would send in a Basic header or a Cred parameter.
	 */
	private static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes());
	}

	/**
	 * Runs one exception through outputException on a fresh response and checks for status 500
	 * before returning the header, so each type check below also checks the status.
	 */
	private static String xJson(BasePageStudioServlet servlet, Exception e) {
		MockHttpServletResponse res = new MockHttpServletResponse();
		servlet.outputException(e, res);
		assertEquals(500, res.getStatus());
		return res.getHeader("X-JSON");
	}

	// Over HTTP the licence check holds: a logged-in request gets 500 and the Servlet X-JSON.
	@Test
	public void servletRefusesWithoutLicence() throws Exception {
		TestWebapp w = new TestWebapp();
		ComponentFactoryServlet servlet = w.init(new ComponentFactoryServlet());
		MockHttpServletRequest req = new MockHttpServletRequest(w.servletContext, "GET", "/pageStudio/componentFactory");
		req.addHeader("Authorization", "Basic " + base64("editor:secret"));
		req.addParameter("action", "getComponentListJSON");
		MockHttpServletResponse res = new MockHttpServletResponse();
		// Calls the whole service() entry point, where the component factory tests call doService
		// directly.
		servlet.service(req, res);
		assertEquals(500, res.getStatus());
		String json = res.getHeader("X-JSON");
		// The message inside the header is URL-encoded, so its spaces appear as %20.
		assertTrue(json, json.startsWith("{ \"exceptionType\": \"Servlet\""));
		assertTrue(json, json.contains("functionality%20is%20currently%20unavailable"));
		// The body stays empty; the error travels only in the status and the header.
		assertEquals("", res.getContentAsString());
		// The request is refused, yet the Basic log-in has already put the context into the
		// session.
		assertEquals(w.ctx, req.getSession().getAttribute("ctx"));
	}

	// Each log-in path gives the user's context; bad credentials give none.
	@Test
	public void securityContextFromEachLoginPath() throws Exception {
		TestWebapp w = new TestWebapp();
		SaveOverlayServlet servlet = w.init(new SaveOverlayServlet());

		// A request from w.request() yields the context with no credentials attached.
		MockHttpServletRequest req = w.request();
		assertEquals(w.ctx, servlet.getSecurityContext(req, w.ms));

		req = new MockHttpServletRequest(w.servletContext);
		req.addHeader("Authorization", "Basic " + base64("editor:secret"));
		assertEquals(w.ctx, servlet.getSecurityContext(req, w.ms));
		// A successful Basic log-in creates a session holding both ctx and a timeout handler
		// attribute.
		assertEquals(w.ctx, req.getSession().getAttribute("ctx"));
		assertNotNull(req.getSession().getAttribute("_msTaglibTimeoutHandler"));

		req = new MockHttpServletRequest(w.servletContext);
		req.addHeader("Authorization", "Basic " + base64("editor:secret"));
		// The Offline header does not change the result for valid Basic credentials.
		req.addHeader("Offline", "true");
		assertEquals(w.ctx, servlet.getSecurityContext(req, w.ms));

		req = new MockHttpServletRequest(w.servletContext);
		req.addParameter("Cred", base64("editor:secret"));
		// Cred carries the same base64 user:password pair without the Basic prefix, and also
		// stores ctx in the session.
		assertEquals(w.ctx, servlet.getSecurityContext(req, w.ms));
		assertEquals(w.ctx, req.getSession().getAttribute("ctx"));

		req = new MockHttpServletRequest(w.servletContext);
		// The context's string form, given as a ctx header or parameter, is turned back into an
		// equal context.
		req.addHeader("ctx", w.ctx.toString());
		assertEquals(w.ctx, servlet.getSecurityContext(req, w.ms));

		req = new MockHttpServletRequest(w.servletContext);
		req.addParameter("ctx", w.ctx.toString());
		assertEquals(w.ctx, servlet.getSecurityContext(req, w.ms));

		// Refused: wrong password, no colon, empty password, a non-Basic scheme, text that is not
		// base64, a wrong or user-less Cred, and a ctx value that is no handle.
		String[][] refused = { { "Authorization", "Basic " + base64("editor:wrong") }, { "Authorization", "Basic " + base64("editor") },
				{ "Authorization", "Basic " + base64("editor:") }, { "Authorization", "Digest abc" }, { "Authorization", "Basic !!!" }, { "Cred", base64("editor:wrong") },
				{ "Cred", base64(":secret") }, { "ctx", "not-a-handle" } };
		for (String[] credential : refused) {
			req = new MockHttpServletRequest(w.servletContext);
			// Only Authorization entries are sent as headers; Cred and ctx are sent as request
			// parameters.
			if (credential[0].equals("Authorization")) {
				req.addHeader(credential[0], credential[1]);
			} else {
				req.addParameter(credential[0], credential[1]);
			}
			assertNull(credential[1], servlet.getSecurityContext(req, w.ms));
			// getSession(false) returning null shows that a failed log-in creates no session.
			assertNull(req.getSession(false));
		}
	}

	// A visitor with no session context on a site that authenticates is asked for Basic credentials.
	@Test
	public void unauthorizedAsksVisitorsForBasicCredentials() throws Exception {
		TestWebapp w = new TestWebapp();
		// The extra pair sets the authenticate-realm init parameter, whose value shows up in the
		// challenge.
		LayoutDesignerServlet servlet = w.init(new LayoutDesignerServlet(), "authenticate-realm", "Pages");
		MockHttpServletRequest req = new MockHttpServletRequest(w.servletContext);
		req.setServerPort(8080);
		MockHttpServletResponse res = new MockHttpServletResponse();
		servlet.unauthorized(req, res, new AuthorizationException("no"));
		assertEquals(401, res.getStatus());
		// Without a session context, the 401 carries a Basic challenge naming the configured
		// realm.
		assertEquals("Basic realm=\"Pages\"", res.getHeader("WWW-Authenticate"));

		req = w.request();
		req.setServerPort(8080);
		res = new MockHttpServletResponse();
		servlet.unauthorized(req, res, new AuthorizationException("no"));
		assertEquals(401, res.getStatus());
		// A request that already has a context still gets 401, but no challenge header.
		assertNull(res.getHeader("WWW-Authenticate"));
	}

	// The X-JSON header names the exception's type and carries its encoded message.
	@Test
	public void outputExceptionNamesTheType() throws Exception {
		SaveOverlayServlet servlet = new TestWebapp().init(new SaveOverlayServlet());
		// The type is the class name without its Exception suffix, so ResourceException gives
		// Resource and IOException gives IO; the message is URL-encoded.
		assertTrue(xJson(servlet, new ResourceException("gone away")).startsWith("{ \"exceptionType\": \"Resource\", \"message\": \"gone%20away\""));
		assertTrue(xJson(servlet, new LockException("x")).contains("\"Lock\""));
		assertTrue(xJson(servlet, new IllegalArgumentException("x")).contains("\"IllegalArgument\""));
		assertTrue(xJson(servlet, new InitException("x")).contains("\"Init\""));
		assertTrue(xJson(servlet, new ServletException("x")).contains("\"Servlet\""));
		assertTrue(xJson(servlet, new IOException("x")).contains("\"IO\""));
		// An IllegalStateException with no message comes out as Unknown, with a fixed generic
		// message.
		String unknown = xJson(servlet, new IllegalStateException());
		assertTrue(unknown, unknown.contains("\"Unknown\", \"message\": \"There was an internal error executing the request.\""));
	}
}
