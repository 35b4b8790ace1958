/*
 * Turns an overlay layout document written in XML into HTML div markup, writing it to the page's
 * JspWriter and also collecting it into the string that overlayToHtml returns. overlayToHtml runs
 * a SAX parse with this object as the handler, so the start and end callbacks drive all output.
 * Overlay and containerOverlay elements become styled divs. Field elements become divs filled with
 * a value or an inline image from the request item in the page context, or with an included
 * resource for components. Text between tags is held until the next tag starts or ends, and
 * fieldOpen pairs each field's start with its closing tag.
 */
package com.brimeria.pagestudio.utils;

import com.brimeria.client.IItem;
import com.brimeria.client.ILink;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;
import com.brimeria.pagestudio.PageStudio;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Transformer extends DefaultHandler
{	
	private static final String OVERLAY_ELEMENT = "overlay";
	private static final String CONTAINER_OVERLAY_ELEMENT = "containerOverlay";
	private static final String FIELDS_ELEMENT ="fields";
	private static final String FIELD_ELEMENT = "field";

	private static final String FIELD_TYPE = "field";
	private static final String COMPONENT_TYPE = "component";

	private JspWriter out;
	/**
	 * Collects character data, which SAX may deliver in several pieces, until a tag boundary
	 * flushes it; null means nothing is pending.
	 */
	private StringBuffer textBuffer;
	private PageContext pageContext;
	/**
	 * Set when a field element produced an opening div, so endElement knows a closing div is owed;
	 * a field that writes nothing leaves it false.
	 */
	private boolean fieldOpen;
	private StringBuilder html = new StringBuilder();

	public Transformer(PageContext pageContext, JspWriter out) {
		this.pageContext = pageContext;
		this.out = out;
	}
	
    //===========================================================
    // Utility Methods ...
    //===========================================================

    // Write to the output; I/O errors are printed and otherwise ignored
    private void emit(String s)
    throws SAXException
    {
		// Writes go to out first; on an IOException the stack trace is printed, the text is not
		// appended to html, and parsing carries on.
		try {
			out.write(s);
			html.append(s);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    // Start a new line
    private void nl()
    throws SAXException
    {
		// Uses the platform line separator, whereas the closing tags in endElement end with a
		// plain newline.
		String lineEnd =  System.getProperty("line.separator");
		emit(lineEnd);
    }

    // Encode a value for use inside a quoted HTML attribute
    private static String escapeAttribute(String s)
    {
		// Encodes the five characters that could end or break a quoted attribute, so a'b becomes
		// a&#39;b. Null is returned as is, and callers concatenate it as the text null.
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
    }

    // ===========================================================
    // SAX DocumentHandler methods
    // ===========================================================

    @Override
    public void startDocument()
    throws SAXException
    {
        emit("<!-- Transformed Layout -->");
        nl();
    }

    @Override
    public void endDocument()
    throws SAXException
    {
        nl();
    }


    // ===========================================================
    // SAX Text handler
    // ===========================================================

    @Override
    public void characters(char buf [], int offset, int len)
    throws SAXException
    {
        // Pieces are joined rather than written at once, because one run of text may arrive in
        // several calls.
        String s = new String(buf, offset, len);
        if (textBuffer == null) {
        	textBuffer = new StringBuffer(s);
        }
        else {
        	textBuffer.append(s);
        }
    }

    private void echoText()
    throws SAXException
    {
        // Pending text is written verbatim, without escaping, and then cleared so it is not
        // written twice.
        if (textBuffer == null) {
            return;
        }
        emit(textBuffer.toString());
        textBuffer = null;
    }

    public String overlayToHtml(InputStream inputStream) 
    throws Exception
    {
    		// The markup written to out is kept too, and returned.
    		html = new StringBuilder();
    		
    	    SAXParserFactory factory = SAXParserFactory.newInstance();
    	    // Do not resolve external entities
    	    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	    SAXParser saxParser = factory.newSAXParser();
    	    // Blocks until the document ends while the callbacks write to out and html; a parse
    	    // error or a SAXException raised by a callback reaches the caller.
    	    saxParser.parse(inputStream, this);
    	    
    		return html.toString();
    	}

	
	
    //===========================================================
    // SAX DocumentHandler methods
    //===========================================================

    @Override
    public void startElement(String namespaceURI, String sName, String qName, Attributes attrs)
  	  throws SAXException
    {
        // Pending text is flushed first so it appears before this element's markup.
        echoText();
    
        String eName = sName; // element name
        if ("".equals(eName)) {
			eName = qName; // not namespace-aware
        }
       
        // Names are compared case-sensitively. Fields and unknown elements produce no markup of
        // their own, though their text is still echoed.
        if (eName.equals(OVERLAY_ELEMENT)) {
        	startOverlayElement(attrs);
        }        
        else if(eName.equals(CONTAINER_OVERLAY_ELEMENT)) {
        	startContainerOverlayElement(attrs);
        }
        else if(eName.equals(FIELDS_ELEMENT)) {
        	startFieldsElement(attrs);
        }
        else if(eName.equals(FIELD_ELEMENT)) {
        	startFieldElement(attrs);
        }
    }

    private void startFieldElement(Attributes attrs) 
    throws SAXException {
    	// Reset for each field so a closing tag follows only if this field opens a div; a type
    	// other than field or component opens nothing.
    	fieldOpen = false;
		// Attributes are looked up by an empty namespace URI and a local name.
		int typeIndex = attrs.getIndex("", "type");
		
		if(typeIndex >= 0) {
			String fieldType = attrs.getValue(typeIndex);
			if(fieldType.equals(FIELD_TYPE)) {
				handleFieldOrInline(attrs);
			}else if(fieldType.equals(COMPONENT_TYPE)) {
				handleComponent(attrs);
			}
		}			
	}

	private void handleComponent(Attributes attrs)
	throws SAXException
    {
		// Without an id nothing is written and no closing div follows.
		int idIndex = attrs.getIndex("", "id"); 
		int locationIndex = attrs.getIndex("", "location");
		int cidIndex = attrs.getIndex("","cid");
		int nameIndex = attrs.getIndex("","name");
		int componentTypeIndex = attrs.getIndex("","componentType");
		int titleIndex = attrs.getIndex("","title");
		
		if(idIndex >=0) {
			fieldOpen = true;
			// Each optional attribute is added only when present, escaped and single-quoted; the
			// div always gets class field.
			emit("<div id='" + escapeAttribute(attrs.getValue(idIndex)) + "' " +
					(cidIndex >= 0 ? " cid='" + escapeAttribute(attrs.getValue(cidIndex)) + "' " : "") +
					(nameIndex >= 0 ? " name='" + escapeAttribute(attrs.getValue(nameIndex)) + "' " : "") +
					(locationIndex >= 0 ? " location='" + escapeAttribute(attrs.getValue(locationIndex)) + "' " : "") +
					(componentTypeIndex >= 0 ? " componentType='" + escapeAttribute(attrs.getValue(componentTypeIndex)) + "' " : "") +
					(titleIndex >= 0 ? " title='" + escapeAttribute(attrs.getValue(titleIndex)) + "' " : "") + 
					" class='field' >");
			
			if(locationIndex >=0) {				
				try {
					// The included resource writes to the response without passing through emit,
					// so its output is not in the string overlayToHtml returns. Failures are
					// rethrown as SAXException keeping only the message.
					pageContext.include(attrs.getValue(locationIndex));
				} catch (ServletException e) {
					throw new SAXException(e.getMessage());
				} catch (IOException e) {
					throw new SAXException(e.getMessage());
				}
			}		
		}
    }
	
	private void handleFieldOrInline(Attributes attrs) 
	throws SAXException {
		// The item being rendered comes from the page context; without it, or without a name
		// attribute, the field writes nothing.
		IItem requestItem = (IItem) pageContext.getAttribute(PageStudio.REQUEST_ITEM_ATTRIBUTE_NAME);
		
		int fieldNameIndex = attrs.getIndex("", "name");
		if(requestItem == null || fieldNameIndex < 0 ) {
			return;
		}
		String fieldName = attrs.getValue(fieldNameIndex);
		// if it is a field print it
		
		try {
			// Field names are searched before inlines, so a field and an inline with the same name
			// resolve to the field. An AuthorizationException or ResourceException from the item
			// leaves this element with no div.
			String[] itemFieldNames = requestItem.getFieldNames();
			
			int idIndex = attrs.getIndex("", "id");
			for(int i=0; i < itemFieldNames.length; i++) {			
				if(itemFieldNames[i].equals(fieldName)) {
					
					String fieldNameValue = requestItem.getFieldValue(fieldName);
					fieldOpen = true;
					emit("<div id='" + ((idIndex >= 0) ? escapeAttribute(attrs.getValue(idIndex)) : "") + "' " + 
							" name='" + escapeAttribute(fieldName) + "' " + 			
							" class='field' >");
					
					// The field value goes inside the div verbatim.
					emit(fieldNameValue);			
					return;
				}
			}
			
			// else, if it is not a field, try to find it as an Inline
			
			ILink[] inlines = requestItem.getInlines();
			for(int i=0; i < inlines.length; i++) {			
				// Inlines are matched by their child item's full name, and the first match is
				// rendered as an image.
				if(inlines[i].getChildItem().getFullName().equals(fieldName)) {
					String url = inlines[i].getChildItem().getUrl();
					
					String altText = "";
					// A ResourceException while reading alttext keeps the empty default, giving
					// alt=''; only a null value drops the alt attribute.
					try {
						altText = inlines[i].getChildItem().getFieldValue("alttext");
					} catch(ResourceException re) {				
					}
					
					fieldOpen = true;
					emit("<div id='" + ((idIndex >= 0) ? escapeAttribute(attrs.getValue(idIndex)) : "") + "' " + 
							" name='" + escapeAttribute(fieldName) + "' " + 			
							" class='field' >");
					
					emit("<img src='" + escapeAttribute(url) + "'");
					
					if(altText != null) {
						emit(" alt='" + escapeAttribute(altText) + "' />");
					}
					else {
						emit(" />");
					}
					
					return;
				}
			}
		} catch (AuthorizationException e) {
			// insufficient rights to get field names or child item
			return;
		} catch (ResourceException e) {			
			// if trouble getting field names or child item
			return;
		}	
	}

	private void startFieldsElement(Attributes attrs) {
		// A fields element is only a container; each field child is handled when its own start tag
		// arrives.
		return;
	}

	private void startOverlayElement(Attributes attrs) 
    throws SAXException
    {
		int idIndex = attrs.getIndex("", "id");
		int classIndex = attrs.getIndex("", "class");
		int styleIndex = attrs.getIndex("", "style");		
		
		// The overlay class always comes first, so class attribute wide gives class='overlay
		// wide'. A missing id or style yields an empty attribute.
		emit("<div id='" + ((idIndex >= 0) ? escapeAttribute(attrs.getValue(idIndex)) : "") + "' " + 
				" class='" + ((classIndex >= 0) ? ("overlay " + escapeAttribute(attrs.getValue(classIndex))) : "overlay") + "' " +
				" style='" + ((styleIndex >= 0) ? escapeAttribute(attrs.getValue(styleIndex)) : "") + "' >");	
    }
	
    private void startContainerOverlayElement(Attributes attrs) 
    throws SAXException
    {
		int idIndex = attrs.getIndex("", "id");
		int classIndex = attrs.getIndex("", "class");
		int styleIndex = attrs.getIndex("", "style");		
		
		// Same markup as an overlay, but with overContainer as the fixed class.
		emit("<div id='" + ((idIndex >= 0) ? escapeAttribute(attrs.getValue(idIndex)) : "") + "' " + 
				" class='" + ((classIndex >= 0) ? ("overContainer " + escapeAttribute(attrs.getValue(classIndex))) : "overContainer") + "' " +
				" style='" + ((styleIndex >= 0) ? escapeAttribute(attrs.getValue(styleIndex)) : "") + "' >");
	}

	@Override
	public void endElement(String namespaceURI, String sName, String qName)
    throws SAXException
   {
        // Text inside an element is flushed before its closing tag.
        echoText();
 
        String eName = sName; // element name
        if ("".equals(eName)) {
        	eName = qName; // not namespace-aware
        }
        
        // Overlay divs are always opened at their start, so they are always closed here.
        if (eName.equals(OVERLAY_ELEMENT) || eName.equals(CONTAINER_OVERLAY_ELEMENT)) {
        	emit("</div>\n");
        }
        
        // A field closes a div only if its start opened one.
        if (eName.equals(FIELD_ELEMENT) && fieldOpen) {
        	emit("</div>\n");
        }
    }
}
