package com.brimeria.pagestudio.utils;

import com.brimeria.pagestudio.components.configuration.IConfigurationEntry;

import java.util.HashMap;
import java.util.Map;

/**
 * The configured values of a page: instance id to that instance's map of property name to entry.
 */
public class ConfigurationMap extends HashMap<String, Map<String, IConfigurationEntry>> {

	private static final long serialVersionUID = 1L;
}
