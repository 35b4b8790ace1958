/*
 * Tests saving page layouts by type and by view through the save servlet, and reading them back
 * with loadLayout. A save stores the XML as the binary content of a layout item under
 * page-studio-layouts/. It also stores the values of the instances named in the XML in a
 * componentConfigurations field. loadLayout returns the chosen layout behind a marker and restores
 * those values into the session's property publishers. Each test starts from a fresh TestWebapp in
 * setUp, and each save builds a new servlet.
 */
package com.brimeria.pagestudio.servlets;

import static org.junit.Assert.*;

import com.brimeria.client.IItem;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;
import com.brimeria.pagestudio.Page;
import com.brimeria.pagestudio.Session;
import com.brimeria.pagestudio.TestWebapp;
import com.brimeria.pagestudio.utils.PropertyPublisher;

import java.io.ByteArrayInputStream;
import java.util.Scanner;

import javax.servlet.ServletException;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

public class SaveOverlayServletTest {

	/**
	 * Item names that the saves in these tests produce for the article item and view key; MARK is
	 * what loadLayout puts before any stored XML.
	 */
	private static final String DIR = "page-studio-layouts/", BY_TYPE = "ps-layout-by-type-key-20-5",
			BY_VIEW = "ps-layout-by-view-key-100-5-1", MARK = "<!-- Page Studio Layout -->\n";
	private TestWebapp w;
	private IItem item;
	/**
	 * Request used by the last load, kept so tests can read the overlayXML attribute set on it.
	 */
	private MockHttpServletRequest loaded;

	@Before
	public void setUp() throws Exception {
		w = new TestWebapp();
		item = w.item(TestWebapp.ARTICLE_KEY);
	}

	private void save(IItem requestItem, String... params) throws Exception {
		w.init(new SaveOverlayServlet()).doService(w.pageStudioRequest(w.request(params), requestItem), new MockHttpServletResponse());
	}

	private void save(String method, String xml) throws Exception {
		save(item, "action", "save", "method", method, "viewKey", TestWebapp.VIEW_KEY, "xml", xml);
	}

	/**
	 * Publisher for one text instance in the session; tests set values on it before a save and
	 * read them after a load.
	 */
	private PropertyPublisher pub(String instId) {
		return Session.instance(w.session).getPropertyPublisher("100", "text", instId);
	}

	private String heading(String instId) {
		// Returns null when the heading entry is absent, which is how a publisher cleared by a
		// load shows.
		return pub(instId).getConfigurationEntry("heading") == null ? null : pub(instId).getConfigurationEntry("heading").getStringValue();
	}

	private IItem layout(String name) throws Exception {
		return item.getHost().getItem(DIR + name);
	}

	private static String content(IItem layout) throws Exception {
		Scanner s = new Scanner(layout.getBinaryContent().getContentStream(), "UTF-8").useDelimiter("\\A");
		// An empty stream has no token, so an empty layout reads as the empty string instead of
		// throwing.
		return s.hasNext() ? s.next() : "";
	}

	private String load(String viewKey) throws Exception {
		loaded = w.request();
		MockPageContext pc = w.pageContext(loaded, item, new MockHttpServletResponse());
		pc.setAttribute("requestItem", item);
		// loadLayout takes the item from the requestItem page attribute set just above.
		return w.pageStudio.loadLayout(pc, viewKey);
	}

	// A layout under a name no save method writes, made straight in the stand-in.
	private void create(String name, String xml) throws Exception {
		IItem made = w.ms.createItem(w.ctx, w.ms.getType(w.ctx, "PageStudioLayout", item.getSite().getKey()).getKey(), name, item.getHost(), item.getSite());
		made.bindToItem(layout("").getKey(), true, null);
		// The XML is written as UTF-8 bytes with their exact byte length, which matters once the
		// text holds non-ASCII characters.
		made.setBinaryContent(new ByteArrayInputStream(xml.getBytes("UTF-8")), xml.getBytes("UTF-8").length);
		made.saveChanges();
	}

	// Type layout stored with the values of the named instances only; a second save overwrites it.
	@Test
	public void saveByTypeStoresXmlAndNamedConfigurations() throws Exception {
		pub("c1").setProperty("heading", "Hello");
		pub("c2").setProperty("heading", "Other");
		save("save-by-type", "<page><overlay id=\"c1\"/></page>");
		IItem saved = layout(BY_TYPE);
		assertEquals("<page><overlay id=\"c1\"/></page>", content(saved));
		String field = saved.getFieldValue("componentConfigurations");
		// Only c1 is named in the XML, so c2's value is left out even though it was set.
		assertTrue(field, field.contains("<property instId='c1-heading' type='string'>Hello</property>"));
		assertFalse(field, field.contains("c2-"));

		save("save-by-type", "<page><overlay id=\"c2\"/></page>");
		IItem again = layout(BY_TYPE);
		// The second save keeps the same item key rather than making a new item, and its field
		// holds only the newly named instance.
		assertEquals(saved.getKey().getKey(), again.getKey().getKey());
		assertEquals("<page><overlay id=\"c2\"/></page>", content(again));
		field = again.getFieldValue("componentConfigurations");
		assertTrue(field, field.contains("Other") && !field.contains("c1-"));
	}

