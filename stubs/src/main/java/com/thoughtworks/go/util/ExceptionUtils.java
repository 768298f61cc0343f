package com.thoughtworks.go.util;

/**
 * Stand-in for the CI server's ExceptionUtils.
 */
public class ExceptionUtils {
    public static void bombIf(boolean condition, String message) {
        if (condition) {
            throw new RuntimeException(message);
        }
    }
}
