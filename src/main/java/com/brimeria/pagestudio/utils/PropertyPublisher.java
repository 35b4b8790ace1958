package com.brimeria.pagestudio.utils;

import com.brimeria.pagestudio.components.ComponentHandler;
import com.brimeria.pagestudio.components.IComponentProperty;
import com.brimeria.pagestudio.components.IConfigurableComponent;
import com.brimeria.pagestudio.components.configuration.ConfigurationEntryFactory;
import com.brimeria.pagestudio.components.configuration.IConfigurationEntry;
import com.brimeria.pagestudio.components.configuration.InvalidPropertyException;
import com.brimeria.pagestudio.servlets.PageStudioRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The configured values of one component instance, as component JSPs read them.
 */
public class PropertyPublisher {

	private final String instId;
	private final ComponentHandler handler;
	private final Map<String, IConfigurationEntry> configuration = new HashMap<String, IConfigurationEntry>();

	public PropertyPublisher(String instId, ComponentHandler handler) {
		this.instId = instId;
		this.handler = handler;
	}

	public String getInstId() {
		return instId;
	}

	/**
	 * @return property name to entry; the live map
	 */
	public Map<String, IConfigurationEntry> getConfiguration() {
		return configuration;
	}

	public IConfigurationEntry getConfigurationEntry(String name) {
		return configuration.get(name);
	}

	public void setProperty(String name, IConfigurationEntry entry) {
		configuration.put(name, entry);
	}

	/**
	 * Stores a value given as a string, parsed by the type of the component's property of that name.
	 */
	public void setProperty(String name, String value) {
		IComponentProperty property = getComponent().getProperty(name);
		String type = property != null ? property.getType() : null;
		setProperty(name, ConfigurationEntryFactory.createEntryFromString(type, instId, name, value));
	}

	/**
	 * Stores the request's value of every property of the component.
	 *
	 * @return the properties whose values are invalid; empty when all are valid
	 */
	public List<IComponentProperty> setProperties(PageStudioRequest request, String instId) {
		List<IComponentProperty> invalid = new ArrayList<IComponentProperty>();
		for (IComponentProperty property : getComponent().getProperties()) {
			String value = request.getParameter(property.getName());
			// an optional property left empty holds no value: its entry types cannot parse nothing
			if ((value == null || value.isEmpty()) && PropertyValidator.checkProperty(property, value)) {
				configuration.remove(property.getName());
				continue;
			}
			try {
				setProperty(property.getName(), ConfigurationEntryFactory.createEntryFromRequest(instId, property, request));
			} catch (InvalidPropertyException e) {
				invalid.add(property);
			}
		}
		return invalid;
	}

	private IConfigurableComponent getComponent() {
		return (IConfigurableComponent) handler.getComponent();
	}
}
