/*
 * Contract for locating a configuration file from the system environment.
 */
package com.thoughtworks.go.addon.businesscontinuity;

import com.thoughtworks.go.util.SystemEnvironment;

import java.io.File;

interface ConfigFileOperations {
    File load(SystemEnvironment systemEnvironment);
}
