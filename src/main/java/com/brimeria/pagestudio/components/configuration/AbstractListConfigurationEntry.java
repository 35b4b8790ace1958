/*
 * Adds list handling to configuration entries whose value is an array of T. Values arrive as
 * repeated request parameters, as an already split array, or as one pipe-delimited string that
 * subclasses split in parseStringValue. getStringValue joins them back with the same delimiter, so
 * the stored XML text reads back into the same list.
 */
package com.brimeria.pagestudio.components.configuration;

import com.brimeria.pagestudio.components.IComponentProperty;
import com.brimeria.pagestudio.servlets.PageStudioRequest;
import com.brimeria.pagestudio.utils.PropertyValidator;
import com.brimeria.pagestudio.utils.StringUtils;

abstract class AbstractListConfigurationEntry < T >
        extends AbstractConfigurationEntry < T[] >
    {
    protected static String LIST_DELIMITER = "|"; // have to escape
                                                    // in regex split

    public AbstractListConfigurationEntry (
            String instId,
            String propertyName,
            String [] values) {
        this.instId = instId;
        this.propertyName = propertyName;
        this.value = parseList (values);
        }

    protected AbstractListConfigurationEntry (
            String instId,
            String propertyName,
            String xmlValue) {
        super (instId, propertyName, xmlValue);
        }

    protected AbstractListConfigurationEntry (String xmlId, String xmlValue) {
        super (xmlId, xmlValue);
        }

    protected AbstractListConfigurationEntry (
            String instId,
            IComponentProperty property,
            PageStudioRequest request)
        throws InvalidPropertyException {
        super (instId, property, request);
        }

    protected abstract T [] parseList (String [] values);

    @Override
    protected T [] retrieveRequestValue (
            IComponentProperty property,
            PageStudioRequest request)
        throws InvalidPropertyException {
        // getParameterValues collects every parameter that shares the property name, so each
        // repeated field becomes one list item; the array, possibly null, is validated before
        // parsing.
        String [] values = request.getParameterValues (propertyName);
        if (PropertyValidator.checkProperty (property, values)) {
            return parseList (values);
            }
        else {
            throw new InvalidPropertyException();
            }
        }

    protected abstract String getListItemStringValue (T listItem);

    /**
     * Converts each item with getListItemStringValue and joins the results with "|". For example,
     * item keys 12 and 34 give "12|34", which splitListValues turns back into two items; an item
     * whose own text contains "|" would read back as more items.
     */
    @Override
    public String getStringValue() {
        String [] stringValues = new String [value.length];

        for (int i = 0; i < value.length; i++) {
            stringValues[i] = getListItemStringValue (value[i]);
            }

        return StringUtils.join (stringValues, LIST_DELIMITER);
        }
    }
