/*
 * Pins down where PostgresqlConfiguration takes its settings from: JVM properties, served through
 * a mocked SystemEnvironment backed by the jvmValues map, or the postgresqldb.properties file in a
 * fresh temporary config folder. The tests expect the JVM values to win only when they are
 * complete; otherwise the file is used on its own. They also expect defaults for unset values and
 * refusal of a blank mandatory value or of the default provider. Finally they expect a flagged
 * password to be decrypted with the key file, and the SSL file settings to resolve inside the
 * config directory.
 */
package com.thoughtworks.go.postgresql.configuration;

import com.thoughtworks.go.util.SystemEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class PostgresqlConfigurationTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();
    private final Map<String, String> jvmValues = new HashMap<>();
    private SystemEnvironment systemEnvironment;
    private File configDir;

    @Before
    public void setUp() throws Exception {
        configDir = temporaryFolder.newFolder("config");
        systemEnvironment = mock(SystemEnvironment.class);
        when(systemEnvironment.getPropertyImpl(anyString())).thenAnswer(invocation -> jvmValues.get(invocation.getArgument(0)));
        // Both forms of the config directory are stubbed, so whichever form is asked for points at
        // the same temporary folder.
        when(systemEnvironment.getConfigDir()).thenReturn(configDir.getPath());
        when(systemEnvironment.configDir()).thenReturn(configDir);
    }

    /**
     * Writes the file in UTF-8 and replaces any earlier content, so one test can try several files
     * one after another.
     */
    private void writeConfigurationFile(String contents) throws Exception {
        FileUtils.writeStringToFile(new File(configDir, "postgresqldb.properties"), contents, StandardCharsets.UTF_8);
    }

    @Test
    public void takesCompleteJvmValuesBeforeTheFile() throws Exception {
        // Host and user in the JVM values are enough to count as complete, so the file's host and
        // user are ignored; port and maxActive fall back to 5432 and 32.
        writeConfigurationFile("db.host=file-host\ndb.user=file-user\n");
        jvmValues.put("db.host", "jvm-host");
        jvmValues.put("db.user", "jvm-user");

        PostgresqlConfiguration configuration = new PostgresqlConfiguration(systemEnvironment);

        assertEquals("jvm-host", configuration.getHost());
        assertEquals("jvm-user", configuration.getUser());
        assertEquals("5432", configuration.getPort());
        assertEquals(32, configuration.getMaxActive());
    }

    @Test
    public void takesTheFileAloneWhenJvmValuesAreIncomplete() throws Exception {
        writeConfigurationFile("db.host=file-host\ndb.user=file-user\ndb.name=go\ndb.maxIdle=4\n");
        // The JVM values lack db.user, so all of them are dropped, port 6000 included; the file
        // supplies host, name and maxIdle, and the port falls back to 5432.
        jvmValues.put("db.host", "jvm-host");
        jvmValues.put("db.port", "6000");

        PostgresqlConfiguration configuration = new PostgresqlConfiguration(systemEnvironment);

        assertEquals("file-host", configuration.getHost());
        assertEquals("5432", configuration.getPort());
        assertEquals("go", configuration.getName());
        assertEquals(4, configuration.getMaxIdle());
    }

    @Test
    public void refusesAMissingMandatoryValueOrTheDefaultProvider() throws Exception {
        // A user made only of spaces is expected to count as missing.
        writeConfigurationFile("db.host=file-host\ndb.user=  \n");
        assertThat(assertThrows(RuntimeException.class, () -> new PostgresqlConfiguration(systemEnvironment)).getMessage(), containsString("Incomplete configuration"));

        // The same incomplete file now gives the default-provider message instead.
        when(systemEnvironment.isDefaultDbProvider()).thenReturn(true);
        assertThat(assertThrows(RuntimeException.class, () -> new PostgresqlConfiguration(systemEnvironment)).getMessage(), containsString("Default database in use"));
    }

    @Test
    public void decryptsAnEncryptedPasswordWithTheKeyInTheConfigDirectory() throws Exception {
        // CipherProvider takes the key from the first line of the cipher file in the config
        // directory.
        FileUtils.writeStringToFile(new File(configDir, "cipher"), "test-key\n", StandardCharsets.UTF_8);
        writeConfigurationFile("db.host=h\ndb.user=u\ndb.passwordEncrypted=true\ndb.password=U2KlxNNnV78su3m+nZYXLZZEwnXaLkQcJOU0LB7gxng=\n");
        assertEquals("se\"cret", new PostgresqlConfiguration(systemEnvironment).getPassword());

        writeConfigurationFile("db.host=h\ndb.user=u\ndb.passwordEncrypted=true\ndb.password=plain\n");
        // A value that is not cipher text, with the flag on, is expected to fail while
        // constructing or reading the password, with a message that names the flag.
        RuntimeException error = assertThrows(RuntimeException.class, () -> new PostgresqlConfiguration(systemEnvironment).getPassword());
        assertThat(error.getMessage(), containsString("db.passwordEncrypted is set to true"));
    }

    @Test
    public void sslSettingsPointIntoTheConfigDirectory() throws Exception {
        writeConfigurationFile("db.host=h\ndb.user=u\n");
        // Without db.ssl the SSL config is an empty string, not null.
        assertEquals("", new PostgresqlConfiguration(systemEnvironment).getSslConfig());

        writeConfigurationFile("db.host=h\ndb.user=u\ndb.ssl=true\ndb.ssl.mode=require\ndb.client.pkcs8.key=my.key\n");
        // Expected: key=value pairs each ending in ';', with root.pem and client.crt as fixed
        // names and db.client.pkcs8.key naming the key file, all as absolute paths in the config
        // folder.
        String expected = String.format("ssl=true;sslmode=require;sslrootcert=%s;sslcert=%s;sslkey=%s;",
                new File(configDir, "root.pem").getAbsolutePath(), new File(configDir, "client.crt").getAbsolutePath(), new File(configDir, "my.key").getAbsolutePath());
        assertEquals(expected, new PostgresqlConfiguration(systemEnvironment).getSslConfig());
    }
}
