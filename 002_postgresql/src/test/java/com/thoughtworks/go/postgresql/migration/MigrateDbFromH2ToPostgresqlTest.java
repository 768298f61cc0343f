/*
 * Runs the H2-to-PostgreSQL migration end to end. It builds a small file-based H2 database, points
 * the migration at it through system properties, runs its main method and reads the result back
 * from a PostgreSQL database recreated for the test. The PostgreSQL connection details come from
 * the db.host, db.port, db.user and db.password system properties, which must already be set.
 * tearDown clears db.name and the two location properties so they do not leak into later tests in
 * the same JVM.
 */
package com.thoughtworks.go.postgresql.migration;

import com.thoughtworks.go.postgresql.PostgresTestDatabase;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.Assert.assertEquals;

public class MigrateDbFromH2ToPostgresqlTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @After
    public void tearDown() {
        System.clearProperty("db.name");
        System.clearProperty("go.h2.db.location");
        System.clearProperty("go.config.dir");
    }

    @Test
    public void copiesTheRowsOfTheH2DatabaseIntoPostgresql() throws Exception {
        File h2Folder = temporaryFolder.newFolder("h2");
        // MV_STORE=FALSE keeps H2 off its MVStore format for this database.
        try (Connection h2 = DriverManager.getConnection(String.format("jdbc:h2:%s/cruise;MV_STORE=FALSE", h2Folder.getAbsolutePath()), "sa", "");
             Statement statement = h2.createStatement()) {
            statement.execute("CREATE TABLE changelog (change_number INTEGER, delta_set VARCHAR(10))");
            statement.execute("INSERT INTO changelog VALUES (99, 'DDL')");
            statement.execute("CREATE TABLE oauthclients (id BIGINT PRIMARY KEY, name VARCHAR(255), client_id VARCHAR(255), client_secret VARCHAR(255), redirect_uri VARCHAR(255))");
            // The name holds a comma and double quotes, to check that they survive the copy
            // unchanged.
            statement.execute("INSERT INTO oauthclients VALUES (7, 'standby, \"one\"', 'client-7', 'secret', 'https://standby/setup')");
            statement.execute("CREATE TABLE oauthtokens (id BIGINT PRIMARY KEY, client_id VARCHAR(255), access_token VARCHAR(255))");
            statement.execute("INSERT INTO oauthtokens VALUES (1, 'client-7', 'token-1'), (2, 'client-7', 'token-2')");
        }
        PostgresTestDatabase.recreate("go_migration_test");
        System.setProperty("go.h2.db.location", h2Folder.getAbsolutePath());
        System.setProperty("go.config.dir", temporaryFolder.newFolder("config").getAbsolutePath());

        MigrateDbFromH2ToPostgresql.main(new String[0]);

        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        // Connects straight to go_migration_test, the database recreated above, with the same db.*
        // properties.
        dataSource.setUrl(String.format("jdbc:postgresql://%s:%s/go_migration_test", System.getProperty("db.host"), System.getProperty("db.port")));
        dataSource.setUser(System.getProperty("db.user"));
        dataSource.setPassword(System.getProperty("db.password"));
        JdbcTemplate postgres = new JdbcTemplate(dataSource);
        Map<String, Object> client = postgres.queryForMap("SELECT * FROM oauthclients");
        // Expected as a Long because the column is BIGINT.
        assertEquals(7L, client.get("id"));
        assertEquals("standby, \"one\"", client.get("name"));
        assertEquals("https://standby/setup", client.get("redirect_uri"));
        // Both tokens keep their ids, so ordering by id returns them in insert order.
        assertEquals(Arrays.asList("token-1", "token-2"), postgres.queryForList("SELECT access_token FROM oauthtokens ORDER BY id", String.class));
        // The H2 changelog row 99 is not expected here: the PostgreSQL changelog must hold exactly
        // one row, change number 1.
        List<Integer> changes = postgres.queryForList("SELECT change_number FROM changelog", Integer.class);
        assertEquals(Arrays.asList(1), changes);
    }
}
