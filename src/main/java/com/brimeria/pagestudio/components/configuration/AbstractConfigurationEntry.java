/*
 * Base for typed configuration entries, each holding one property value of one component instance,
 * built from a request, from an XML id and value pair, or from separate strings. Every constructor
 * path sets instId and propertyName first, then turns the raw text into the typed value through
 * the subclass's parseStringValue or an overridden retrieveRequestValue. getXMLEntry writes the
 * value back in the XML form that the hyphenated-id constructor reads, and getMetadata caches the
 * subclass's JSON.
 */
package com.brimeria.pagestudio.components.configuration;

import com.brimeria.datatypes.ItemKey;
import com.brimeria.pagestudio.components.IComponentProperty;
import com.brimeria.pagestudio.servlets.PageStudioRequest;
import com.brimeria.pagestudio.utils.PropertyValidator;
import com.brimeria.pagestudio.utils.StringUtils;

abstract class AbstractConfigurationEntry < T > implements IConfigurationEntry
    {

    protected T value;
    protected String instId;
    protected String propertyName;

    private String metadata = null;

    /**
     * Splits an id such as "hero-title" into instId "hero" and propertyName "title", the reverse
     * of the id attribute that PROPERTY_XML_FORMAT writes; only the first two hyphen-separated
     * parts are used.
     */
    private AbstractConfigurationEntry(String xmlId) {
        String properties[] = xmlId.split ("-");
        this.instId = properties[0];
        this.propertyName = properties[1];
        }

    protected AbstractConfigurationEntry() {
        }

    /**
     * propertyName must be assigned before retrieveRequestValue runs, because the request
     * parameter is looked up by that field. The override is called from this constructor, so it
     * and parseStringValue must not depend on subclass instance fields, which are not yet
     * initialised.
     */
    protected AbstractConfigurationEntry(
            String instId,
            IComponentProperty property,
            PageStudioRequest request)
        throws InvalidPropertyException {
        this.instId = instId;
        this.propertyName = property.getName();
        this.value = retrieveRequestValue (property, request);
        }

    protected AbstractConfigurationEntry (String xmlId, String xmlValue) {
        this (xmlId);
        this.value = parseStringValue (xmlValue);
        }

    protected AbstractConfigurationEntry (
            String instId,
            String propertyName,
            String stringValue) {
        this.instId = instId;
        this.propertyName = propertyName;
        this.value = parseStringValue (stringValue);
        }

    public T getValue() {
        return value;
        }

    /**
     * Each typed accessor returns null here; a subclass overrides only the one that matches its
     * value type.
     */
    @Override
    public String [] getListValue() {
        return null;
        }

    @Override
    public ItemKey getItemKeyValue() {
        return null;
        }

    @Override
    public ItemKey [] getItemKeyListValue() {
        return null;
        }

    @Override
    public String getInstId() {
        return instId;
        }

    @Override
    public String getPropertyName() {
        return propertyName;
        }

    /**
     * Metadata is built on the first call and reused afterwards, so later calls ignore their
     * request argument.
     */
    @Override
    public String getMetadata(PageStudioRequest request) {
        if (this.metadata == null) {
            this.metadata = createMetadata (request);
            }
        return this.metadata;
        }

    public abstract String getTypeName();

    protected abstract T parseStringValue (String stringValue);

    /**
     * Reads the single parameter named after the property and parses it only when
     * PropertyValidator accepts it; a rejected value becomes InvalidPropertyException and no entry
     * is built.
     */
    protected T retrieveRequestValue (
            IComponentProperty property,
            PageStudioRequest request)
        throws InvalidPropertyException {
        String value = request.getParameter (propertyName);
        if (PropertyValidator.checkProperty (property, value)) {
            return parseStringValue (value);
            }
        else {
            throw new InvalidPropertyException();
            }
        }

    /**
     * Encodes the string form so it can sit as element text inside the XML entry.
     */
    protected String getEscapedXMLValue() {
        return StringUtils.htmlEncode (getStringValue());
        }

    @Override
    public String getXMLEntry() {
        return String.format (PROPERTY_XML_FORMAT,
            instId,
            propertyName,
            getTypeName(),
            getEscapedXMLValue());
        }

    /**
     * Default of an empty JSON object; the item-key entries override this to look their items up.
     */
    protected String createMetadata (PageStudioRequest request) {
        return "{}";
        }
    }
