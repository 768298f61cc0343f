package com.thoughtworks.go.util.command;

/**
 * Stand-in for the CI server's EnvironmentVariableContext: the job's own variables, none here.
 */
public class EnvironmentVariableContext {
}
