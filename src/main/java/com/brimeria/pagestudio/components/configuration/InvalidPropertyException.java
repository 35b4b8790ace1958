/*
 * Checked exception signalling that a submitted property value failed validation.
 */
package com.brimeria.pagestudio.components.configuration;

public class InvalidPropertyException extends Exception
    {
    private static final long serialVersionUID = 1L;
    }
