package com.brimeria.pagestudio.components;

import java.util.List;

/**
 * Defines methods for accessing Component Properties of a Configurable Component.
 */
public interface IConfigurableComponent extends IPageStudioComponent {

    /**
     * Retrieves the Component configuration handler path.
     * @return the configuration handler
     */
    String getConfigurator();

    /**
     * Retrieves all the Component Properties.
     * @return the List of Component Properties
     */
    List<IComponentProperty> getProperties();

    /**
     * Retrieves a Component Property by name.
     * @param propertyName the name of the Component Property
     * @return the Component Property or null if it is not found
     */
    IComponentProperty getProperty(String propertyName);
}
