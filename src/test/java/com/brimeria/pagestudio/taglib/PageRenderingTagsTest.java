/*
 * Exercises the page-rendering JSP tags and the Transformer against a TestWebapp, checking the
 * HTML each one writes, the JSPs it includes and the property publishers it leaves in the session.
 * A test first stores a layout with per-instance values through save, or changes item fields
 * through setField, and then calls open to build a fresh request, response and MockPageContext;
 * tag binds a tag to that context. The area, overlay and component checks run InitTag first, since
 * the overlay tag is expected to write an empty page until InitTag has loaded the layout. The
 * overridden include writes "{cid instId}" from the request, so a component's inclusion shows up
 * in the text as well as in getIncludedUrls.
 */
package com.brimeria.pagestudio.taglib;

import static org.junit.Assert.*;

import com.brimeria.client.IItem;
import com.brimeria.pagestudio.IPageStudio;
import com.brimeria.pagestudio.PageStudio;
import com.brimeria.pagestudio.Session;
import com.brimeria.pagestudio.TestWebapp;
import com.brimeria.pagestudio.components.configuration.IConfigurationEntry;
import com.brimeria.pagestudio.components.configuration.StringConfigurationEntry;
import com.brimeria.pagestudio.utils.ConfigurationMap;
import com.brimeria.pagestudio.utils.PropertyPublisher;
import com.brimeria.pagestudio.utils.Transformer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

public class PageRenderingTagsTest {

	/**
	 * One area 'main' whose overlay c1 holds three field cells and the component t1, and an area
	 * 'ps_no_id' whose overlay 'orig' must stay out of main's output.
	 */
	private static final String LAYOUT = "<page><area id='main'><overlay id='c1' class='col' style='width: 50%'>"
			+ "<field type='Field' name='title' id='f1'></field><field type='Field' name='200' id='i1'></field>"
			+ "<field type='Field' name='body' id='b1'></field>"
			+ "<field type='Component' id='t1' cid='text' location='/components/text/text.jsp' name='Text'></field>"
			+ "</overlay></area><area id='ps_no_id'><overlay id='orig'></overlay></area></page>";
	/**
	 * The attributes are expected to become the configuration of instance q1; "news|arts" becomes
	 * the list {"news", "arts"}, and the body "old" is replaced by what the include writes,
	 * "{quote q1}".
	 */
	private static final String QUOTE = "<ps-component cid=\"quote\" instId=\"q1\" quote=\"Hi\" tags=\"news|arts\">old</ps-component>";
	private static final String TEXT_JSP = "/components/text/text.jsp";

	/**
	 * insituArea swaps this for other webapps, and save, setField, open and publisher all read it,
	 * so they act on whichever webapp was set last.
	 */
	private TestWebapp w;
	private MockHttpServletRequest req;
	private MockHttpServletResponse res;
	private MockPageContext pc;

	@Before
	public void setUp() throws Exception {
		w = new TestWebapp();
	}

	// init then area: cells, field values, inline image and component of the named area only
	@Test
	public void areaRendersTheItemsOverlay() throws Exception {
		save(LAYOUT, "t1", "heading", "Stored");
		// The apostrophe and angle brackets are expected back escaped in the alt attribute as
		// &#39;, &lt; and &gt;.
		setField(TestWebapp.IMAGE_KEY, "alttext", "Tom's <boat>");
		open();
		InitTag init = tag(new InitTag());
		init.doStartTag();
		String html = area("main", null);
		assertTrue(html.startsWith("<div id='main' style='" + PageStudio.STYLE_PAGEAREA + "'>"));
		assertTrue(html.contains("<div id='c1'  class='ps_cell col'  style='float: left; word-wrap: break-word;width: 50%' >"));
		assertTrue(html.contains("width: 100%;'>Welcome</div>"));
		assertTrue(html.contains("width: 100%;'>This is the body of the first article.</div>"));
		assertTrue(html.contains("<img src='/harbour.jpg' style='max-width: 100%;' alt='Tom&#39;s &lt;boat&gt;' /></div>"));
		assertTrue(html.contains("<div id='t1' class='ps_component ps_cell_item'>{text t1}</div>"));
		// Exactly one include, the component JSP of t1.
		assertEquals(Collections.singletonList(TEXT_JSP), res.getIncludedUrls());
		assertFalse(html.contains("orig"));
		licence(init);
		licence(tag(new AreaTag()));
	}

