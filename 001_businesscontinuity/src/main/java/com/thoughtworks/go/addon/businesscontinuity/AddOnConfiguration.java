package com.thoughtworks.go.addon.businesscontinuity;

import org.springframework.stereotype.Component;

/**
 * The add-on's settings, read from system properties as StandbyInfo and Configuration read theirs.
 */
@Component
public class AddOnConfiguration {
    /**
     * True only for the exact value "standby"; an unset property or any other value, "Standby"
     * included, means the server is not in standby.
     */
    public boolean isServerInStandby() {
        return "standby".equals(System.getProperty("go.server.mode"));
    }

    /**
     * For example https://primary:8154, without a trailing slash.
     */
    public String getPrimaryServerUrl() {
        // Null when the property is unset.
        return System.getProperty("primary.server.url");
    }
}
