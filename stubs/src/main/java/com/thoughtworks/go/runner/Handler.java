package com.thoughtworks.go.runner;

/**
 * Plain stand-in for the CI server's URL handler for jars inside its own jar. The libraries here
 * are plain files, which the JDK's own handlers read, so there is nothing to register.
 */
public class Handler {
    public static void register(ClassLoader classLoader) {
    }
}
