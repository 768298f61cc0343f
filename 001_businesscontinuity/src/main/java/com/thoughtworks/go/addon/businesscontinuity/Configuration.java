/*
 * Spring configuration that builds the add-on's shared beans: an HTTP client for HTTPS calls to
 * the primary server, this standby's identity and a single-thread scheduler. The HTTP client bean
 * registers its socket factory as commons-httpclient's process-wide https protocol, so any
 * HttpClient in the JVM using that scheme goes through it, not only this bean.
 */
package com.thoughtworks.go.addon.businesscontinuity;

import com.thoughtworks.go.addon.businesscontinuity.ssl.AuthSSLProtocolSocketFactory;
import com.thoughtworks.go.addon.businesscontinuity.standby.StandbyInfo;
import com.thoughtworks.go.util.SystemEnvironment;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.io.FileUtils;
import org.springframework.context.annotation.Bean;

@org.springframework.context.annotation.Configuration
public class Configuration {

    @Bean
    public HttpClient httpClient(SystemEnvironment systemEnvironment) {
        File trustFile = new File(systemEnvironment.getConfigDir(), "standby-trust.jks");
        File certificateFile = new File(systemEnvironment.getConfigDir(), "standby-cert.jks");
        // Trust and certificate keystores left by an earlier run are removed before the socket
        // factory is built around these paths.
        FileUtils.deleteQuietly(trustFile);
        FileUtils.deleteQuietly(certificateFile);
        ProtocolSocketFactory protocolSocketFactory = new AuthSSLProtocolSocketFactory(
                trustFile, certificateFile, "random");
        Protocol.registerProtocol("https", new Protocol("https", protocolSocketFactory, 443));
        HttpClient httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());
        HttpClientParams params = httpClient.getParams();
        // The connect timeout and the read timeout share one millisecond value.
        params.setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, primaryServerTimeout());
        params.setParameter(HttpConnectionParams.SO_TIMEOUT, primaryServerTimeout());
        return httpClient;
    }

    @Bean
    public StandbyInfo standbyInfo() {
        return new StandbyInfo();
    }

    @Bean
    public ScheduledExecutorService scheduledExecutorService() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Reads the primary.server.connection.timeout system property; any failure, including an unset
     * property, falls back to 30000 ms, e.g. "5000" gives 5000 and "abc" gives 30000.
     */
    private int primaryServerTimeout() {
        try {
            return Integer.parseInt(System.getProperty("primary.server.connection.timeout"));
        } catch (Exception e) {
            return 30000;
        }
    }
}
