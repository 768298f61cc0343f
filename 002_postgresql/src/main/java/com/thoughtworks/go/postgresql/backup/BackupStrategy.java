/*
 * Describes one pg_dump output format: the extension of its backup file and its pg_dump options.
 */
package com.thoughtworks.go.postgresql.backup;

public interface BackupStrategy {
    String fileExtension();
    String[] options();
}
