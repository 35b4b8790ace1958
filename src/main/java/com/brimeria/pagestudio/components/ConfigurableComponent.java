package com.brimeria.pagestudio.components;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the attributes that describe a Configurable Component.
 *
 */
public class ConfigurableComponent extends BaseComponent implements
        IConfigurableComponent {

    /** The location of the component configuration handler. */
    private String configurator;

    /** Stores the List of properties defined for the Configurable Component. */
    private List<IComponentProperty> properties = new ArrayList<IComponentProperty>();

    /**
     * Retrieves the Component configuration handler path.
     *
     * @return the configuration handler
     */
    public String getConfigurator() {
        // A relative path is resolved against the PSC location once that is set. For example,
        // "config.jsp" with "/app/components/nav" gives "/app/components/nav/config.jsp".
        if (!configurator.startsWith("/")
                && pscLocation != null) {
            return pscLocation + "/" + configurator;
        }
        return configurator;
    }

    /**
     * Sets the Component configuration handler path.
     *
     * @param configurator
     *            the path to the component configuration handler
     */
    public void setConfigurator(final String configurator) {
        this.configurator = configurator;
    }

    /**
     * Sets a Component Property.
     *
     * @param property
     *            the property to be added to the Component definition
     */
    public void setProperty(final IComponentProperty property) {
        // Each call appends, so duplicate names are kept, and getProperty returns the first match.
        properties.add(property);
    }

    /**
     * Retrieves all the Component Properties.
     *
     * @return the List of Component Properties
     */
    public List<IComponentProperty> getProperties() {
        // Returns the live list, not a copy.
        return properties;
    }

    /**
     * Retrieves a Component Property by name.
     *
     * @param propertyName
     *            the name of the Component Property
     * @return the Component Property or null
     */
    public IComponentProperty getProperty(final String propertyName) {
        for (IComponentProperty prop : properties) {
            if (prop.getName().equals(propertyName)) {
                return prop;
            }
        }
        return null;
    }

}
