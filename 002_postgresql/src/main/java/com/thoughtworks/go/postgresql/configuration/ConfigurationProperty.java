/*
 * Base for a typed setting that pairs a property key with a default. Subclasses decide how raw
 * text is converted and validated, and whether the setting is mandatory, which is false by
 * default.
 */
package com.thoughtworks.go.postgresql.configuration;

import com.thoughtworks.go.util.SystemEnvironment;

import java.util.Properties;

public abstract class ConfigurationProperty<T> {
    private String propertyName;
    private T defaultValue;

    protected ConfigurationProperty(String propertyName, T defaultValue) {
        this.propertyName = propertyName;
        this.defaultValue = defaultValue;
    }

    /**
     * A missing key yields null, and convertValue decides whether the default applies.
     */
    T getValue(Properties properties) {
        String propertyValue = properties.getProperty(propertyName);
        return convertValue(propertyValue, defaultValue);
    }

    /**
     * Returns the raw, unconverted string the system environment holds for this key.
     */
    String getJVMValue(SystemEnvironment systemEnvironment) {
        return systemEnvironment.getPropertyImpl(propertyName);
    }

    protected abstract T convertValue(String propertyValueFromSystem, T defaultValue);

    protected abstract boolean isValid(Object value);

    protected boolean isMandatory() {
        return false;
    }

    public String getPropertyKey() {
        return propertyName;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    /**
     * Returns the key, so log messages and sets show the property name.
     */
    @Override
    public String toString() {
        return propertyName;
    }
}
