/*
 * Exercises ConfigurationEntryFactory along its three entry paths: request parameters (plain and
 * markup form), strings, and XML. Each test runs against a new TestWebapp with the editor logged
 * in. Item keys are resolved against the seeded repository, so name and original-key metadata come
 * from real items.
 */
package com.brimeria.pagestudio.components.configuration;

import static com.brimeria.pagestudio.components.configuration.ConfigurationEntryFactory.*;
import static org.junit.Assert.*;

import com.brimeria.pagestudio.TestWebapp;
import com.brimeria.pagestudio.components.ComponentProperty;
import com.brimeria.pagestudio.servlets.PageStudioRequest;

import java.io.StringReader;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class ConfigurationEntryFactoryTest {

	private TestWebapp web;

	@Before
	public void setUp() throws Exception {
		// A new web application for each test, so session state and publishers never carry over
		// between tests.
		web = new TestWebapp();
	}

	private PageStudioRequest request(String... parameters) throws Exception {
		return web.pageStudioRequest(web.request(parameters), web.item(TestWebapp.ARTICLE_KEY));
	}

	/**
	 * Only name, type and range are set; the other attributes keep ComponentProperty's defaults,
	 * so the property is not mandatory.
	 */
	private static ComponentProperty property(String name, String type, String range) {
		ComponentProperty property = new ComponentProperty();
		property.setName(name);
		property.setType(type);
		property.setRange(range);
		return property;
	}

	/**
	 * Passes only when InvalidPropertyException is thrown; any other exception makes the test
	 * error.
	 */
	private void assertInvalid(ComponentProperty property, PageStudioRequest request) {
		try {
			createEntryFromRequest("c1", property, request);
			fail(property.getName() + " accepted");
		} catch (InvalidPropertyException expected) {
		}
	}

	@Test // repeated parameters, with item metadata read from the repository
	public void requestFormBuildsEveryEntryType() throws Exception {
		// Repeated names give multi-valued parameters: "l" carries b then a, "kl" carries 200, 101
		// and 999, and "bad" has a non-numeric value.
		PageStudioRequest request = request("s", "Hi", "l", "b", "l", "a", "k", "200", "kl", "200", "kl", "101", "kl", "999", "bad", "x");
		IConfigurationEntry entry = createEntryFromRequest("c1", property("s", "string", null), request);
		assertEquals("Hi", entry.getStringValue());
		// A string entry has no item metadata, so its metadata is the empty JSON object.
		assertEquals("{}", entry.getMetadata(request));
		entry = createEntryFromRequest("c1", property("l", "list", "a|b"), request);
		// The list keeps the request's order (b, a), not the range's order, and its string value
		// joins the values with "|".
		assertEquals(Arrays.asList("b", "a"), Arrays.asList(entry.getListValue()));
		assertEquals("b|a", entry.getStringValue());
		entry = createEntryFromRequest("c1", property("k", "itemKey", null), request);
		assertEquals("200", entry.getItemKeyValue().getKey());
		assertEquals("{ \"name\": \"Harbour\", \"key\":\"200\", \"originalKey\":\"200\" }", entry.getMetadata(request));
		entry = createEntryFromRequest("c1", property("k", "itemKey", null), request("k", "999"));
		// Key 999 matches no item; the metadata keeps the key but gives an empty name and original
		// key instead of failing.
		assertEquals("{ \"name\": \"\", \"key\":\"999\", \"originalKey\":\"\" }", entry.getMetadata(request));
		entry = createEntryFromRequest("c1", property("kl", "itemKeyList", null), request);
		assertEquals("200|101|999", entry.getStringValue());
		// Unresolved keys keep their position in each array, holding "" where the name and
		// original key would be.
		assertEquals("{ \"names\": [\"Harbour\",\"Related\",\"\"], \"keys\": [\"200\",\"101\",\"999\"], \"originalKeys\": [\"200\",\"101\",\"\"] }",
				entry.getMetadata(request));
		// "b" is not in the range "a", so the whole list is rejected.
		assertInvalid(property("l", "list", "a"), request);
		assertInvalid(property("bad", "itemKey", null), request);
	}

	@Test // one "|"-joined parameter per list, validated item by item
	public void markupFormSplitsListsAndValidates() throws Exception {
		// With markup=true each parameter holds the whole value, with list values joined by "|". A
		// string property therefore keeps "a|b" literally.
		PageStudioRequest request = request("markup", "true", "s", "a|b", "l", "b|a", "kl", "200|101", "k", "x");
		assertEquals("a|b", createEntryFromRequest("c1", property("s", "string", null), request).getStringValue());
		assertEquals(Arrays.asList("b", "a"), Arrays.asList(createEntryFromRequest("c1", property("l", "list", "a|b"), request).getListValue()));
		// "200|101" is split into two item keys.
		assertEquals(2, createEntryFromRequest("c1", property("kl", "itemKeyList", null), request).getItemKeyListValue().length);
		assertInvalid(property("l", "list", "a"), request);
		assertInvalid(property("k", "itemKey", null), request);
	}

	@Test // getXMLEntry and createEntryFromXML give back the same entry
	public void xmlEntriesRoundTrip() throws Exception {
		// The string value holds &, < and quotes to check that XML escaping survives a parse. The
		// "unknown" type checks how unrecognised types are handled.
		IConfigurationEntry[] entries = {createEntryFromString("string", "c1", "text", "<a & 'b'>"), createEntryFromString("list", "c1", "tags", "x|y"),
				createEntryFromString("itemKey", "c1", "image", "200"), createEntryFromString("itemKeyList", "c1", "related", "200|101"),
				createEntryFromString("unknown", "c1", "other", "o")};
		// The expected type attributes; the "unknown" entry is written back as a "string".
		String[] types = {"string", "list", "itemKey", "itemKeyList", "string"};
		for (int i = 0; i < entries.length; i++) {
			Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(entries[i].getXMLEntry()))).getDocumentElement();
			assertEquals(types[i], element.getAttribute("type"));
			IConfigurationEntry read = createEntryFromXML(element.getAttribute("type"), element.getAttribute("instId"), element.getTextContent());
			// A round trip must keep the entry class, instance id, property name and string value.
			assertEquals(entries[i].getClass(), read.getClass());
			assertEquals("c1", read.getInstId());
			assertEquals(entries[i].getPropertyName(), read.getPropertyName());
			assertEquals(entries[i].getStringValue(), read.getStringValue());
		}
	}
}
