/*
 * Chooses the concrete configuration entry class from a type name and builds it from one of three
 * sources: stored XML text, separate strings, or an incoming request. The names compared are the
 * TYPE_NAME constants of the list, item key and item key list entries, and a null or any other
 * type yields a plain string entry. For requests, a markup flag switches from per-class request
 * parsing to reading one parameter, validating it here and passing it to createEntryFromString.
 */
package com.brimeria.pagestudio.components.configuration;

import com.brimeria.pagestudio.components.IComponentProperty;
import com.brimeria.pagestudio.servlets.PageStudioRequest;
import com.brimeria.pagestudio.utils.PropertyValidator;

public class ConfigurationEntryFactory
    {
    /**
     * xmlId is passed on unchanged, and the entry constructor splits it at hyphens into instance
     * id and property name.
     */
    public static IConfigurationEntry createEntryFromXML (
            String type,
            String xmlId,
            String xmlValue) {

        if (type != null) {
            if (type.equals (StringListConfigurationEntry.TYPE_NAME)) {
                return new StringListConfigurationEntry (xmlId, xmlValue);
                }
            else if (type.equals (ItemKeyConfigurationEntry.TYPE_NAME)) {
                return new ItemKeyConfigurationEntry (xmlId, xmlValue);
                }
            else if (type.equals (ItemKeyListConfigurationEntry.TYPE_NAME)) {
                return new ItemKeyListConfigurationEntry (xmlId, xmlValue);
                }
            }
        return new StringConfigurationEntry (xmlId, xmlValue);
        }

    /**
     * List types receive the whole pipe-delimited string as value and split it in their own
     * parseStringValue.
     */
    public static IConfigurationEntry createEntryFromString (
            String type,
            String instId,
            String propertyName,
            String value) {
        if (type != null) {
            if (type.equals (StringListConfigurationEntry.TYPE_NAME)) {
                return new StringListConfigurationEntry (instId,
                    propertyName,
                    value);
                }
            else if (type.equals (ItemKeyConfigurationEntry.TYPE_NAME)) {
                return new ItemKeyConfigurationEntry (instId,
                    propertyName,
                    value);
                }
            else if (type.equals (ItemKeyListConfigurationEntry.TYPE_NAME)) {
                return new ItemKeyListConfigurationEntry (instId,
                    propertyName,
                    value);
                }
            }
        return new StringConfigurationEntry (instId, propertyName, value);
        }

    public static IConfigurationEntry createEntryFromRequest (
            String instId,
            IComponentProperty property,
            PageStudioRequest request) throws InvalidPropertyException {
        // Only the exact parameter value "true" selects markup mode; any other value, or no
        // parameter, uses the per-type request constructors, where list types read repeated
        // parameters.
        String markupParam = request.getParameter ("markup");
        if (markupParam != null && markupParam.equals ("true")) {
            // Validation happens here, before construction, because the string constructors used
            // on this path do not check the value.
            if (!isValidMarkupValue (property, request)) {
                throw new InvalidPropertyException();
                }
            return createEntryFromMarkupRequest (instId, property, request);
            }
        else {
            String type = property.getType();
            if (type != null) {
                if (type.equals (StringListConfigurationEntry.TYPE_NAME)) {
                    return new StringListConfigurationEntry (instId,
                        property,
                        request);
                    }
                else if (type.equals (ItemKeyConfigurationEntry.TYPE_NAME)) {
                    return new ItemKeyConfigurationEntry (instId,
                        property,
                        request);
                    }
                else if
                        (type.equals (ItemKeyListConfigurationEntry.TYPE_NAME)) {
                    return new ItemKeyListConfigurationEntry (instId,
                        property,
                        request);
                    }
                }
            return new StringConfigurationEntry (instId, property, request);
            }
        }

    /**
     * Applies the same validator as the normal path, but to the markup form. List types send one
     * pipe-delimited parameter, so it is split first: "a|b" is checked as two values "a" and "b".
     * An absent parameter is passed on as null rather than split.
     */
    private static boolean isValidMarkupValue (
            IComponentProperty property,
            PageStudioRequest request) {
        String value = request.getParameter (property.getName());
        String type = property.getType();
        if (StringListConfigurationEntry.TYPE_NAME.equals (type)
                || ItemKeyListConfigurationEntry.TYPE_NAME.equals (type)) {
            String [] values = value == null ? null : splitListValues (value);
            return PropertyValidator.checkProperty (property, values);
            }
        return PropertyValidator.checkProperty (property, value);
        }

    /**
     * Reads the raw parameter again by the property name and hands it, with the property's
     * declared type, to the string factory.
     */
    private static IConfigurationEntry createEntryFromMarkupRequest (
            String instId,
            IComponentProperty property,
            PageStudioRequest request) {
        String propertyName = property.getName();
        String value = request.getParameter (propertyName);
        return createEntryFromString (property.getType(),
            instId,
            propertyName,
            value);
        }

    /**
     * The bar is wrapped in a character class because a bare "|" in a regex means alternation.
     * String.split drops trailing empty strings, so "a|b|" yields two items.
     */
    public static String [] splitListValues (String listValues) {
        return listValues.split ("[|]");
        }
    }
