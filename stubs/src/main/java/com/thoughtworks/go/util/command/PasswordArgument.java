package com.thoughtworks.go.util.command;

/**
 * Stand-in for the CI server's PasswordArgument: a secret that is masked wherever a command is shown.
 */
public class PasswordArgument {
    private final String secret;

    public PasswordArgument(String secret) {
        this.secret = secret;
    }

    String mask(String text) {
        return secret == null || secret.isEmpty() ? text : text.replace(secret, "******");
    }
}