	// A view save is stored per item, view and version, and loadLayout prefers it to the type layout.
	@Test
	public void saveByViewIsLoadedOverTypeLayout() throws Exception {
		save("save-by-type", "<type/>");
		// Non-ASCII text checks that the XML is stored and read back as UTF-8.
		save("save-by-view", "<view>Café – ☕</view>");
		assertEquals("<view>Café – ☕</view>", content(layout(BY_VIEW)));
		assertEquals(MARK + "<view>Café – ☕</view>", load(TestWebapp.VIEW_KEY));
	}

	// loadLayout returns the overlay, sets overlayXML and a Page with view values over type values.
	@Test
	public void loadLayoutRestoresOverlayAndValues() throws Exception {
		pub("c1").setProperty("heading", "Stale");
		// With no stored layout, load returns an empty string, sets no overlayXML and leaves c1
		// without a heading.
		assertEquals("", load(TestWebapp.VIEW_KEY));
		assertNull(loaded.getAttribute("overlayXML"));
		assertNull(heading("c1"));

		pub("c1").setProperty("heading", "TypeOnly");
		pub("c2").setProperty("heading", "TypeC2");
		save("save-by-type", "<t id=\"c1\"/><t id=\"c2\"/>");
		pub("c2").setProperty("heading", "ViewC2");
		save("save-by-view", "<v id=\"c2\"/>");
		Session.instance(w.session).setPage(item, new Page());

		assertEquals(MARK + "<v id=\"c2\"/>", load(TestWebapp.VIEW_KEY));
		assertEquals("<v id=\"c2\"/>", loaded.getAttribute("overlayXML"));
		// c1 is only in the type layout and keeps its type value; c2 is in both and takes the view
		// value.
		assertEquals("TypeOnly", heading("c1"));
		assertEquals("ViewC2", heading("c2"));
	}

	// Unknown method, missing xml, no request item, and a layout locked through another handle.
	@Test
	public void errors() throws Exception {
		// An unknown method saves nothing, so looking up either name throws ResourceException.
		save("save-by-nothing", "<x/>");
		for (String name : new String[] {BY_TYPE, BY_VIEW}) {
			try {
				layout(name);
				fail(name + " saved");
			} catch (ResourceException expected) {
			}
		}
		try {
			// Without xml, the servlet throws with this fixed message.
			save(item, "action", "save", "method", "save-by-type", "viewKey", "5");
			fail("no xml");
		} catch (ServletException e) {
			assertEquals("The supplied save parameters were invalid.", e.getMessage());
		}
		try {
			// A null request item gives its own message, even for an action other than save.
			save(null, "action", "list");
			fail("no item");
		} catch (ServletException e) {
			assertEquals("The request item was not available", e.getMessage());
		}
		save("save-by-type", "<first/>");
		// Opening the saved layout for editing holds a lock, so the next save throws LockException
		// and the first content survives.
		layout(BY_TYPE).edit();
		try {
			save("save-by-type", "<second/>");
			fail("saved over a lock");
		} catch (LockException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("locked by another user"));
			MockHttpServletResponse res = new MockHttpServletResponse();
			new SaveOverlayServlet().outputException(e, res);
			// The LockException is reported in X-JSON with type Lock.
			assertTrue(res.getHeader("X-JSON"), res.getHeader("X-JSON").contains("\"exceptionType\": \"Lock\""));
		}
		assertEquals("<first/>", content(layout(BY_TYPE)));
	}

	// Names tried in order: view saves over item layouts over type-and-view over type, versions walking down.
	@Test
	public void layoutNamesTriedInOrder() throws Exception {
		create("ps-layout-by-type-key-20", "<type/>");
		// A type layout without a view part is found when nothing more specific exists.
		assertEquals(MARK + "<type/>", load(TestWebapp.VIEW_KEY));
		save("save-by-type", "<typeView/>");
		// The type-and-view layout written by save-by-type beats the plain type layout.
		assertEquals(MARK + "<typeView/>", load(TestWebapp.VIEW_KEY));
		create("ps-layout-by-item-key-100-1", "<item/>");
		// An item layout beats the type-and-view layout.
		assertEquals(MARK + "<item/>", load(TestWebapp.VIEW_KEY));
		save("save-by-view", "<view/>");
		assertEquals(MARK + "<view/>", load(TestWebapp.VIEW_KEY));
		// Another view key has no view save, so it falls back to the item layout.
		assertEquals(MARK + "<item/>", load("1"));
		item = w.item(102); // version 3 of the same original walks down to the version 1 names
		assertEquals(MARK + "<view/>", load(TestWebapp.VIEW_KEY));
		assertEquals(MARK + "<item/>", load("1"));
	}
}
