package com.brimeria.pagestudio.utils;

import com.brimeria.pagestudio.Session;
import com.brimeria.pagestudio.components.ComponentFactory;
import com.brimeria.pagestudio.components.ComponentHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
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
			loadConfiguration(getAttributes(component.group(1)));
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
				out.write(fieldValue.substring(last, component.start()));
				out.write("<ps-component" + component.group(1) + ">");
				Map<String, String> attributes = getAttributes(component.group(1));
				ComponentHandler handler = loadConfiguration(attributes);
				if (handler != null) {
					pageContext.getRequest().setAttribute("cid", attributes.get("cid"));
					pageContext.getRequest().setAttribute("instId", attributes.get("instId"));
					try {
						pageContext.include(handler.getComponent().getLocation());
					} catch (ServletException e) {
						out.write("<!-- Could not retrieve component " + attributes.get("instId") + " -->");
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
	 * Sets the instance's property values on its session PropertyPublisher.
	 *
	 * @return the instance's component; null when its cid names none
	 */
	private ComponentHandler loadConfiguration(Map<String, String> attributes) {
		ComponentHandler handler = ComponentFactory.getInstance().getComponent(attributes.get("cid"));
		PropertyPublisher publisher = handler == null ? null
				: Session.instance(pageContext.getSession()).getPropertyPublisher(itemKey, handler, attributes.get("instId"));
		if (publisher != null) {
			for (Map.Entry<String, String> attribute : attributes.entrySet()) {
				if (!attribute.getKey().equals("cid") && !attribute.getKey().equals("instId")) {
					publisher.setProperty(attribute.getKey(), attribute.getValue());
				}
			}
		}
		return handler;
	}

	/**
	 * @return the element's attributes by name, values as written
	 */
	private static Map<String, String> getAttributes(String attributes) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		Matcher attribute = ATTRIBUTE.matcher(attributes);
		while (attribute.find()) {
			values.put(attribute.group(1), attribute.group(2) != null ? attribute.group(2) : attribute.group(3));
		}
		return values;
	}
}
