package com.brimeria.pagestudio.components;

/**
 * Holds the attributes that describe a basic Component, as read from its .psc file.
 *
 */
public class BaseComponent implements IPageStudioComponent {

    /** The Component name. */
    private String name;

    /** The Component description. */
    private String description;

    /** The location of the page that renders the Component. */
    private String location;

    /** The relative URL to the icon. */
    private String icon;

    /** The relative URL to the thumbnail. */
    private String thumbnail;

    /** The location where the psc file is installed. */
    protected String pscLocation;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(final String location) {
        this.location = location;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(final String icon) {
        this.icon = icon;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(final String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getPSCLocation() {
        return pscLocation;
    }

    public void setPSCLocation(final String pscLocation) {
        this.pscLocation = pscLocation;
    }

}
