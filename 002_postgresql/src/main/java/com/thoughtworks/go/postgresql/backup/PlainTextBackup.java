package com.thoughtworks.go.postgresql.backup;

/**
 * Selects a plain SQL dump compressed at level 6 and saves it as a .sql.gz file.
 */
class PlainTextBackup implements BackupStrategy {
    public String fileExtension() {
        return "sql.gz";
    }

    public String[] options() {
        return new String[]{"--format=plain", "--compress=6"};
    }
}
