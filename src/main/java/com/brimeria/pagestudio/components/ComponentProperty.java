/*
 * A plain holder for one property's .psc attributes, every one kept as a string. The setters store
 * whatever they are given, including null. Only type, mandatory and encrypted start with a value
 * ("string", "false", "false"); the rest stay null until set.
 */
package com.brimeria.pagestudio.components;

/**
 * Holds one property of a Configurable Component, as read from the attributes of a .psc
 * property element.
 *
 */
public class ComponentProperty implements IComponentProperty {

    private String name;
    /**
     * An unset type reads as "string". PropertyPublisher.setProperty passes this type to
     * ConfigurationEntryFactory to choose how a value is parsed.
     */
    private String type = "string";
    /**
     * For a list, the allowed values joined with "|". ConfigurationEntryFactoryTest expects "b" to
     * pass against the range "a|b" and to be rejected against "a".
     */
    private String range;
    private String accept;
    private String size;
    private String scope;
    private String value;
    private String defaultValue;
    /**
     * Both flags are kept as text, not booleans, and isMandatory and isEncrypted return that text
     * as it is, "false" unless set.
     */
    private String mandatory = "false";
    private String encrypted = "false";

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public String getRange() {
        return range;
    }

    public void setRange(final String range) {
        this.range = range;
    }

    public String getAccept() {
        return accept;
    }

    public void setAccept(final String accept) {
        this.accept = accept;
    }

    public String getSize() {
        return size;
    }

    public void setSize(final String size) {
        this.size = size;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(final String scope) {
        this.scope = scope;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(final String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String isMandatory() {
        return mandatory;
    }

    public void setMandatory(final String mandatory) {
        this.mandatory = mandatory;
    }

    public String isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(final String encrypted) {
        this.encrypted = encrypted;
    }

}
