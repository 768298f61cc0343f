/*
 * Configuration property read as a Boolean.
 */
package com.thoughtworks.go.postgresql.configuration;

import org.apache.commons.lang.StringUtils;

class BooleanConfigurationProperty extends ConfigurationProperty<Boolean> {
    protected BooleanConfigurationProperty(String propertyName, Boolean defaultValue) {
        super(propertyName, defaultValue);
    }

    @Override
    protected Boolean convertValue(String propertyValueFromSystem, Boolean defaultValue) {
        // A missing or blank value uses the default. Other text goes to parseBoolean, so anything
        // except "true" (ignoring case), such as "yes", becomes false.
        if (propertyValueFromSystem == null || StringUtils.isBlank(propertyValueFromSystem)) {
            return defaultValue;
        }
        return Boolean.parseBoolean(propertyValueFromSystem);
    }

    @Override
    protected boolean isValid(Object value) {
        // Only "true" or "false" in any letter case passes, so "TRUE" is valid but "1" is not.
        return value != null && (Boolean.TRUE.toString().equalsIgnoreCase(String.valueOf(value)) || Boolean.FALSE.toString().equalsIgnoreCase(String.valueOf(value)));
    }
}
