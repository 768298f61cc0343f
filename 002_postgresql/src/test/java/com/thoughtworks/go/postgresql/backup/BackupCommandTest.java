/*
 * Checks the pg_dump command that BackupCommand builds from a PostgresqlConfiguration, both as the
 * printed argument string and as the environment it hands to the process. The settings come from a
 * mocked SystemEnvironment whose getPropertyImpl reads the jvmValues map. setUp fills in host,
 * user and password before each test, and each test adds its own keys to the map before it builds
 * the command.
 */
package com.thoughtworks.go.postgresql.backup;

import com.thoughtworks.go.postgresql.configuration.PostgresqlConfiguration;
import com.thoughtworks.go.util.SystemEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class BackupCommandTest {
    /**
     * Backs the mocked property lookup; a key that is not in the map comes back as null, as an
     * unset JVM property would.
     */
    private final Map<String, String> jvmValues = new HashMap<>();
    private SystemEnvironment systemEnvironment;

    @Before
    public void setUp() {
        systemEnvironment = mock(SystemEnvironment.class);
        when(systemEnvironment.getPropertyImpl(anyString())).thenAnswer(invocation -> jvmValues.get(invocation.getArgument(0)));
        when(systemEnvironment.configDir()).thenReturn(new File("/cfg"));
        jvmValues.put("db.host", "db-host");
        jvmValues.put("db.user", "go");
        jvmValues.put("db.password", "pass");
    }

    @Test
    public void passesTheFormatAndFileAsArgumentsAndThePasswordThroughTheEnvironment() {
        jvmValues.put("db.backup.format", "PLAIN");
        BackupCommand command = new BackupCommand(new File("/backups"), new PostgresqlConfiguration(systemEnvironment));

        // PLAIN is given in upper case but expected in lower case, with compression level 6 and a
        // .sql.gz file; port 5432 appears although db.port was never set.
        assertEquals("pg_dump -w --host=db-host --port=5432 --username=go --format=plain --compress=6 --file=/backups/cruise.sql.gz cruise", command.toString());
        // The password never appears in the argument string: with -w pg_dump does not prompt, so
        // it has to find the password in PGPASSWORD.
        assertEquals("pass", command.getCommandLine().getEnv().get("PGPASSWORD"));
        assertFalse(command.getCommandLine().getEnv().containsKey("PGSSLMODE"));
    }

    @Test
    public void setsTheLibpqSslVariablesWhenSslIsOn() {
        jvmValues.put("db.ssl", "true");
        jvmValues.put("db.backup.format", "tar");
        BackupCommand command = new BackupCommand(new File("/backups"), new PostgresqlConfiguration(systemEnvironment));

        // A tar request is expected to come out as the custom format, with no --compress option
        // and a .sqlc file.
        assertEquals("pg_dump -w --host=db-host --port=5432 --username=go --format=custom --file=/backups/cruise.sqlc cruise", command.toString());
        Map<String, String> env = command.getCommandLine().getEnv();
        // The libpq SSL variables point at fixed file names in /cfg, the directory that the mocked
        // configDir returns.
        assertEquals("verify-full", env.get("PGSSLMODE"));
        assertEquals("/cfg/client.crt", env.get("PGSSLCERT"));
        assertEquals("/cfg/client.key", env.get("PGSSLKEY"));
        assertEquals("/cfg/root.pem", env.get("PGSSLROOTCERT"));
    }
}
