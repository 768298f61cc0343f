/*
 * A string-valued ConfigurationProperty. A missing or blank system value falls back to the
 * default, and a value is valid only when it is non-null and not blank.
 */
package com.thoughtworks.go.postgresql.configuration;

import org.apache.commons.lang.StringUtils;

class StringConfigurationProperty extends ConfigurationProperty<String> {
    protected StringConfigurationProperty(String propertyName, String defaultValue) {
        super(propertyName, defaultValue);
    }

    @Override
    protected String convertValue(String propertyValueFromSystem, String defaultValue) {
        if (StringUtils.isBlank(propertyValueFromSystem)) return defaultValue;
        return propertyValueFromSystem;
    }

    @Override
    protected boolean isValid(Object value) {
        return value != null && StringUtils.isNotBlank(String.valueOf(value));
    }
}
