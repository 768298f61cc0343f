package com.thoughtworks.go.postgresql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Gives a test an empty database of its own on the server that the db.* system properties name.
 */
public class PostgresTestDatabase {
    public static void recreate(String name) throws Exception {
        String url = String.format("jdbc:postgresql://%s:%s/postgres", System.getProperty("db.host"), System.getProperty("db.port"));
        try (Connection connection = DriverManager.getConnection(url, System.getProperty("db.user"), System.getProperty("db.password"));
             Statement statement = connection.createStatement()) {
            // The name is inserted unquoted, so it must be a plain lower-case identifier; FORCE
            // ends any connections that would block the drop.
            statement.execute(String.format("DROP DATABASE IF EXISTS %s WITH (FORCE)", name));
            statement.execute(String.format("CREATE DATABASE %s", name));
        }
        // Later connections use this name; tests clear the property in tearDown.
        System.setProperty("db.name", name);
    }
}
