package com.thoughtworks.go.domain;

/**
 * Stand-in for the CI server's job Property.
 */
public class Property {
}
