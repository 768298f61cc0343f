/*
 * Maps each BackupFormat value to a strategy instance created in the constructor.
 * getBackupStrategy returns null for a null format.
 */
package com.thoughtworks.go.postgresql.backup;

import java.util.HashMap;

public class BackupStrategyFactory {

    private HashMap<BackupFormat, BackupStrategy> map = new HashMap<BackupFormat, BackupStrategy>();

    public BackupStrategyFactory() {
        map.put(BackupFormat.custom, new CustomBackup());
        map.put(BackupFormat.plain, new PlainTextBackup());
    }

    public BackupStrategy getBackupStrategy(BackupFormat format) {
        return map.get(format);
    }
}
