/*
 * Drives each action of the component factory servlet: listing parsed components, forwarding to a
 * component, including its configurator, describing its properties, storing and validating values,
 * copying one instance's values to another, listing images and fetching an external script. setUp
 * gives each test a fresh TestWebapp and servlet. run wraps a request for the article item and
 * calls doService. It also keeps the request in a field so tests can read the attributes the
 * servlet set. Values stored by one run are read back by a later run in the same test.
 */
package com.brimeria.pagestudio.servlets;

import static org.junit.Assert.*;

import com.brimeria.client.IItem;
import com.brimeria.pagestudio.TestWebapp;
import com.brimeria.pagestudio.components.IComponentProperty;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ComponentFactoryServletTest {

	private TestWebapp web;
	private ComponentFactoryServlet servlet;
	/**
	 * Last request built by run; assertions read the instId, compHandlerId and invalidProperties
	 * attributes from it.
	 */
	private MockHttpServletRequest request;

	@Before
	public void setUp() throws Exception {
		web = new TestWebapp();
		servlet = web.init(new ComponentFactoryServlet());
	}

	/**
	 * Parameters come as name, value pairs; the request is wrapped as a page studio request for
	 * the article item and bypasses service().
	 */
	private MockHttpServletResponse run(String... parameters) throws Exception {
		request = web.request(parameters);
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.doService(web.pageStudioRequest(request, web.item(TestWebapp.ARTICLE_KEY)), response);
		return response;
	}

	private MockHttpServletResponse configure(String cid, String instId, String configuration, String... parameters) throws Exception {
		// Appends the four getComponent pairs after the caller's pairs. For example, heading, Hi
		// becomes heading, Hi, action, getComponent, cid, text, cInstId, c1, configuration,
		// storeProperties: 2 + 8 = 10 entries.
		String[] all = Arrays.copyOf(parameters, parameters.length + 8);
		System.arraycopy(new String[] {"action", "getComponent", "cid", cid, "cInstId", instId, "configuration", configuration}, 0, all, parameters.length, 8);
		return run(all);
	}

	/**
	 * Passes only when doService throws ServletException; any other exception escapes and fails
	 * the test.
	 */
	private void assertFails(String... parameters) throws Exception {
		try {
			run(parameters);
			fail("no error for " + Arrays.toString(parameters));
		} catch (ServletException expected) {
		}
	}

	@Test
	public void listsEveryParsedComponentAndOnlyMarkupOnesByType() throws Exception {
		String json = run("action", "getComponentListJSON").getContentAsString();
		assertTrue(json, json.contains("\"text\" : { \"type\": \"Component\", \"id\": \"text\", \"inclusionType\": \"include\", \"componentType\": \"configurable\", "
				+ "\"category\": \"Text\", \"name\": \"Text\", \"description\": \"A heading and a paragraph\", \"location\": \"/components/text/text.jsp\", "
				+ "\"icon\": \"/components/text/text.png\", \"thumbnail\": \"/images/text-thumb.png\", \"markup\": false }"));
		// banner has no icon, so its icon is written as null rather than left out; a component
		// with a broken definition is not listed at all.
		assertTrue(json, json.contains("\"location\": \"/components/banner/banner.jsp\", \"icon\": null"));
		assertTrue(json, json.contains("\"id\": \"quote\"") && json.contains("\"id\": \"form\"") && !json.contains("broken"));
		// With type=markup only markup components remain, so quote is listed and text, banner and
		// form are not.
		json = run("action", "getComponentListJSON", "type", "markup").getContentAsString();
		assertTrue(json, json.contains("\"id\": \"quote\"") && json.contains("\"markup\": true"));
		assertFalse(json, json.contains("\"id\": \"text\"") || json.contains("\"id\": \"banner\"") || json.contains("\"id\": \"form\""));
	}

	@Test
	public void getComponentForwardsToItsLocation() throws Exception {
		// An empty configuration value forwards to the component's location and sets the instance
		// id as the request attribute instId.
		assertEquals("/components/banner/banner.jsp", configure("banner", "b1", "").getForwardedUrl());
		assertEquals("b1", request.getAttribute("instId"));
		// An unknown cid raises ServletException.
		assertFails("action", "getComponent", "cid", "nosuch", "cInstId", "n1");
	}

	@Test
	public void displayConfiguratorIncludesHeaderConfiguratorAndFooter() throws Exception {
		// displayConfigurator includes three pages in order instead of forwarding: a shared
		// header, the component's own configurator, then a shared footer.
		assertEquals(Arrays.asList("/components/custom-property-capture-header.jsp", "/components/text/text-configurator.jsp",
				"/components/custom-property-capture-footer.jsp"), configure("text", "c1", "displayConfigurator").getIncludedUrls());
		assertEquals("text", request.getAttribute("compHandlerId"));
		assertEquals("/components/quote/quote-configurator.jsp", configure("quote", "q1", "displayConfigurator").getIncludedUrls().get(1));
	}

	@Test
	public void configuratorJSONDescribesEveryPropertyWithValueAndMetadata() throws Exception {
		// Values are stored first so the JSON below shows set values next to defaults; image 200
		// also brings in that item's name and keys as metadata.
		configure("text", "c1", "storeProperties", "heading", "Hi", "image", "200");
		String json = configure("text", "c1", "getConfiguratorJSON").getContentAsString();
		// Every attribute is written as a quoted string, including a null range or scope, the size
		// and the mandatory flag.
		assertTrue(json, json.contains("\"heading\" : { \"name\": \"heading\", \"type\": \"string\", \"range\": \"null\", \"scope\": \"null\", \"size\": \"10\", "
				+ "\"mandatory\": \"true\", \"defaultValue\": \"\", \"accept\": \"null\", \"value\": \"Hi\", \"metadata\": {} }"));
		assertTrue(json, json.contains("\"type\": \"numeric\", \"range\": \"null\", \"scope\": \"null\", \"size\": \"100\", \"mandatory\": \"false\", \"defaultValue\": \"3\""));
		assertTrue(json, json.contains("\"range\": \"plain|boxed\"") && json.contains("\"related\" : {"));
		assertTrue(json, json.contains("\"accept\": \"image/jpeg\", \"value\": \"200\", \"metadata\": { \"name\": \"Harbour\", \"key\":\"200\", \"originalKey\":\"200\" } }"));
		// The quote value sent with this request appears with its quotes and backslash escaped,
		// while the brace is left as it is.
		json = configure("quote", "q1", "getConfiguratorJSON", "quote", "Say \"hi\" \\ {").getContentAsString();
		assertTrue(json, json.contains("\"value\": \"Say \\\"hi\\\" \\\\ {\""));
	}

	@Test // valid values
	public void storePropertiesKeepsValidValuesAndForwardsToComponent() throws Exception {
		// Repeated tags parameters are joined with a pipe, so news and arts are stored as
		// news|arts; an empty related value is accepted.
		MockHttpServletResponse response = configure("text", "c1", "storeProperties", "heading", "Hi", "count", "7", "tags", "news", "tags", "arts", "related", "");
		assertEquals("/components/text/text.jsp", response.getForwardedUrl());
		String json = configure("text", "c1", "getConfiguratorJSON").getContentAsString();
		assertTrue(json, json.contains("\"value\": \"Hi\"") && json.contains("\"value\": \"7\"") && json.contains("\"value\": \"news|arts\""));
		// quote accepts the already-joined news|arts in one parameter and forwards to its own JSP.
		assertEquals("/components/quote/quote.jsp", configure("quote", "q1", "storeProperties", "markup", "true", "quote", "Q", "tags", "news|arts").getForwardedUrl());
		assertTrue(configure("quote", "q1", "getConfiguratorJSON").getContentAsString().contains("\"value\": \"news|arts\""));
	}

	@Test // invalid values
	@SuppressWarnings("unchecked")
	public void storePropertiesReportsInvalidProperties() throws Exception {
		// heading is reported although it was not sent, so a missing mandatory property counts as
		// invalid. count 101, style round, tag golf and image x are also rejected, while related
		// 200 passes.
		MockHttpServletResponse response = configure("text", "c1", "storeProperties", "count", "101", "style", "round", "tags", "golf", "image", "x", "related", "200");
		assertEquals(500, response.getStatus());
		assertNull(response.getForwardedUrl());
		// The invalid names come back as a JSON array in property order, with status 500 and no
		// forward.
		assertEquals("{ \"invalidProperties\": [ \"heading\",\"count\",\"style\",\"tags\",\"image\" ] }", response.getContentAsString());
		// A heading longer than its size of 10 (twelve characters here) and a non-numeric count
		// are both rejected.
		response = configure("text", "c1", "storeProperties", "heading", "Far too long", "count", "many");
		assertEquals("{ \"invalidProperties\": [ \"heading\",\"count\" ] }", response.getContentAsString());
		// One tag outside the allowed range rejects the whole tags value.
		response = configure("quote", "q1", "storeProperties", "markup", "true", "quote", "Q", "tags", "news|golf");
		assertEquals("{ \"invalidProperties\": [ \"tags\" ] }", response.getContentAsString());
		// form reports differently. It includes the invalid-properties page and passes the failing
		// properties in the request attribute invalidProperties; here only title is missing.
		response = configure("form", "f1", "storeProperties");
		assertEquals(Arrays.asList("/components/custom-invalid-properties-display.jsp"), response.getIncludedUrls());
		assertNull(response.getForwardedUrl());
		List<IComponentProperty> invalid = (List<IComponentProperty>) request.getAttribute("invalidProperties");
		assertEquals(1, invalid.size());
		assertEquals("title", invalid.get(0).getName());
	}

	@Test
	public void copyComponentCopiesStoredValues() throws Exception {
		configure("text", "c1", "storeProperties", "heading", "Hi", "tags", "news", "tags", "arts", "image", "200");
		// copyTarget names the source instance; c2 receives all of c1's stored values, including
		// the joined tags and the image key.
		run("action", "copyComponent", "cid", "text", "cInstId", "c2", "copyTarget", "c1");
		String json = configure("text", "c2", "getConfiguratorJSON").getContentAsString();
		assertTrue(json, json.contains("\"value\": \"Hi\"") && json.contains("\"value\": \"news|arts\"") && json.contains("\"value\": \"200\""));
	}

	@Test
	public void imageListHoldsOnlyInlineImages() throws Exception {
		IItem image = web.item(TestWebapp.IMAGE_KEY);
		image.edit();
		// The alt text is given quotes so the test can check they are escaped in the JSON.
		image.setFieldValue("alttext", "A \"picture\"");
		image.saveChanges();
		// Only the image item is listed, keyed by its id, with src taken from the item's URL.
		assertEquals("{\"200\" : { \"id\": \"200\", \"name\": \"Harbour\", \"src\": \"" + web.item(TestWebapp.IMAGE_KEY).getUrl()
				+ "\", \"type\": \"Image\", \"mediatype\": \"image/jpeg\", \"alt\": \"A \\\"picture\\\"\" }}", run("action", "getImageListJSON").getContentAsString());
	}

	@Test // an outside host is reached through a proxy on this machine, a host of this machine not at all
	public void externalScriptIsFetchedFromOutsideHostsOnly() throws Exception {
		// Counts the requests that reach the script, so the test can prove that only one fetch got
		// through.
		AtomicInteger served = new AtomicInteger();
		// Port 0 lets the system pick a free port; here is the only address on this machine that
		// the test uses.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String here = "http://127.0.0.1:" + proxy.getAddress().getPort();
		proxy.createContext("/x.js", exchange -> {
			served.incrementAndGet();
			byte[] body = "var x = 1;\nalert(x);\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		proxy.createContext("/moved.js", exchange -> {
			exchange.getResponseHeaders().add("Location", here + "/x.js");
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		proxy.start();
		ProxySelector original = ProxySelector.getDefault();
		// Routes every URI through the local server acting as an HTTP proxy, so the outside host
		// never has to exist; the previous selector is restored in finally.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, proxy.getAddress()));
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			String outside = "http://192.0.2.10"; // a documentation address, answered by the proxy
			String body = run("action", "getExternalScript", "url", outside + "/x.js").getContentAsString();
			assertTrue(body, body.contains("var x = 1;") && body.contains("alert(x);"));
			// A 404 from the proxy, a redirect and a direct address on this machine each raise
			// ServletException.
			assertFails("action", "getExternalScript", "url", outside + "/none.js");
			assertFails("action", "getExternalScript", "url", outside + "/moved.js");
			assertFails("action", "getExternalScript", "url", here + "/x.js");
			// One served request shows that the redirect target was not followed and the local
			// address was not fetched.
			assertEquals(1, served.get());
		} finally {
			ProxySelector.setDefault(original);
			proxy.stop(0);
		}
	}
}
