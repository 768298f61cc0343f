package com.thoughtworks.go.postgresql.backup;

/**
 * Selects pg_dump's custom archive format and saves the output as a .sqlc file.
 */
class CustomBackup implements BackupStrategy {
    public String fileExtension() {
        return "sqlc";
    }

    public String[] options() {
        return new String[]{"--format=custom"};
    }
}
