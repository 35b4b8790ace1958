package com.brimeria.pagestudio.components;

/**
 * Describes a Page Studio component.
 */
public interface IPageStudioComponent {

    /**
     * Retrieves the Component name.
     * @return the Component name
     */
    String getName();

    /**
     * Retrieves the Component description.
     * @return the Component description
     */
    String getDescription();

    /**
     * Retrieve the components location.
     *
     * @return component location
     */
    String getLocation();

    /**
     * Sets the components location.
     *
     * @param location
     *            the component location
     */
    void setLocation(String location);

    /**
     * Retrieves the relative URL to the icon.
     *
     * @return the relative URL to the icon.
     */
    String getIcon();

    /**
     * Sets the relative URL for the icon.
     *
     * @param icon
     *            the relative URL to the icon
     */
    void setIcon(String icon);

    /**
     * Retrieves the relative URL to the thumbnail.
     *
     * @return the relative URL to the thumnail.
     */
    String getThumbnail();

    /**
     * Sets the relative URL for the thumnail.
     *
     * @param thumbnail
     *            the relative URL to the thumnail
     */
    void setThumbnail(String thumbnail);

    /**
     * Retrieves the location where the psc file is installed.
     * @return URL
     */
    String getPSCLocation();

    /**
     * Sets the location where the psc file is installed.
     * @param pscLocation the psc location
     */
    void setPSCLocation(String pscLocation);

}
