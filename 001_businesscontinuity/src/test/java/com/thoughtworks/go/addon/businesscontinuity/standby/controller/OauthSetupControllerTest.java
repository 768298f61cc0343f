/*
 * Runs the standby setup end to end on a freshly created PostgreSQL database. A primary is started
 * with a newly generated TLS keystore, and a standby is started pointing at the primary's HTTPS
 * port. The two servers differ only in the system properties set before each start call. tearDown
 * stops every started server and clears those properties. The standby's setup page is then walked
 * through its answers: 401 without credentials, instructions while no OAuth client exists, and
 * success once the client row and the trusted certificate are in place.
 */
package com.thoughtworks.go.addon.businesscontinuity.standby.controller;

import com.thoughtworks.go.server.StandInServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

/**
 * The setup job over HTTP, with the primary and the standby as two runs of the host's stand-in on
 * one database.
 */
public class OauthSetupControllerTest {
    /**
     * Every property the test may set, so that tearDown clears them all. db.host, db.port, db.user
     * and db.password are only read, never set, and stay as given.
     */
    private static final List<String> PROPERTIES = Arrays.asList("db.name", "go.config.dir", "go.server.port", "go.server.ssl.port",
            "go.server.keystore", "go.server.keystore.password", "go.server.mode", "primary.server.url", "go.standby.name");
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();
    /**
     * Each started server is kept here so tearDown can stop it even when an assertion fails
     * midway.
     */
    private final List<Server> servers = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        for (Server server : servers) {
            server.stop();
        }
        PROPERTIES.forEach(System::clearProperty);
    }

    @Test
    public void setsUpTheStandbysAccessToThePrimary() throws Exception {
        // The database server comes from the db.* properties of the test run. The maintenance
        // database postgres is used to drop and create the test database.
        String url = String.format("jdbc:postgresql://%s:%s/", System.getProperty("db.host"), System.getProperty("db.port"));
        JdbcTemplate postgres = new JdbcTemplate(new DriverManagerDataSource(url + "postgres", System.getProperty("db.user"), System.getProperty("db.password")));
        // WITH (FORCE) drops the database even while sessions are still connected to it, such as
        // ones left by an earlier failed run.
        postgres.execute("DROP DATABASE IF EXISTS go_setup_test WITH (FORCE)");
        postgres.execute("CREATE DATABASE go_setup_test");
        File keystore = new File(temporaryFolder.getRoot(), "primary.jks");
        File certificate = new File(temporaryFolder.getRoot(), "primary.crt");
        // Generates an RSA key pair with CN=localhost, the host the standby later connects to. One
        // password, random, serves both the store and the key.
        keytool("-genkeypair", "-alias", "primary", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", keystore.getPath(), "-storepass", "random", "-keypass", "random");
        System.setProperty("db.name", "go_setup_test");
        // Port 0 lets each server take free ports; the real ones are read back from its
        // connectors.
        System.setProperty("go.server.port", "0");
        System.setProperty("go.server.ssl.port", "0");
        System.setProperty("go.server.keystore", keystore.getPath());
        System.setProperty("go.server.keystore.password", "random");
        System.setProperty("go.config.dir", temporaryFolder.newFolder("primary").getPath());
        Server primary = start();
        // A server without go.server.mode=standby answers the setup page with 403 and this
        // message.
        assertThat(get(primary, "admin:pass", 403), containsString("Server not running in standby mode"));

        // The standby gets no go.server.keystore. The database, port and keystore password
        // settings carry over from the primary's start.
        System.clearProperty("go.server.keystore");
        File standbyConfig = temporaryFolder.newFolder("standby");
        System.setProperty("go.config.dir", standbyConfig.getPath());
        System.setProperty("go.server.mode", "standby");
        System.setProperty("go.standby.name", "standby-1");
        // The primary's connector 1 is used as its TLS port. The URL names localhost to match the
        // certificate's CN.
        System.setProperty("primary.server.url", "https://localhost:" + ((ServerConnector) primary.getConnectors()[1]).getLocalPort());
        Server standby = start();
        String setupUrl = String.format("http://localhost:%s/add-on/business-continuity/admin/setup", ((ServerConnector) standby.getConnectors()[0]).getLocalPort());
        get(standby, null, 401);
        // With credentials but no client row named standby-1, the page shows instructions naming
        // the go.standby.name value and its own URL as redirect uri.
        assertThat(get(standby, "admin:pass", 200), containsString(String.format("Add an oAuth client with the name 'standby-1' and redirect uri '%s'", setupUrl)));

        JdbcTemplate database = new JdbcTemplate(new DriverManagerDataSource(url + "go_setup_test", System.getProperty("db.user"), System.getProperty("db.password")));
        // The client row is written straight into the database both servers use, with the setup
        // URL as its redirect uri.
        database.update("INSERT INTO oauthclients (name, client_id, client_secret, redirect_uri) VALUES (?, ?, ?, ?)", "standby-1", "client-1", "secret-1", setupUrl);
        // The primary's self-signed certificate is exported and imported as a trusted entry into
        // standby-trust.jks in the standby's config folder, with password random.
        keytool("-exportcert", "-alias", "primary", "-keystore", keystore.getPath(), "-storepass", "random", "-file", certificate.getPath());
        keytool("-importcert", "-noprompt", "-alias", "primary", "-file", certificate.getPath(), "-keystore", new File(standbyConfig, "standby-trust.jks").getPath(), "-storepass", "random");
        // This request runs the OAuth handshake with the primary as admin:pass and reports success
        // in the body.
        assertEquals("Successfully configured standby to access primary", get(standby, "admin:pass", 200));
        // Exactly one token for client-1 shows that the code exchange reached the primary and was
        // stored once.
        assertEquals(Integer.valueOf(1), database.queryForObject("SELECT COUNT(*) FROM oauthtokens WHERE client_id = ?", Integer.class, "client-1"));
    }

    private Server start() throws Exception {
        Server server = StandInServer.start();
        servers.add(server);
        return server;
    }

    /**
     * Always requests the HTTP connector's setup page; null credentials send no Authorization
     * header. Bodies of answers from 400 up are read from the error stream, because getInputStream
     * throws for them.
     */
    private String get(Server server, String credentials, int expectedStatus) throws Exception {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection connection = (HttpURLConnection) new URL(String.format("http://localhost:%s/add-on/business-continuity/admin/setup", port)).openConnection();
        if (credentials != null) {
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        assertEquals(expectedStatus, connection.getResponseCode());
        return IOUtils.toString(expectedStatus < 400 ? connection.getInputStream() : connection.getErrorStream(), StandardCharsets.UTF_8);
    }

    private void keytool(String... arguments) throws Exception {
        // Runs the JDK's own keytool from java.home and fails the test on a non-zero exit.
        // inheritIO puts its output in the test log.
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/keytool").getPath()));
        command.addAll(Arrays.asList(arguments));
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
