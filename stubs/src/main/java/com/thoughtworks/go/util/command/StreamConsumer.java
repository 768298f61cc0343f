package com.thoughtworks.go.util.command;

/**
 * Stand-in for the CI server's StreamConsumer: takes the output of a process line by line.
 */
public interface StreamConsumer {
    void consumeLine(String line);
}