	// overlay: the request's overlay XML, or an empty page before any is loaded
	@Test
	public void overlayWritesTheOverlayXml() throws Exception {
		save(LAYOUT, "t1", "heading", "Stored");
		open();
		OverlayTag overlay = tag(new OverlayTag());
		overlay.doStartTag();
		// Before InitTag has run, the tag writes an empty page.
		assertEquals("<page></page>", res.getContentAsString().trim());
		tag(new InitTag()).doStartTag();
		// Clears the first output so that only the second write is compared.
		res.reset();
		overlay.doStartTag();
		assertEquals(LAYOUT, res.getContentAsString().trim());
		licence(overlay);
	}

	// component, in the JSP the area includes: the instance's publisher with its stored values
	@Test
	public void componentExposesTheStoredValues() throws Exception {
		save(LAYOUT, "t1", "heading", "Stored");
		open();
		tag(new InitTag()).doStartTag();
		area("main", null);
		ComponentTag component = tag(new ComponentTag());
		component.doStartTag();
		// Expected to be the publisher of t1, the component that area("main") included just
		// before, carrying the value stored by save.
		PropertyPublisher publisher = (PropertyPublisher) pc.getAttribute("propertyPublisher");
		assertEquals("t1", publisher.getInstId());
		assertEquals("Stored", publisher.getConfigurationEntry("heading").getStringValue());
		licence(component);
	}

	// field tag: markup component contents replaced by their output; in situ wrapped in the itemfield span
	@Test
	public void fieldTagRendersMarkupComponents() throws Exception {
		setField(TestWebapp.ARTICLE_KEY, "body", "<p>A " + QUOTE + " B</p>");
		open();
		PageStudioMarkupTag field = tag(new PageStudioMarkupTag());
		field.setName("body");
		field.doStartTag();
		// The markup stays as it was, apart from the component body, which is replaced by the
		// include's output.
		String rendered = "<p>A " + QUOTE.replace("old", "{quote q1}") + " B</p>";
		assertEquals(rendered, res.getContentAsString());
		assertEquals(Collections.singletonList("/components/quote/quote.jsp"), res.getIncludedUrls());
		IConfigurationEntry tags = publisher("quote", "q1").getConfigurationEntry("tags");
		assertEquals("Hi", publisher("quote", "q1").getConfigurationEntry("quote").getStringValue());
		assertArrayEquals(new String[] { "news", "arts" }, tags.getListValue());
		licence(field);
		// Same tag, rebound to the new page context; with in-situ editing on, the output is
		// expected to be wrapped in the itemfield span.
		open("ms-in-situ-editing", "true");
		tag(field).doStartTag();
		assertEquals("<span mstagname=\"itemfield\" itemid=\"100\" fieldname=\"Body\">" + rendered + "</span>", res.getContentAsString());
	}

	// templateComponent: params fill the values not stored yet, then the component is included
	@Test
	public void templateComponentIncludesWithItsParams() throws Exception {
		save(LAYOUT, "t1", "heading", "Stored");
		open();
		tag(new InitTag()).doStartTag();
		TemplateComponentTag template = tag(new TemplateComponentTag());
		template.setCid("text");
		template.setId("t1");
		// EVAL_BODY_INCLUDE lets the nested param tags run before doEndTag.
		assertEquals(Tag.EVAL_BODY_INCLUDE, template.doStartTag());
		ParamTag param = param(template, "heading", "Param");
		param(template, "style", "boxed");
		// The values and the include are checked only after doEndTag has run on both tags, though
		// doEndTag throws the licence exception.
		licence(template);
		licence(param);
		// The stored "heading" wins over its param, while "style", which was never stored, takes
		// the param's value.
		assertEquals("Stored", publisher("text", "t1").getConfigurationEntry("heading").getStringValue());
		assertEquals("boxed", publisher("text", "t1").getConfigurationEntry("style").getStringValue());
		assertEquals(Collections.singletonList(TEXT_JSP), res.getIncludedUrls());
		assertEquals("{text t1}", res.getContentAsString());
		// The current instance id is expected to be cleared from the request after the tag has
		// run.
		assertNull(req.getAttribute("current_component_inst_id"));
	}

