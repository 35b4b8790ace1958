package com.brimeria.pagestudio.components;

/**
 * Defined variables and methods for a Component property.
 * Components may contain none to many component property values.
 */
public interface IComponentProperty {

    /**
     * Retrieve the name of the property.
     *
     * @return name of the property
     */
    String getName();

    /**
     * Retrieve the type of the property.
     *
     * @return type of the property
     */
    String getType();

    /**
     * Retrieve the enumarated range values.
     *
     * @return range values
     */
    String getRange();

    /**
     * Retrieve the accepted file extensions.
     *
     * @return accepted file extensions
     */
    String getAccept();

    /**
     * Retrieve the size.
     * @return size
     */
    String getSize();

    /**
     * Retrieve the scope.
     *
     * @return scope of the property
     */
    String getScope();

    /**
     *Retrieve the value.
     *
     * @return value for the property
     */
    String getValue();

    /**
     * Retrieve the default value.
     *
     * @return default value.
     */
    String getDefaultValue();

    /**
     * Retrieve the whether the value is mandatory.
     *
     * @return whether value must be provide.
     */
    String isMandatory();

    /**
     * Retrieve the whether the value is encrypted.
     *
     * @return whether value must be encrypted.
     */
    String isEncrypted();

}
