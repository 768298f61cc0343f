/*
 * Lists the pg_dump output formats. fromString matches names ignoring case, so "PLAIN" gives
 * plain, while null or unknown text such as "tar" falls back to custom.
 */
package com.thoughtworks.go.postgresql.backup;

public enum BackupFormat {
    custom, plain;

    public static BackupFormat fromString(String format) {
        if (format != null) {
            for (BackupFormat backupFormat : BackupFormat.values()) {
                if (format.equalsIgnoreCase(backupFormat.name())) {
                    return backupFormat;
                }
            }
        }
        return custom;
    }
}
