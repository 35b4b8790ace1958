package com.brimeria.pagestudio.utils;

import com.brimeria.pagestudio.Session;
import com.brimeria.pagestudio.components.ComponentFactory;
import com.brimeria.pagestudio.components.ComponentHandler;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Renders the markup component instances that a rich-text field holds, written as
 * &lt;ps-component cid="..." instId="..." name="value" ...&gt;&lt;/ps-component&gt; with one attribute
 * per property (a list's values joined with "|").
 */
public class MarkupComponentTransformer {

	private static final Pattern COMPONENT = Pattern.compile("<ps-component\\b([^>]*)>(.*?)</ps-component>", Pattern.DOTALL);
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

	private final PageContext pageContext;
	private final String itemKey;

	/**
	 * @param insitu whether the page is edited in situ; the instances render the same either way
	 * @param itemKey the key of the original of the item that holds the field
	 */
	public MarkupComponentTransformer(PageContext pageContext, boolean insitu, String itemKey) {
		this.pageContext = pageContext;
		this.itemKey = itemKey;
	}

	/**
	 * Sets each instance's values on its session PropertyPublisher.
	 */
	public void loadMarkupComponentConfigurations(String fieldValue) {
		if (fieldValue == null) {
			return;
		}
		Matcher component = COMPONENT.matcher(fieldValue);
		while (component.find()) {
			loadConfiguration(component.group(1));
		}
	}

	/**
	 * Writes the field to the page, each instance's content replaced by the component's output.
	 */
	public void transform(String fieldValue) {
		if (fieldValue == null) {
			return;
		}
		JspWriter out = pageContext.getOut();
		Matcher component = COMPONENT.matcher(fieldValue);
		int last = 0;
		try {
			while (component.find()) {
				String attributes = component.group(1);
				out.write(fieldValue.substring(last, component.start()));
				out.write("<ps-component" + attributes + ">");
				String[] ids = loadConfiguration(attributes);
				ComponentHandler handler = ComponentFactory.getInstance().getComponent(ids[0]);
				if (handler != null) {
					pageContext.getRequest().setAttribute("cid", ids[0]);
					pageContext.getRequest().setAttribute("instId", ids[1]);
					try {
						pageContext.include(handler.getComponent().getLocation());
					} catch (ServletException e) {
						out.write("<!-- Could not retrieve component " + ids[1] + " -->");
					}
				}
				out.write("</ps-component>");
				last = component.end();
			}
			out.write(fieldValue.substring(last));
		} catch (IOException e) {
			throw new RuntimeException("Could not write out to JspWriter: " + e.getMessage());
		}
	}

	/**
	 * @return the instance's cid and instId
	 */
	private String[] loadConfiguration(String attributes) {
		String cid = null;
		String instId = null;
		Matcher attribute = ATTRIBUTE.matcher(attributes);
		while (attribute.find()) {
			if (attribute.group(1).equals("cid")) {
				cid = getValue(attribute);
			} else if (attribute.group(1).equals("instId")) {
				instId = getValue(attribute);
			}
		}
		ComponentHandler handler = ComponentFactory.getInstance().getComponent(cid);
		PropertyPublisher publisher = handler == null ? null
				: Session.instance(pageContext.getSession()).getPropertyPublisher(itemKey, handler, instId);
		if (publisher != null) {
			attribute.reset();
			while (attribute.find()) {
				String name = attribute.group(1);
				if (!name.equals("cid") && !name.equals("instId")) {
					publisher.setProperty(name, getValue(attribute));
				}
			}
		}
		return new String[] { cid, instId };
	}

	private static String getValue(Matcher attribute) {
		return attribute.group(2) != null ? attribute.group(2) : attribute.group(3);
	}
}
