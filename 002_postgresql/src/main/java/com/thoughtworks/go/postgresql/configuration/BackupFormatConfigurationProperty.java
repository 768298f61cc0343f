/*
 * Configuration property whose text value is turned into a BackupFormat.
 */
package com.thoughtworks.go.postgresql.configuration;

import com.thoughtworks.go.postgresql.backup.BackupFormat;

class BackupFormatConfigurationProperty extends ConfigurationProperty<BackupFormat> {

    protected BackupFormatConfigurationProperty(String propertyName, BackupFormat defaultValue) {
        super(propertyName, defaultValue);
    }

    @Override
    protected BackupFormat convertValue(String propertyValueFromSystem, BackupFormat defaultValue) {
        // Any present text, even blank or unrecognised, goes through fromString and so yields
        // custom rather than the default. Only an absent key uses the default.
        if (propertyValueFromSystem != null) return BackupFormat.fromString(propertyValueFromSystem);
        return defaultValue;
    }

    @Override
    protected boolean isValid(Object value) {
        return true;
    }

}