	// selectItem: the property's accept types, "All" for a property without any and for no such property
	@Test
	public void selectItemWritesTheAcceptTypes() throws Exception {
		open();
		// The "image" property of cid "text" is expected to accept "image/jpeg".
		SelectItemTag select = selectItem("image");
		select.setLabel("Pick");
		select.doStartTag();
		assertEquals("<button id='ps_select_item_button_image' class='ps_select_item_button' onclick='var ps = window.PageStudio"
				+ " || window.top.PageStudio; if(ps) { ps.openItemPicker(\"image/jpeg\", cb); } event.returnValue = false;"
				+ " return false;'>Pick</button>", res.getContentAsString());
		// "heading" has no accept types and "none" is no property of the component; both are
		// expected to fall back to "All".
		for (String name : new String[] { "heading", "none" }) {
			res.reset();
			selectItem(name).doStartTag();
			assertTrue(res.getContentAsString().contains("openItemPicker(\"All\", cb)"));
		}
		licence(select);
	}

	// Transformer: the older format, attribute values escaped, every div closed, the markup returned too
	@Test
	public void transformerRendersTheOlderFormat() throws Exception {
		open();
		// The older format nests fields in containerOverlay and overlay, with lower-case field
		// types and entity-encoded attribute values.
		String returned = transform("<page><containerOverlay id='k' class='x&quot;y'><overlay id='o&apos;1' style='a&lt;b'><fields>"
				+ "<field type='field' name='title' id='f'/><field type='field' name='Harbour'/>"
				+ "<field type='component' id='c' cid='text' location='" + TEXT_JSP + "' title='T&amp;&quot;'/>"
				+ "</fields></overlay></containerOverlay></page>");
		String html = res.getContentAsString();
		// Entities are decoded on parsing and escaped again on output: &quot; and &lt; come back
		// the same, and &apos; becomes &#39;. The container gets the class overContainer and the
		// overlay the class overlay.
		assertTrue(html.contains("<div id='k'  class='overContainer x&quot;y'  style='' ><div id='o&#39;1'  class='overlay'  style='a&lt;b' >"));
		assertTrue(html.contains("<div id='f'  name='title'  class='field' >Welcome</div>"));
		// A field without an id is written with id=''.
		assertTrue(html.contains("<div id=''  name='Harbour'  class='field' ><img src='/harbour.jpg' alt='A picture' /></div>"));
		assertTrue(html.contains("<div id='c'  cid='text'  location='" + TEXT_JSP + "'  title='T&amp;&quot;'  class='field' >"));
		assertEquals(Collections.singletonList(TEXT_JSP), res.getIncludedUrls());
		assertBalanced(html);
		// The request holds no cid or instId here, so the include writes "{null null}" to the
		// page; the returned markup lacks that text.
		assertEquals(html.replace("{null null}", ""), returned);
	}

	// which area is current: page-level cells without id, ps_no_id for original, none for an unknown id; no text of another
	@Test
	public void theAreaTagPicksItsArea() throws Exception {
		open();
		tag(new InitTag()).doStartTag();
		// With no layout saved on this fresh webapp, the area writes nothing.
		assertEquals("", area("main", null));
		save("<page><overlay id='top'>top-text</overlay><area id='main'><overlay id='m'>m-text</overlay></area>"
				+ "<area id='ps_no_id'><overlay id='orig'>orig-text</overlay></area></page>", "x", "heading", "");
		open();
		tag(new InitTag()).doStartTag();
		// No id selects the page-level cells, "main" selects its own, original="true" adds the
		// ps_no_id area, and an unknown id selects nothing.
		assertEquals(Arrays.asList(true, false, false), cells(area(null, null)));
		assertEquals(Arrays.asList(false, true, false), cells(area("main", "false")));
		assertEquals(Arrays.asList(true, false, true), cells(area(null, "true")));
		assertEquals(Arrays.asList(false, false, false), cells(area("none", null)));
	}

