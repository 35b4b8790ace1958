/*
 * Stores the property value exactly as the text it arrived as, and reports that same text as its
 * string form.
 */
package com.brimeria.pagestudio.components.configuration;

import com.brimeria.pagestudio.components.IComponentProperty;
import com.brimeria.pagestudio.servlets.PageStudioRequest;

public class StringConfigurationEntry extends AbstractConfigurationEntry < String >
    {
    public static final String TYPE_NAME = "string";

    public StringConfigurationEntry (String id, String value) {
        super (id, value);
        }

    public StringConfigurationEntry (
            String instId,
            String propertyName,
            String value) {
        super (instId, propertyName, value);
        }

    /**
     * Protected, so request-based construction is reachable only from this package, as the factory
     * does, or from subclasses.
     */
    protected StringConfigurationEntry (
            String instId,
            IComponentProperty property,
            PageStudioRequest request)
        throws InvalidPropertyException {
        super (instId, property, request);
        }

    @Override
    public String getStringValue() {
        return value;
        }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
        }

    /**
     * Identity conversion: text from XML, strings or the request becomes the value unchanged, and
     * null passes through as null.
     */
    @Override
    protected String parseStringValue (String stringValue) {
        return stringValue;
        }

    }
