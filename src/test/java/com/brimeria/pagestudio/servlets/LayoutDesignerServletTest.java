package com.brimeria.pagestudio.servlets;

import static org.junit.Assert.*;

import com.brimeria.client.IHost;
import com.brimeria.general.ResourceException;
import com.brimeria.pagestudio.TestWebapp;

import java.net.URLDecoder;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

public class LayoutDesignerServletTest {

	private static final String SITE_LAYOUTS = "page-studio-layouts/site-layouts/";
	private static final String NEW_XML = "<page><overlay id='n'></overlay></page>";

	private final TestWebapp web;
	private final IHost host;
	private LayoutDesignerServlet servlet;

	public LayoutDesignerServletTest() throws Exception {
		web = new TestWebapp();
		host = web.ms.getHost(web.ctx, "localhost:8080");
		servlet = web.init(new LayoutDesignerServlet());
	}

	private String run(String... parameters) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.doService(web.pageStudioRequest(web.request(parameters), web.item(TestWebapp.ARTICLE_KEY)), response);
		return response.getContentAsString();
	}

	private String list() throws Exception {
		return URLDecoder.decode(run("action", "getLayoutsListJSON").replace("+", "%2B"), "UTF-8");
	}

	// "html|siteLayout" of the listed layout, or null when it is not listed
	private static String layout(String list, String name) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\" : \\{ \"name\": \"" + Pattern.quote(name)
				+ "\", \"html\": \"(.*?)\", \"siteLayout\": (true|false) \\}", Pattern.DOTALL).matcher(list);
		return m.find() ? m.group(1) + "|" + m.group(2) : null;
	}

	private boolean stored(String name) throws Exception {
		try {
			return host.getItem(SITE_LAYOUTS + name) != null;
		} catch (ResourceException e) {
			return false;
		}
	}

	// file layouts (subfolders too) and, on first use, the site property's layouts imported as site layouts
	@Test
	public void listsFileLayoutsAndImportsSiteLayouts() throws Exception {
		assertFalse(stored(""));
		String list = list();
		assertTrue(layout(list, "two-columns").matches("(?s).*<div id='left'.*<div id='right'.*\\|false"));
		assertTrue(layout(list, "one-column").matches("(?s).*<div id='main'.*\\|false"));
		assertTrue(layout(list, "imported-one").endsWith("|true"));
		assertTrue(stored("imported-one"));
		assertEquals("<page><area id=\"main\"><overlay id=\"c1\" class=\"col\" style=\"font-family: Georgia, serif\"></overlay></area></page>",
				new Scanner(host.getItem(SITE_LAYOUTS + "imported-one").getBinaryContent().getContentStream(), "UTF-8").useDelimiter("\\A").next());
	}

	// on a fresh site; the response is the HTML, listed alike as a site layout
	@Test
	public void addSiteLayout() throws Exception {
		String html = run("action", "addSiteLayout", "layoutName", "new one", "layoutXML", NEW_XML);
		assertTrue(html.contains("<div id='n'"));
		assertEquals(html + "|true", layout(list(), "new one"));
		assertTrue(stored("new one"));
		assertTrue(stored("imported-one"));
	}

	// a site layout is deleted and unlisted; a file layout stays
	@Test
	public void removeSiteLayout() throws Exception {
		list();
		run("action", "removeSiteLayout", "layoutName", "imported-one");
		run("action", "removeSiteLayout", "layoutName", "two-columns");
		String list = list();
		assertNull(layout(list, "imported-one"));
		assertFalse(stored("imported-one"));
		assertNotNull(layout(list, "two-columns"));
	}

	// renamed and rewritten after its HTML was cached; keeping the name keeps it listed
	@Test
	public void editSiteLayout() throws Exception {
		list();
		String html = run("action", "editSiteLayout", "layoutName", "imported-one", "newLayoutName", "renamed", "layoutXML", NEW_XML);
		assertTrue(html.contains("<div id='n'"));
		String list = list();
		assertEquals(html + "|true", layout(list, "renamed"));
		assertNull(layout(list, "imported-one"));
		run("action", "editSiteLayout", "layoutName", "renamed", "newLayoutName", "renamed", "layoutXML", "<page></page>");
		assertEquals("<!-- Transformed Layout -->\n\n|true", layout(list(), "renamed"));
	}

	// rules of the binary content (comment skipped)
	@Test
	public void styleListFromBinaryContent() throws Exception {
		assertEquals("{\"highlight\" : { \"selector\": \"highlight\", \"style\": \"color%3A%20red%3B\" },"
				+ "\"boxed\" : { \"selector\": \"boxed\", \"style\": \"border%3A%201px%20solid%20black%3B%20padding%3A%204px%3B\" }}",
				run("action", "getStyleListJSON"));
	}

	// with css-style-reader-type=itemField the rules come from the "selectors" field
	@Test
	public void styleListFromSelectorsField() throws Exception {
		servlet = web.init(new LayoutDesignerServlet(), "css-style-reader-type", "itemField");
		assertEquals("{\"wide\" : { \"selector\": \"wide\", \"style\": \"width%3A%20100%25%3B\" }}", run("action", "getStyleListJSON"));
	}

	// no stylesheet folder
	@Test
	public void styleListWithoutStyleSheetFolder() throws Exception {
		host.getItem("styles/").deleteAllVersions(true);
		assertEquals("{}", run("action", "getStyleListJSON"));
	}

	@Test(expected = ServletException.class)
	public void noActionIsAnError() throws Exception {
		run();
	}

	// a file layout that does not parse is listed with no HTML, and its partial output reaches no other layout
	@Test
	public void unparsableFileLayout() throws Exception {
		String list = list();
		assertEquals("|false", layout(list, "unfinished"));
		assertEquals(4, list.split("<!-- Transformed Layout -->", -1).length);
		assertFalse(layout(list, "two-columns").contains("'main'"));
	}

	// without an id, page-level content and areas without id are rendered, an area with an id is not
	@Test
	public void whichAreaIsRendered() throws Exception {
		String html = run("action", "addSiteLayout", "layoutName", "areas", "layoutXML",
				"<page><overlay id='p'></overlay><area><overlay id='q'></overlay></area><area id='a'><overlay id='r'></overlay></area></page>");
		assertTrue(html.contains("<div id='p'") && html.contains("<div id='q'"));
		assertFalse(html.contains("'r'"));
		assertEquals("<!-- Transformed Layout -->\n\n|true", layout(list(), "imported-one"));
	}
}
