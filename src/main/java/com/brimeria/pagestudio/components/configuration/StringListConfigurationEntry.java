/*
 * Holds a list of plain strings, taken from repeated request parameters, a ready array, or one
 * pipe-delimited string split by the factory's splitter. Items are kept as given and joined again
 * with "|" for storage.
 */
package com.brimeria.pagestudio.components.configuration;

import com.brimeria.pagestudio.components.IComponentProperty;
import com.brimeria.pagestudio.servlets.PageStudioRequest;
import com.brimeria.pagestudio.utils.StringUtils;

public class StringListConfigurationEntry
        extends AbstractListConfigurationEntry < String >
    {
    public static final String TYPE_NAME = "list";

    public StringListConfigurationEntry (
            String instId,
            String propertyName,
            String [] value) {
        super (instId, propertyName, value);
        }

    public StringListConfigurationEntry (
            String instId,
            String propertyName,
            String value) {
        super (instId, propertyName, value);
        }

    public StringListConfigurationEntry (String id, String value) {
        super (id, value);
        }

    public StringListConfigurationEntry (
            String instId,
            IComponentProperty property,
            PageStudioRequest request)
        throws InvalidPropertyException {
        super (instId, property, request);
        }

    /**
     * Joins the raw items directly, giving the same text the inherited per-item join would
     * produce.
     */
    @Override
    public String getStringValue() {
        return StringUtils.join (value, LIST_DELIMITER);
        }

    @Override
    protected String getListItemStringValue (String listItem) {
        return listItem;
        }

    @Override
    public String [] getListValue() {
        return value;
        }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
        }

    /**
     * Uses the shared splitter, so stored text and markup input follow the same rule; "red|blue"
     * gives two items.
     */
    @Override
    protected String [] parseStringValue (String stringValue) {
        return ConfigurationEntryFactory.splitListValues (stringValue);
        }

    /**
     * Returns the given array itself, so the entry shares it with the caller rather than holding a
     * copy.
     */
    @Override
    public String [] parseList (String [] values) {
        return values;
        }
    }
