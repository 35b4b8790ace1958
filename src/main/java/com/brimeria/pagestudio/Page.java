/*
 * Keeps one PropertyPublisher per component instance ID for a page, built on demand from a pool of
 * configuration entries keyed "instId-propertyName". getPublisher creates publishers for
 * configurable components and moves matching entries out of the pool, and getPropertyValues
 * gathers each publisher's configuration by instance ID.
 */
package com.brimeria.pagestudio;

import com.brimeria.pagestudio.components.ComponentHandler;
import com.brimeria.pagestudio.components.IComponentProperty;
import com.brimeria.pagestudio.components.IConfigurableComponent;
import com.brimeria.pagestudio.components.configuration.IConfigurationEntry;
import com.brimeria.pagestudio.utils.ConfigurationMap;
import com.brimeria.pagestudio.utils.PropertyPublisher;

import java.util.HashMap;
import java.util.Map;

public class Page {
	private final Map<String, PropertyPublisher> publishers = new HashMap<String, PropertyPublisher>();
	private final Map<String, IConfigurationEntry> configurations;
	
	public Page() {
		this(new HashMap<String, IConfigurationEntry>());
	}
	
	/**
	 * The given map is kept rather than copied, so entries that getPublisher removes also leave
	 * the caller's map; null becomes an empty map so remove never needs a null check.
	 */
	public Page(Map<String, IConfigurationEntry> configs) {
		if (configs != null) {
			this.configurations = configs;			
		} else {
			this.configurations = new HashMap<String, IConfigurationEntry>();			
		}
	}

	public ConfigurationMap getPropertyValues() {
		ConfigurationMap configs = new ConfigurationMap();
		
		for (PropertyPublisher pp : publishers.values()) {
			configs.put(pp.getInstId(), pp.getConfiguration());
		}
		
		return configs;
	}

	public PropertyPublisher getPublisher(ComponentHandler component, String instId) {
		PropertyPublisher publisher = publishers.get(instId);
		
		// Components not typed "configurable" with no cached publisher get null back.
		if ((publisher == null) && (component.getComponentType().equals("configurable"))) {
			publisher = new PropertyPublisher(instId, component);
			IConfigurableComponent anno = (IConfigurableComponent)component.getComponent();
			
			for (IComponentProperty property : anno.getProperties()) {
				// For instId "c1" and property "title" the key is "c1-title"; removing it means
				// each entry is handed out at most once.
				final IConfigurationEntry configuration = 
						configurations.remove(instId + "-" + property.getName());
				if (configuration != null) {
					publisher.setProperty(property.getName(), configuration);
				}
			}
			
			// Later calls with the same instId return this cached publisher without reading the
			// pool again.
			publishers.put(instId, publisher);
		}
		
		return publisher;
	}
}
