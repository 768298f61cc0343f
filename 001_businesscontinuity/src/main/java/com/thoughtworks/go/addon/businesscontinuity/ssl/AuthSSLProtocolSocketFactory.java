/*
 * Gives the HTTP client TLS sockets from a context that is built anew on every call. Each of the
 * four createSocket overloads starts with createSSLContext, and createSSLContext uses loadKeyStore
 * for every store it reads. Nothing is cached, so adding or replacing a store file, or a change in
 * DoCertAuth, affects the next socket without a new factory. A failure to read a store or to set
 * up the context reaches the caller as AuthSSLInitializationError.
 */
package com.thoughtworks.go.addon.businesscontinuity.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Makes the TLS sockets to the primary server. The keystores are read for each socket, not when the
 * factory is built: trust from the trust store when it exists (else the JVM's default trust), and the
 * client key from the certificate store when it exists and DoCertAuth allows it. Both are JKS stores
 * with the given password.
 */
public class AuthSSLProtocolSocketFactory implements SecureProtocolSocketFactory {
    private final File trustFile;
    private final File certificateFile;
    private final String password;

    public AuthSSLProtocolSocketFactory(File trustFile, File certificateFile, String password) {
        this.trustFile = trustFile;
        this.certificateFile = certificateFile;
        this.password = password;
    }

    /**
     * SSLContext.init treats a null key or trust manager array as "use the default". That is how
     * an absent file, or DoCertAuth saying no, is carried through. The null third argument takes
     * the default SecureRandom.
     */
    private SSLContext createSSLContext() {
        try {
            KeyManager[] keyManagers = null;
            // shouldCertAuth is asked before the file check on every build. The test shows that
            // after noCertAuthForNextReq it answers false exactly once, so that one call uses up
            // the skip.
            if (DoCertAuth.shouldCertAuth() && certificateFile.exists()) {
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // The same password unlocks the store and the private key inside it.
                keyManagerFactory.init(loadKeyStore(certificateFile), password.toCharArray());
                keyManagers = keyManagerFactory.getKeyManagers();
            }
            TrustManager[] trustManagers = null;
            if (trustFile.exists()) {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(loadKeyStore(trustFile));
                trustManagers = trustManagerFactory.getTrustManagers();
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, trustManagers, null);
            return sslContext;
        } catch (Exception e) {
            throw new AuthSSLInitializationError(String.format("Could not set up TLS to the primary server: %s", e.getMessage()));
        }
    }

    private KeyStore loadKeyStore(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            // The store type is fixed to JKS, so a file in any other format fails here. The test's
            // plain text file fails this way, and the message carries its absolute path.
            keyStore.load(in, password.toCharArray());
            return keyStore;
        } catch (Exception e) {
            throw new AuthSSLInitializationError(String.format("Could not load keystore %s: %s", file.getAbsolutePath(), e.getMessage()));
        }
    }

    /**
     * With params null the timeout is 0, which Socket.connect treats as no limit. The socket is
     * created unconnected so that it can be bound to the requested local address and port before
     * it connects.
     */
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
        int timeout = params == null ? 0 : params.getConnectionTimeout();
        Socket socket = createSSLContext().getSocketFactory().createSocket();
        socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(host, port), timeout);
        return socket;
    }

    /**
     * These overloads hand their arguments straight to the JSSE factory of a freshly built
     * context.
     */
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return createSSLContext().getSocketFactory().createSocket(host, port, localAddress, localPort);
    }

    public Socket createSocket(String host, int port) throws IOException {
        return createSSLContext().getSocketFactory().createSocket(host, port);
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return createSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
    }
}
