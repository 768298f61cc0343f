package com.thoughtworks.go.util;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * Stand-in for the CI server's SystemEnvironment: the settings come from JVM system properties.
 */
public class SystemEnvironment {
    public String getConfigDir() {
        return System.getProperty("go.config.dir", "config");
    }

    public File configDir() {
        return new File(getConfigDir());
    }

    public File getDbFolder() {
        return new File(System.getProperty("go.db.dir", "db"));
    }

    public String getPropertyImpl(String propertyName) {
        return System.getProperty(propertyName);
    }

    public boolean isDefaultDbProvider() {
        return StringUtils.isBlank(System.getProperty("go.database.provider"));
    }
}