	// in situ: editing attributes and spans when asked, and with a user group only for its members
	@Test
	public void inSituGrantedAndRefusedByGroup() throws Exception {
		setField(TestWebapp.ARTICLE_KEY, "body", QUOTE);
		String html = insituArea(w, "true");
		assertTrue(html.contains(" name='title' fadehandled='true'><span mstagname=\"itemfield\"  style=\"\"  itemid=\"100\""
				+ " fieldname=\"Title\" class=\"page-studio-insitu-field\">Welcome</span></div>"));
		assertTrue(html.contains("fieldname=\"Body\" class=\"page-studio-insitu-field\">" + QUOTE + "</span>"));
		assertEquals("Hi", publisher("quote", "q1").getConfigurationEntry("quote").getStringValue());
		assertTrue(html.contains("<div id='t1' class='ps_component ps_cell_item' cid='text'  name='Text'  location='" + TEXT_JSP
				+ "' fadehandled='true'"));
		assertEquals(Collections.singletonList(TEXT_JSP), res.getIncludedUrls());
		// With a user group configured, editing is expected to be granted under "Page Studio
		// Editors" and refused under "Other Group", which still renders the field values.
		assertTrue(insituArea(new TestWebapp("page-studio-user-group", "Page Studio Editors"), "true").contains("fadehandled"));
		html = insituArea(new TestWebapp("page-studio-user-group", "Other Group"), "true");
		assertTrue(html.contains("Welcome") && !html.contains("fadehandled") && !html.contains("mstagname"));
		// The flag set to false gives no editing attributes.
		assertFalse(insituArea(new TestWebapp(), "false").contains("fadehandled"));
	}

	// a field that is not on the item, or a component without id, opens no div and closes none
	@Test
	public void aFieldThatIsNotOnTheItem() throws Exception {
		// A field not on the item, a component without an id, and a field without a type are each
		// expected to write nothing, leaving only the last field, title.
		save("<page><area id='main'><overlay id='c1'><field type='Field' name='nope'></field><field type='Component' cid='text'"
				+ " location='" + TEXT_JSP + "'></field><field name='title'></field><field type='Field' name='title'></field>"
				+ "</overlay></area></page>", "x", "heading", "");
		open();
		tag(new InitTag()).doStartTag();
		String html = area("main", null);
		assertBalanced(html);
		// The output ends with the title cell, and the component without an id is never included.
		assertTrue(html.endsWith("width: 100%;'>Welcome</div>\n</div>\n\n</div>"));
		assertEquals(Collections.emptyList(), res.getIncludedUrls());
		res.reset();
		// The same three cases in the older format, through the Transformer.
		transform("<page><overlay id='o'><field type='field' name='nope'/><field type='component' location='" + TEXT_JSP
				+ "'/><field type='field' name='title'/></overlay></page>");
		assertBalanced(res.getContentAsString());
		assertTrue(res.getContentAsString().contains("class='field' >Welcome</div>\n</div>\n"));
	}

	/**
	 * Values are keyed by instance id, then by property name, and saved with the layout for the
	 * article item under VIEW_KEY.
	 */
	private void save(String xml, String instId, String name, String value) throws Exception {
		ConfigurationMap values = new ConfigurationMap();
		values.put(instId, Collections.<String, IConfigurationEntry>singletonMap(name, new StringConfigurationEntry(instId, name, value)));
		w.pageStudio.saveLayoutDetails(w.ctx, IPageStudio.SAVE_METHOD.TYPE, TestWebapp.VIEW_KEY, w.item(TestWebapp.ARTICLE_KEY), xml, values);
	}

