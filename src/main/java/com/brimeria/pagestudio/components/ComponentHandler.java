package com.brimeria.pagestudio.components;

/**
 * The Component Handler.
 *
 */
public class ComponentHandler {

    /** The component type. */
    private String componentType;

    /** The inclusion type of the component. */
    private String inclusionType;

    /** defines the category of the component. */
    private String category = "none";

    /** defines the id of the component. */
    private String id;

    /** whether the component is automatically configurable. */
    private String autoConfigure;

    /** Whether the inclusion is markup content. */
    private String markup;

    /** The Location of the page that is representative of the component. */
    private String template;

    /** The Component that this instance is managing. */
    private IPageStudioComponent component;

    /**
     * Retrieves markup status value for a component.
     *
     * @return the markup status
     */
    public String getMarkup() {
        // Flag-like attributes are kept as the strings read from the file. getComponents treats
        // this one as true only for "true" in any case, and null as false.
        return markup;
    }

    /**
     * Sets markup status value for the component.
     *
     * @param markup
     *            the markup status
     */
    public void setMarkup(final String markup) {
        this.markup = markup;
    }

    /**
     * Retrieves the Component Template location.
     *
     * @return the Template location
     */
    public String getTemplate() {
        return template;
    }

    /**
     * Sets the location of the Components template definition.
     *
     * @param template
     *            the Template location
     */
    public void setTemplate(final String template) {
        this.template = template;
    }

    /**
     * Retrieves the Component managed by the Component Handler.
     *
     * @return the Component instance managed by this Component Handler
     */
    public IPageStudioComponent getComponent() {
        // Null when the definition produced no component; ComponentFactory does not register such
        // handlers.
        return component;
    }

    /**
     * Sets the Component managed by the Component Handler.
     *
     * @param component
     *            the Component instance managed by this Component Handler
     */
    public void setComponent(final IPageStudioComponent component) {
        this.component = component;
    }

    /**
     * Retrieves the Component id.
     *
     * @return the id
     */
    public String getId() {
        // Used as the registry key, so when two files share an id only the later one stays
        // registered.
        return id;
    }

    /**
     * Sets the Component id.
     *
     * @param id
     *            the id
     */
    public void setId(final String id) {
        this.id = id;
    }

    /**
     * Retrieves the inclusion type.
     *
     * @return the inclusion type.
     */
    public String getType() {
        // getType and setType read and write the same field as getInclusionType and
        // setInclusionType, so both pairs see one value.
        return inclusionType;
    }

    /**
     * Sets the inclusion type.
     *
     * @param type
     *            the inclusion type.
     */
    public void setType(final String type) {
        this.inclusionType = type;
    }

    /**
     * Retrieves the Component type.
     *
     * @return the component type.
     */
    public String getComponentType() {
        return componentType;
    }

    /**
     * Sets the Component type.
     *
     * @param componentType
     *            the component type.
     */
    public void setComponentType(final String componentType) {
        this.componentType = componentType;
    }

    /**
     * Retrieves the inclusion type.
     *
     * @return the inclusion type.
     */
    public String getInclusionType() {
        return inclusionType;
    }

    /**
     * Sets the inclusion type.
     *
     * @param inclusionType
     *            the inclusion type.
     */
    public void setInclusionType(final String inclusionType) {
        this.inclusionType = inclusionType;
    }

    /**
     * Retrieve the components category.
     *
     * @return the category
     */
    public String getCategory() {
        // Returns "none" when the file sets no category.
        return category;
    }

    /**
     * Sets the Component category.
     *
     * @param category
     *            the Component category
     */
    public void setCategory(final String category) {
        this.category = category;
    }

    /**
     * Retrieves the handle for the auto configuration capability.
     *
     * @return auto configure
     */
    public String getAutoConfigure() {
        return autoConfigure;
    }

    /**
     * Sets the Component Handles auto configuration capability.
     *
     * @param autoConfigure
     *            the auto configuration capability
     */
    public void setAutoConfigure(final String autoConfigure) {
        this.autoConfigure = autoConfigure;
    }

}
