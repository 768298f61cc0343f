package com.thoughtworks.go.server.util;

import org.springframework.security.Authentication;

/**
 * Stand-in for the CI server's UserHelper.
 */
public class UserHelper {
    public static String getUserName(Authentication authentication) {
        return authentication.getName();
    }
}
