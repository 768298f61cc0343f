package com.thoughtworks.go.database;

/**
 * Stand-in for the CI server's QueryExtensions: the provider's own forms of the server's queries.
 */
public class QueryExtensions {
}
