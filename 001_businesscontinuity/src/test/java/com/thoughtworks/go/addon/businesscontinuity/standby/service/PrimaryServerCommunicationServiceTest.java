/*
 * Runs the service against the JDK's HttpServer acting as the primary over plain HTTP. The
 * HttpClient is built by the add-on's Configuration against an empty config folder. Each handler
 * records what it received, the query for /oauth/authorize and the form body for /oauth/token, so
 * the tests can check the exact encoding sent. The authorize handler redirects with a code only
 * for the expected Basic credentials and answers 401 otherwise.
 */
package com.thoughtworks.go.addon.businesscontinuity.standby.service;

import com.sun.net.httpserver.HttpServer;
import com.thoughtworks.go.addon.businesscontinuity.AddOnConfiguration;
import com.thoughtworks.go.addon.businesscontinuity.Configuration;
import com.thoughtworks.go.server.oauth.OauthDataSource.OauthClientDTO;
import com.thoughtworks.go.util.SystemEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class PrimaryServerCommunicationServiceTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();
    private final List<String> requests = new ArrayList<>();
    /**
     * The client id contains a space and the redirect uri contains reserved characters. The
     * recorded requests show them encoded as client+id and https%3A%2F%2Fstandby%2Fsetup.
     */
    private final OauthClientDTO client = new OauthClientDTO("standby", "client id", "client-secret", "https://standby/setup");
    private HttpServer primary;
    private PrimaryServerCommunicationService service;

    @Before
    public void setUp() throws Exception {
        primary = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        primary.createContext("/oauth/authorize", exchange -> {
            requests.add(exchange.getRequestURI().getRawQuery());
            // Location is added on every request, but only the 302 path reads it. The + in the
            // code decodes to a space.
            exchange.getResponseHeaders().add("Location", "https://standby/setup?code=the+code&state=x");
            // admin:pass
            boolean authorized = "Basic YWRtaW46cGFzcw==".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(authorized ? 302 : 401, -1);
            exchange.close();
        });
        primary.createContext("/oauth/token", exchange -> {
            requests.add(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        primary.start();
        // AddOnConfiguration reads this property on each call, so it must be set before the
        // service is used.
        System.setProperty("primary.server.url", "http://localhost:" + primary.getAddress().getPort());
        SystemEnvironment systemEnvironment = mock(SystemEnvironment.class);
        // getConfigDir is the only SystemEnvironment value stubbed; it points at an empty
        // temporary folder.
        when(systemEnvironment.getConfigDir()).thenReturn(temporaryFolder.getRoot().getPath());
        service = new PrimaryServerCommunicationService(new Configuration().httpClient(systemEnvironment), new AddOnConfiguration());
    }

    @After
    public void tearDown() {
        primary.stop(0);
        System.clearProperty("primary.server.url");
    }

    @Test
    public void exchangesTheAuthorizationCodeOfTheUserForAToken() {
        String code = service.fetchOAuthAuthorizationCode("admin", "pass", client);
        service.createOAuthToken(code, client);

        assertEquals("the code", code);
        // Parameters arrive in the order the code added them, form-encoded with spaces as +.
        assertEquals("response_type=code&client_id=client+id&redirect_uri=https%3A%2F%2Fstandby%2Fsetup", requests.get(0));
        assertEquals("grant_type=authorization_code&code=the+code&client_id=client+id&client_secret=client-secret&redirect_uri=https%3A%2F%2Fstandby%2Fsetup", requests.get(1));
    }

    @Test
    public void failsNamingTheStatusOfAnyOtherAnswer() {
        RuntimeException error = assertThrows(RuntimeException.class, () -> service.fetchOAuthAuthorizationCode("admin", "wrong", client));
        // The wrong password gets 401 instead of the expected 302, and execute puts that status in
        // its message.
        assertThat(error.getMessage(), containsString("answered 401"));
    }
}
