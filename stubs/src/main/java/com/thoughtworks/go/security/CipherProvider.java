package com.thoughtworks.go.security;

import com.thoughtworks.go.util.SystemEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * Stand-in for the CI server's CipherProvider: the key is the first line of the file "cipher" in
 * the config directory.
 */
public class CipherProvider {
    private final SystemEnvironment systemEnvironment;

    public CipherProvider(SystemEnvironment systemEnvironment) {
        this.systemEnvironment = systemEnvironment;
    }

    public String getKey() throws IOException {
        return FileUtils.readLines(new File(systemEnvironment.configDir(), "cipher"), StandardCharsets.UTF_8).get(0);
    }
}
