/*
 * Identity of this standby server, held as a name that also defines equality and hash code.
 */
package com.thoughtworks.go.addon.businesscontinuity.standby;

import com.thoughtworks.go.util.SystemUtil;

import static java.lang.String.format;

public class StandbyInfo {
    public static final String ENV_GO_STANDBY_NAME = "go.standby.name";
    private final String name;

    public StandbyInfo() {
        // The go.standby.name system property wins; otherwise the name is go-standby- plus the
        // local host name, or a random name if the host name cannot be found.
        String defaultValue = format("go-standby-%s", SystemUtil.getLocalhostNameOrRandomNameIfNotFound());
        name = System.getProperty(ENV_GO_STANDBY_NAME, defaultValue);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        StandbyInfo standbyInfo = (StandbyInfo) o;

        if (name != null ? !name.equals(standbyInfo.name) : standbyInfo.name != null) { return false; }

        return true;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }
}
