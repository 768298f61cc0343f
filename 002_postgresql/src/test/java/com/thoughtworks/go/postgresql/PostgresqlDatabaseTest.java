/*
 * Runs PostgresqlDatabase against a real server named by the db.* properties, on a database
 * recreated empty before each test. startedDatabase starts and upgrades a fresh instance. Calling
 * it twice in one test shows that a second upgrade keeps existing rows and records the DDL set
 * once. The backup tests switch db.backup.format between runs and check pg_dump's custom and
 * gzipped plain outputs. They also check that pg_dump's own error text reaches the exception.
 */
package com.thoughtworks.go.postgresql;

import com.thoughtworks.go.util.SystemEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertThrows;

public class PostgresqlDatabaseTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        PostgresTestDatabase.recreate("go_upgrade_test");
    }

    @After
    public void tearDown() {
        // recreate sets db.name, so it is cleared along with the format to keep both from reaching
        // other tests.
        System.clearProperty("db.name");
        System.clearProperty("db.backup.format");
    }

    private PostgresqlDatabase startedDatabase() throws Exception {
        PostgresqlDatabase database = new PostgresqlDatabase(new SystemEnvironment());
        database.startDatabase();
        database.upgrade();
        return database;
    }

    @Test
    public void upgradeAppliesEachBundledDeltaOnce() throws Exception {
        // The row is written between the two upgrades, so its survival shows the second upgrade
        // leaves data in place.
        JdbcTemplate jdbc = new JdbcTemplate(startedDatabase().createDataSource());
        jdbc.update("INSERT INTO oauthclients (name, client_id, client_secret, redirect_uri) VALUES (?, ?, ?, ?)", "standby", "id", "secret", "https://standby");

        jdbc = new JdbcTemplate(startedDatabase().createDataSource());

        // One completed DDL entry after two upgrades. The next query expects exactly one row, so
        // changelog holds a single entry in all, applied by postgres.
        assertEquals(Integer.valueOf(1), jdbc.queryForObject("SELECT COUNT(*) FROM changelog WHERE delta_set = 'DDL' AND complete_dt IS NOT NULL", Integer.class));
        assertEquals("postgres", jdbc.queryForObject("SELECT applied_by FROM changelog", String.class));
        assertEquals("standby", jdbc.queryForObject("SELECT name FROM oauthclients", String.class));
    }

    @Test
    public void backupWritesThePgDumpFileOfEachFormat() throws Exception {
        // Only sets up the schema; each backup below uses a new instance made after its format is
        // set.
        startedDatabase();
        File folder = temporaryFolder.newFolder();

        System.setProperty("db.backup.format", "custom");
        new PostgresqlDatabase(new SystemEnvironment()).backup(folder);
        System.setProperty("db.backup.format", "plain");
        new PostgresqlDatabase(new SystemEnvironment()).backup(folder);

        // The custom format is binary and starts with PGDMP. ISO-8859-1 maps each byte to one
        // char, so the text search works.
        assertThat(new String(Files.readAllBytes(new File(folder, "go_upgrade_test.sqlc").toPath()), StandardCharsets.ISO_8859_1), containsString("PGDMP"));
        // The plain format is written gzipped as .sql.gz, and its SQL names the table
        // schema-qualified.
        try (GZIPInputStream plain = new GZIPInputStream(new FileInputStream(new File(folder, "go_upgrade_test.sql.gz")))) {
            assertThat(IOUtils.toString(plain, StandardCharsets.UTF_8), containsString("CREATE TABLE public.oauthtokens"));
        }
    }

    @Test
    public void backupFailsWithPgDumpsError() throws Exception {
        // Overrides the db.name set by recreate, so pg_dump targets a database that does not exist
        // and fails with its own message.
        System.setProperty("db.name", "no_such_database");
        RuntimeException error = assertThrows(RuntimeException.class, () -> new PostgresqlDatabase(new SystemEnvironment()).backup(temporaryFolder.newFolder()));
        assertThat(error.getMessage(), containsString("database \"no_such_database\" does not exist"));
    }
}
