/*
 * Turns a layout XML definition, read through SAX, into HTML div markup for whichever page and
 * area elements match the configured page id. startElement decides whether the current area is
 * rendered, then turns overlay elements into cell divs and field elements into field, image or
 * included-component divs filled from the request item in the page context. Character data is
 * buffered and written only at the next element boundary inside a rendered area. Each piece goes
 * to the JspWriter if set, else to the PrintWriter, and is also kept in a buffer that
 * overlayToHtml returns. endElement closes overlay divs, and field divs only when fieldOpen shows
 * one was opened.
 */
package com.brimeria.pagestudio.layouts;

import com.brimeria.client.IFieldDef;
import com.brimeria.client.IItem;
import com.brimeria.client.ILink;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;
import com.brimeria.general.StringUtils;
import com.brimeria.pagestudio.PageStudio;
import com.brimeria.pagestudio.utils.MarkupComponentTransformer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LayoutTransformer extends DefaultHandler {

	private static final String PAGE_ELEMENT = "page";
	private static final String AREA_ELEMENT = "area";
	private static final String OVERLAY_ELEMENT = "overlay";
	private static final String FIELD_ELEMENT = "field";
	private static final String FIELD_TYPE = "Field";
	private static final String COMPONENT_TYPE = "Component";
	/**
	 * Page id matched against area ids; when null, areas whose id is missing or empty are
	 * rendered.
	 */
	private String id;
	/**
	 * When true, the page element and areas with DEFAULT_ID are rendered.
	 */
	private boolean original;
	/**
	 * Only page and area start tags change this; endElement leaves it as it is.
	 */
	private boolean isCurrentArea;
	private JspWriter out;
	private PrintWriter printout;
	/**
	 * Character data not yet written since the last element boundary; null means nothing is
	 * pending.
	 */
	private StringBuffer textBuffer;
	private StringBuilder textout;
	private PageContext pageContext;
	private boolean insitu;
	/**
	 * Set when the current field element wrote an opening div, so endElement knows to write the
	 * matching close.
	 */
	private boolean fieldOpen;
	
	/**
	 * Area id that marks the default layout, selected when original is true.
	 */
	public static final String DEFAULT_ID = "ps_no_id";

	/**
	 * Constructs a LayoutTransformer with a page id
	 * 
	 * @param id 
	 *      the id of the page being rendered
	 * @param original
	 *      whether or not the default layout is being rendered (it has no ID)
	 * @param pageContext
	 * 		jsp pagecontext
	 * @param out
	 * 		JspWriter object
	 * @param insitu
	 * 		whether or not insitu editing is enabled
	 */
	public LayoutTransformer(String id, boolean original, PageContext pageContext, JspWriter out, boolean insitu) {
		// Field and component elements read pageContext, so rendering a layout that contains them
		// needs this constructor.
		this.textout = new StringBuilder();
		this.id = id;
		this.original = original;
		this.pageContext = pageContext;
		this.out = out;
		this.insitu = insitu;		
	}

	/**
	 * Constructs a LayoutTransformer
	 * 
	 * @param out
	 *      The PrintWriter to write into
	 */
	public LayoutTransformer(PrintWriter out) {
		// pageContext and id stay null here, so only page elements and areas with no id are
		// rendered, and field elements in them read the null pageContext.
		this.textout = new StringBuilder();
		this.printout = out;

	}

	/**
	 * Constructs a LayoutTransformer
	 */
	public LayoutTransformer() {
		// With no writer, output is only collected for overlayToHtml to return.
		this.textout = new StringBuilder();
	}

	/**
	 * The JspWriter takes precedence over the PrintWriter; println adds a line separator after
	 * every piece. Only JspWriter.write throws IOException here, and it is rethrown unchecked
	 * rather than as a SAXException.
	 */
	private void emit(String s) throws SAXException {
		try {
			if (out != null)
				out.write(s);
			else if (printout != null)
				printout.println(s);
			// What is written to a writer is kept too, for overlayToHtml to return.
			textout.append(s);
		} catch (IOException e) {
			throw new RuntimeException("Could not write out to JspWriter: " + e.getMessage());
		}
	}

	private String getOutput() {
		return textout.toString();
	}

	private void nl() throws SAXException {
		// Uses the platform line separator, so output differs between systems.
		String lineEnd = System.getProperty("line.separator");
		emit(lineEnd);
	}

	public void startDocument() throws SAXException {
		emit("<!-- Transformed Layout -->");
		nl();
	}

	public void endDocument() throws SAXException {
		nl();
	}

	/**
	 * SAX may split one text run across several calls, so pieces accumulate until echoText writes
	 * them.
	 */
	public void characters(char buf[], int offset, int len) throws SAXException {
		String s = new String(buf, offset, len);
		if (textBuffer == null) {
			textBuffer = new StringBuffer(s);
		} else {
			textBuffer.append(s);
		}
	}

	private void echoText() throws SAXException {
		if (textBuffer == null) {
			return;
		}
		emit(textBuffer.toString());
		// Reset to null so the same text is not written twice.
		textBuffer = null;
	}

	private SAXParser getOverlayParser() throws Exception {
		// A new factory is built for each parse; setFeature can throw if the parser does not
		// support a feature, which is why callers see Exception.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Do not resolve external entities in layout definitions
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return factory.newSAXParser();
	}

	/**
	 * Overlays the given overlay definition with the parsed information
	 * 
	 * @param stream
	 *      the stream containing the overlay definition
	 * @return a String of HTML to show in a browser
	 */
	public String overlayToHtml(InputStream stream) throws Exception {
			// Returns everything emitted since construction or the last clear, so a second parse
			// without clear returns both outputs.
			getOverlayParser().parse(stream, this);
			return getOutput();
	}

	/**
	 * Overlays the given overlay definition with the parsed information
	 * 
	 * @param source
	 *      the InputSource, can be File, Stream or Reader
	 * @return a String of HTML to show in a browser
	 */
	public String overlayToHtml(InputSource source) throws Exception {
			getOverlayParser().parse(source, this);
			return getOutput();
	}

	/**
	 * Pending text is flushed before the new tag's markup, so it keeps its place in the document
	 * order.
	 */
	public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException {
		// Text read in an area that is not rendered is dropped, not written into the next one.
		if (isCurrentArea)
			echoText();
		else
			textBuffer = null;

		String eName = sName;
		// With the default non-namespace-aware factory the local name can be empty, so the
		// qualified name is used instead.
		if ("".equals(eName))
			eName = qName;

		// A page element can only switch rendering on, when there is no id or the default layout
		// is wanted.
		if (eName.equals(PAGE_ELEMENT)) {
			if (id == null || original)
				isCurrentArea = true;
		} else if (eName.equals(AREA_ELEMENT)) {
			int index = attrs.getIndex("id");
			String areaid = "";
			if (index != -1) {
				areaid = attrs.getValue(index);
			}
			// Example with id "home" and original false: area id "home" renders; an area with no
			// id gives "" and does not render; an area with DEFAULT_ID does not render. With id
			// null, that area with no id renders.
			isCurrentArea = (areaid.equals("") && id == null) || areaid.equals(id) || (areaid.equals(DEFAULT_ID) && original);
		} else if (isCurrentArea) {
			// Elements outside a rendered area produce no markup at all.
			if (eName.equals(OVERLAY_ELEMENT)) {
				startOverlayElement(attrs);
			} else if (eName.equals(FIELD_ELEMENT)) {
				startFieldElement(attrs);
			}
		}
	}

	private void startFieldElement(Attributes attrs) throws SAXException {
		// Reset first so a previous field's flag cannot cause an extra closing div; a missing or
		// unknown type writes nothing and leaves it false.
		fieldOpen = false;
		int typeIndex = attrs.getIndex("", "type");
		if (typeIndex >= 0) {
			String fieldType = attrs.getValue(typeIndex);
			if (fieldType.equalsIgnoreCase(FIELD_TYPE)) {
				handleFieldOrInline(attrs);
			} 
			else if (fieldType.equalsIgnoreCase(COMPONENT_TYPE)) {
				handleComponent(attrs);
			}
		}
	}

	
	/**
	 * Positional arguments are style, item key, escaped field name and the field value.
	 */
	public static final String EDITABLE_FIELD	= "<span mstagname=\"itemfield\"  style=\"%1$s\"  itemid=\"%2$s\" fieldname=\"%3$s\" class=\"page-studio-insitu-field\">%4$s</span>";
	public static final String NON_EDITABLE_FIELD = "<span style=\"%1$s\"  itemid=\"%2$s\" fieldname=\"%3$s\" class=\"page-studio-insitu-field\">%4$s</span>";
	
	private void emitFormattedField(IItem requestItem, String fieldName) throws SAXException, ResourceException, AuthorizationException {
		String field = requestItem.getFieldValue(fieldName);
		// A null value is treated as empty text.
		if(field == null) { field = ""; }
				
        MarkupComponentTransformer mct = new MarkupComponentTransformer(pageContext, insitu, requestItem.getOriginal().getKey().getKey());
		
        if (insitu) {
        	
        	mct.loadMarkupComponentConfigurations(field);
        	
        	IFieldDef[] fieldDefs = null;
            try {
                // Failure to read definitions is ignored; the variable name is then shown and the
                // type stays -1, which gives an editable span.
                fieldDefs = requestItem.getType().getFieldDefinitions();
            } catch (Exception e) { }
    	    
    		String fieldFullName = fieldName;
    		int fieldType = -1;
    		if(fieldDefs != null) {
    			for (int i=0; i < fieldDefs.length; i++) {
                    IFieldDef fieldDef = fieldDefs[i]; 
                    // The first definition whose variable name matches is used.
                    if(fieldDef.getVariableName().equals(fieldName)) {
                    	fieldType = fieldDef.getFieldType(); 
                    	fieldFullName = fieldDef.getFullName();
                    	break;
                    }
    			}
    		}
        		
        	String contentType = (String)pageContext.getRequest().getAttribute("msContentType");
    		// The span is written only for a missing or text/html content type; otherwise the div
    		// opened by the caller is left empty.
    		if(contentType == null || contentType.equals("text/html")) {
        		String format;
        		// Type 3 selects the span without the mstagname attribute.
        		if(fieldType == 3) {
        			format = NON_EDITABLE_FIELD;
        		} else {
        			format = EDITABLE_FIELD;
        		}
        		// The field name is HTML-escaped, while the value is inserted as stored.
        		emit(String.format(format, "", requestItem.getKey(), StringUtils.escapeHtml(fieldFullName), field));
    		}
    	} 
        else {
        	// Outside insitu mode the value is handed to the transformer, whose output does not
        	// pass through emit and so is not in the returned string.
        	mct.transform(field);
    	}
    }
	
	private void handleComponent(Attributes attrs) throws SAXException {
		// Without an id attribute nothing is written and fieldOpen stays false, so no closing div
		// follows.
		int idIndex = attrs.getIndex("", "id");
		int locationIndex = attrs.getIndex("", "location");
		int cidIndex = attrs.getIndex("", "cid");
		int nameIndex = attrs.getIndex("", "name");
		int componentTypeIndex = attrs.getIndex("", "componentType");
		int titleIndex = attrs.getIndex("", "title");

		// Guard against an id being set
		if (idIndex >= 0) {
			// Get all attributes
			String id = attrs.getValue(idIndex);
			// getValue with index -1 returns null, so cid is null when the attribute is missing.
			String cid = attrs.getValue(cidIndex);
			String componentType = null;
			if (componentTypeIndex >= 0) {
				componentType= attrs.getValue(componentTypeIndex);
			}
			String className="ps_component ps_cell_item";
			
		    // Write up to end markup
			fieldOpen = true;
			emit("<div id='" + id + "' class='" + className + "'");
		    
			// If this is in situ rendering then add some extra attributes
			if (insitu) {
				emit(
					(cidIndex >= 0 ? " cid='" + cid + "' " : "") + 
					(nameIndex >= 0 ? " name='" + attrs.getValue(nameIndex)	+ "' " : "") + 
					(locationIndex >= 0 ? " location='" + attrs.getValue(locationIndex)	+ "' " : "")	+ 
					(componentType != null ? " componentType='" + componentType	+ "' " : "") + 
					(titleIndex >= 0 ? " title='" + attrs.getValue(titleIndex) + "' " : "") +
					"fadehandled='true'" +
					"style='" + 
					PageStudio.STYLE_FIELD +
					"'"
				);
			}
			// Close opening tag 
			emit(">");

			// Write body of div body content  
			if (locationIndex >= 0) {
				try {
					// The included page reads instId and cid from the request; they stay set until
					// the next component overwrites them.
					pageContext.getRequest().setAttribute("instId", id);
					pageContext.getRequest().setAttribute("cid", cid);
					// Included output is written through the page, not emit, so it is absent from
					// the string overlayToHtml returns.
					pageContext.include(attrs.getValue(locationIndex));
				} catch (ServletException e) {
					// A failed include becomes an HTML comment; an IOException aborts the parse
					// instead.
					emit("<!-- Could not retrieve component "
							+ attrs.getValue(idIndex) + " from "
							+ attrs.getValue(locationIndex) + " -->");
				} catch (IOException e) {
					throw new SAXException(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * The name is matched first against the item's field names, then against inline child keys;
	 * the first match writes its markup and returns, and no match writes nothing. Authorization
	 * and resource errors end handling silently; if the div was already opened, fieldOpen is true
	 * and endElement still closes it.
	 */
	private void handleFieldOrInline(Attributes attrs) throws SAXException {

		IItem requestItem = (IItem) pageContext.getAttribute(PageStudio.REQUEST_ITEM_ATTRIBUTE_NAME);
		int fieldNameIndex = attrs.getIndex("", "name");

		// Guard against requestItem being null and fieldName being missing
		if (requestItem != null && fieldNameIndex >= 0) {

			String fieldName = attrs.getValue(fieldNameIndex);

			try {
				// First check if it's a text field
				String[] itemFieldNames = requestItem.getFieldNames();

				// A missing id attribute gives an empty id on the div.
				int idIndex = attrs.getIndex("", "id");
				int styleIndex = attrs.getIndex("", "imgStyle");

				for (int i = 0; i < itemFieldNames.length; i++) {
					if (itemFieldNames[i].equals(fieldName)) {
						
						String className= "ps_field ps_cell_item";
						
						// Write up to end markup
						fieldOpen = true;
						emit("<div id='"
								+ (idIndex >= 0 ? attrs.getValue(idIndex) : "") + "' "
								+ " class='" + className + "'" 
								+ "style='" +
								PageStudio.STYLE_FIELD +
								"'"									
						);
						
						if (insitu) {
							emit(" name='" + fieldName + "' fadehandled='true'");
						}
						
						// Close the div tag
						emit(">");
						
						emitFormattedField(requestItem, fieldName);
						
						return;
					}
				}
				ILink[] inlines = requestItem.getInlines();
				for (int i = 0; i < inlines.length; i++) {
					// Inlines are matched by the child item's original key, not by a field name.
					if (inlines[i].getChildItem().getOriginal().getKey().getKey().equals(fieldName)) {
						String url = inlines[i].getChildItem().getUrl();
						
						String altText = "";
						// If alttext cannot be read it stays empty; if it reads as null the alt
						// attribute is left out.
						try { 
							altText = inlines[i].getChildItem().getFieldValue("alttext"); 
						} catch(ResourceException re) {}
						
						String className= "ps_image ps_cell_item";
						
						// Write up to end markup
						fieldOpen = true;
						emit("<div id='"
								+ (idIndex >= 0 ? attrs.getValue(idIndex) : "") + "' "
								+ " name='" + fieldName + "' " 
								+ "style='"
								+ "'"
								+ " class='" + className + "' " 
						);
						
						if (insitu) {
							emit(" fadehandled='true'");
						}
						
						// The image style is the cell image style with the element's imgStyle
						// attribute appended.
						emit("><img src='" + StringUtils.escapeHtml(url) + "' style='"
								+ PageStudio.STYLE_CELL_IMAGE
								+ (styleIndex >= 0 ? attrs.getValue(styleIndex) : "")
								+ "'");
						
						if(altText != null) {
							emit(" alt='" + StringUtils.escapeHtml(altText) + "' />");
						} else {
							emit(" />");
						}							

						return;
					}
				}
			} catch (AuthorizationException e) {
			} catch (ResourceException e) {
			}
		}
	}

	private void startOverlayElement(Attributes attrs) throws SAXException {
		int idIndex = attrs.getIndex("", "id");
		int classIndex = attrs.getIndex("", "class");
		int styleIndex = attrs.getIndex("", "style");

		// The class always starts with ps_cell, followed by any class from the element; the style
		// likewise starts with the cell style.
		emit("<div id='"
				+ (idIndex >= 0 ? attrs.getValue(idIndex) : "") + "' "
				+ " class='"
				+ ( classIndex >= 0 ? "ps_cell " + attrs.getValue(classIndex) : "ps_cell" ) + "' "
				+ " style='" + PageStudio.STYLE_CELL
				+ (styleIndex >= 0 ? attrs.getValue(styleIndex) : "") + "' "
				+ ">"
				);
	}

	public void endElement(String namespaceURI, String sName, // simple name
			String qName // qualified name
	) throws SAXException {

		if (isCurrentArea) {
			// Text is flushed before the closing div so it ends up inside it.
			echoText();

			String eName = sName;
			if ("".equals(eName))
				eName = qName;

			// Overlay divs are always closed in a rendered area; field divs only when one was
			// opened.
			if (eName.equals(OVERLAY_ELEMENT) || (eName.equals(FIELD_ELEMENT) && fieldOpen)) {
				emit("</div>\n");
			}
		}
	}

	/**
	 * Clears out the page for reuse
	 */
	public void clear() {
		// Discards unflushed JspWriter content, with IOException ignored; a PrintWriter is only
		// flushed, so what it already received stays. isCurrentArea and fieldOpen keep their
		// values, and textBuffer becomes empty rather than null.
		textBuffer = new StringBuffer();
		if (out != null) {
			try {
				out.clear();
			} catch (IOException e) {
			}
		} else if (printout != null) {
			printout.flush();
		}
		// Fresh buffer so the next overlayToHtml returns only output from later parses.
		textout = new StringBuilder();
	}
}
