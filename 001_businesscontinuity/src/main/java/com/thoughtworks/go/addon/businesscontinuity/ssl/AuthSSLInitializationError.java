/*
 * Unchecked Error, with or without a message, for failures while setting up SSL.
 */
package com.thoughtworks.go.addon.businesscontinuity.ssl;

public class AuthSSLInitializationError extends Error {
    public AuthSSLInitializationError() {
        super();
    }

    public AuthSSLInitializationError(String message) {
        super(message);
    }

}
