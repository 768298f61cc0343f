/*
 * Checks the socket factory with absent and unreadable stores, and checks the one-shot switch in
 * DoCertAuth.
 */
package com.thoughtworks.go.addon.businesscontinuity.ssl;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocket;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class AuthSSLProtocolSocketFactoryTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void makesTlsSocketsWithoutKeystoresAndFailsOnAnUnreadableOne() throws Exception {
        // Neither file exists at first, so the context uses the JVM's default trust and offers no
        // client key.
        File trustFile = new File(temporaryFolder.getRoot(), "trust.jks");
        AuthSSLProtocolSocketFactory factory = new AuthSSLProtocolSocketFactory(trustFile, new File(temporaryFolder.getRoot(), "cert.jks"), "random");
        // A plain ServerSocket on a free port is enough: createSocket connects at TCP level, and
        // no handshake runs before the assertions.
        try (ServerSocket server = new ServerSocket(0); Socket socket = factory.createSocket("localhost", server.getLocalPort())) {
            assertTrue(socket instanceof SSLSocket);
            assertTrue(socket.isConnected());
        }

        // Stores are read per socket, so writing the file after construction changes the next
        // call. Port 1 is never reached because loading fails first.
        FileUtils.writeStringToFile(trustFile, "not a keystore", StandardCharsets.UTF_8);
        AuthSSLInitializationError error = assertThrows(AuthSSLInitializationError.class, () -> factory.createSocket("localhost", 1));
        assertThat(error.getMessage(), containsString(trustFile.getAbsolutePath()));
    }

    @Test
    public void skipsCertificateAuthenticationForTheNextRequestOnly() {
        // The flag is on, one noCertAuthForNextReq turns it off for a single shouldCertAuth call,
        // and then it is back on.
        assertTrue(DoCertAuth.shouldCertAuth());
        DoCertAuth.noCertAuthForNextReq();
        assertFalse(DoCertAuth.shouldCertAuth());
        assertTrue(DoCertAuth.shouldCertAuth());
    }
}
