package com.thoughtworks.go.util;

import java.net.InetAddress;
import java.util.UUID;

/**
 * Stand-in for the CI server's SystemUtil.
 */
public class SystemUtil {
    public static String getLocalhostNameOrRandomNameIfNotFound() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return UUID.randomUUID().toString();
        }
    }
}
