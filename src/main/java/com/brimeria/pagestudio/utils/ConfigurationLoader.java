package com.brimeria.pagestudio.utils;

import com.brimeria.client.IItem;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;
import com.brimeria.pagestudio.IPageStudio;
import com.brimeria.pagestudio.components.configuration.ConfigurationEntryFactory;
import com.brimeria.pagestudio.components.configuration.IConfigurationEntry;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the component configurations that PageStudio stored in a layout item's
 * componentConfigurations field.
 */
public class ConfigurationLoader {

	private static final Log log = LogFactory.getLog(ConfigurationLoader.class);

	/**
	 * Loads the stored entries, keyed by each property's instId attribute ("instId-propertyName").
	 *
	 * @param layoutItem the layout item, may be null
	 * @return the entries; empty when there is no item or no stored configuration
	 */
	public static Map<String, IConfigurationEntry> load(IItem layoutItem) throws AuthorizationException, ResourceException {
		Map<String, IConfigurationEntry> entries = new HashMap<String, IConfigurationEntry>();
		if (layoutItem == null) {
			return entries;
		}
		String field = layoutItem.getFieldValue(IPageStudio.COMPONENT_CONFIGURATION_FIELD_NAME);
		if (field == null || field.trim().length() == 0) {
			return entries;
		}
		try {
			NodeList properties = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(field))).getElementsByTagName("property");
			for (int i = 0; i < properties.getLength(); i++) {
				Element property = (Element) properties.item(i);
				String id = property.getAttribute("instId");
				entries.put(id, ConfigurationEntryFactory.createEntryFromXML(property.getAttribute("type"), id, property.getTextContent()));
			}
		} catch (Exception e) {
			log.error("Could not read the component configurations of item " + layoutItem.getKey().getKey() + ": " + e.getMessage());
		}
		return entries;
	}
}
