package com.brimeria.pagestudio.servlets;

/**
 * This interface should be implemented in any object that you want to use as a loader for components.
 */
public interface IComponentProvider {
    
    /**
     * Get the name of the component.
     *
     * @return String value of the component name.
     */
    String getName();
    
    /**
     * Get the optional description for the component.
     *
     * @return String value of the description for the component.
     */
    String getDescription();
    
    /**
     * Get the location of the component.
     *
     * @return String value of the component location.
     */
    String getLocation();
    
    /**
     * Get the id of the component.
     *
     * @return String value of the id for the component.
     */
    String getId();
    
    /**
     * Get the type of the component.
     *
     * @return String value of the component type.
     */
    String getType();
}
