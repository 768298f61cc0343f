package com.thoughtworks.go.database;

import java.io.File;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Stand-in for the CI server's Database: what the server calls on its database provider.
 */
public interface Database {
    void startDatabase();

    DataSource createDataSource();

    void upgrade() throws SQLException;

    void backup(File backupDirectory);
}
