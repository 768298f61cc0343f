package com.thoughtworks.go.util.command;

/**
 * Stand-in for the CI server's ExecScript: watches a script's output for its error text and keeps
 * its exit code.
 */
public class ExecScript implements StreamConsumer {
    private final String errorString;
    private boolean foundError = false;
    private int exitCode;

    public ExecScript(String errorString) {
        this.errorString = errorString;
    }

    public void consumeLine(String line) {
        if (!errorString.isEmpty() && line.contains(errorString)) {
            foundError = true;
        }
    }

    public boolean foundError() {
        return foundError;
    }

    public int getExitCode() {
        return exitCode;
    }

    void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }
}