	/**
	 * The stub item refuses setFieldValue with a LockException until edit() has opened an edit,
	 * and saveChanges makes the change visible to other handles.
	 */
	private void setField(int key, String name, String value) throws Exception {
		IItem item = w.item(key);
		item.edit();
		item.setFieldValue(name, value);
		item.saveChanges();
	}

	// a page context whose includes write "{cid instId}" as the request holds them
	private void open(String... parameters) throws Exception {
		req = w.request(parameters);
		// A new response each time, so content and included URLs start empty.
		res = new MockHttpServletResponse();
		w.pageContext(req, w.item(TestWebapp.ARTICLE_KEY), res);
		pc = new MockPageContext(w.servletContext, req, res) {
			@Override
			public void include(String path) throws ServletException, IOException {
				super.include(path);
				// Written after super.include, which records the URL, so the output shows the cid
				// and instId the request held when the include ran.
				getOut().write("{" + req.getAttribute("cid") + " " + req.getAttribute("instId") + "}");
			}
		};
	}

	/**
	 * Binds to the current pc, so a tag kept across a later open() must be passed through here
	 * again.
	 */
	private <T extends TagSupport> T tag(T tag) {
		tag.setPageContext(pc);
		return tag;
	}

	private String area(String id, String original) throws Exception {
		// Only the text this call adds is returned, since the length is taken before the tag runs.
		int from = res.getContentAsString().length();
		AreaTag area = tag(new AreaTag());
		area.setId(id);
		area.setOriginal(original);
		area.doStartTag();
		return res.getContentAsString().substring(from);
	}

	private String insituArea(TestWebapp webapp, String flag) throws Exception {
		w = webapp;
		save(LAYOUT, "t1", "heading", "Stored");
		open("ms-in-situ-editing", flag);
		tag(new InitTag()).doStartTag();
		return area("main", null);
	}

	private ParamTag param(TemplateComponentTag parent, String name, String value) throws Exception {
		ParamTag param = tag(new ParamTag());
		// The parent link is what ties the param to its template tag.
		param.setParent(parent);
		param.setName(name);
		param.setValue(value);
		param.doStartTag();
		return param;
	}

	private SelectItemTag selectItem(String name) {
		SelectItemTag select = tag(new SelectItemTag());
		select.setCid("text");
		select.setName(name);
		select.setCallback("cb");
		return select;
	}

	private String transform(String xml) throws Exception {
		// The field values the Transformer writes are expected to come from this item.
		pc.setAttribute("requestItem", w.item(TestWebapp.ARTICLE_KEY));
		return new Transformer(pc, pc.getOut()).overlayToHtml(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	private PropertyPublisher publisher(String cid, String instId) {
		// Publishers are looked up by the article key as a string, the cid and the instance id, in
		// w's session.
		return Session.instance(w.session).getPropertyPublisher(String.valueOf(TestWebapp.ARTICLE_KEY), cid, instId);
	}

	// a cell is counted when it or its text is there
	private static java.util.List<Boolean> cells(String html) {
		// Gives three flags, for 'top', 'm' and 'orig', each found by its quoted id or by its
		// text.
		return Arrays.asList(html.contains("'top'") || html.contains("top-text"), html.contains("'m'") || html.contains("m-text"),
				html.contains("'orig'") || html.contains("orig-text"));
	}

	private static void assertBalanced(String html) {
		// With the -1 limit, trailing empty strings are kept, so each count is its number of
		// occurrences plus one; "<div></div>" gives 2 and 2, while an unclosed div gives 2 and 1.
		assertEquals(html, html.split("<div", -1).length, html.split("</div>", -1).length);
	}

	private static void licence(Tag tag) {
		// Every tag's doEndTag is expected to throw a JspException with this message.
		assertEquals("The Page Studio functionality is not currently licenced.", assertThrows(JspException.class, tag::doEndTag).getMessage());
	}
}
