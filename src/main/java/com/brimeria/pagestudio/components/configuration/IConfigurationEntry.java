/*
 * Common contract for one component property value, exposing it as text, through typed accessors,
 * as an XML line and as JSON metadata.
 */
package com.brimeria.pagestudio.components.configuration;

import com.brimeria.datatypes.ItemKey;
import com.brimeria.pagestudio.servlets.PageStudioRequest;

public interface IConfigurationEntry
    {
    /**
     * The arguments are instance id, property name, type name and escaped value; the id attribute
     * joins the first two with a hyphen.
     */
    public static final String PROPERTY_XML_FORMAT = "<property instId='%1$s-%2$s' "
            + "type='%3$s'>%4$s</property>\n";

    public String getInstId();

    public String getPropertyName();

    public String getStringValue();

    public String [] getListValue();

    public ItemKey getItemKeyValue();

    public ItemKey [] getItemKeyListValue();

    public String getXMLEntry();

    public String getMetadata(PageStudioRequest request);
    }
