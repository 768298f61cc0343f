/*
 * Configuration property read as an Integer.
 */
package com.thoughtworks.go.postgresql.configuration;

import org.apache.commons.lang.StringUtils;

class IntegerConfigurationProperty extends ConfigurationProperty<Integer> {
    protected IntegerConfigurationProperty(String propertyName, Integer defaultValue) {
        super(propertyName, defaultValue);
    }

    @Override
    protected Integer convertValue(String propertyValueFromSystem, Integer defaultValue) {
        // A missing or blank value uses the default. Other text goes to parseInt, which throws on
        // non-numeric text such as "abc".
        if (propertyValueFromSystem == null || StringUtils.isBlank(propertyValueFromSystem)) return defaultValue;
        return Integer.parseInt(propertyValueFromSystem);

    }

    @Override
    protected boolean isValid(Object value) {
        // Requires non-blank integer text other than zero, so "-5" passes and "0" fails.
        // Non-numeric text makes parseInt throw.
        return value != null && StringUtils.isNotBlank(String.valueOf(value)) && Integer.parseInt(value.toString()) != 0;
    }
}
