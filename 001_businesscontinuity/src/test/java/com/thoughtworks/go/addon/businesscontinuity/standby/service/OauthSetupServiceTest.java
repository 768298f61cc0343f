/*
 * Drives OauthSetupService with a mocked OauthRepository behind a real OauthStore, and with a
 * PrimaryServerCommunicationService subclass that only records its calls in order. The tests cover
 * the handshake running once, being skipped when a token already exists, and running again after
 * the client disappears and returns. They also cover how OauthStore picks a token. The service
 * tests stub findClientByName and findAllOauthTokenByOauthClientId, while the store test stubs
 * findOauthClientByName and findAllTokenByClientId.
 */
package com.thoughtworks.go.addon.businesscontinuity.standby.service;

import com.thoughtworks.go.addon.businesscontinuity.standby.StandbyInfo;
import com.thoughtworks.go.server.oauth.OauthDataSource.OauthClientDTO;
import com.thoughtworks.go.server.oauth.OauthDataSource.OauthTokenDTO;
import com.thoughtworks.go.server.persistence.OauthRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class OauthSetupServiceTest {
    private final OauthClientDTO client = new OauthClientDTO("standby", "client-1", "secret", "https://standby/setup");
    private final List<String> calls = new ArrayList<>();
    private StandbyInfo standbyInfo;
    private OauthRepository oauthRepository;
    private OauthStore oauthStore;
    private OauthSetupService service;

    @Before
    public void setUp() {
        // The standby name "standby" matches the client name used in every stub.
        System.setProperty(StandbyInfo.ENV_GO_STANDBY_NAME, "standby");
        standbyInfo = new StandbyInfo();
        oauthRepository = mock(OauthRepository.class);
        oauthStore = new OauthStore(oauthRepository);
        // Both network methods are overridden, so the null HttpClient and configuration are never
        // reached.
        service = new OauthSetupService(oauthStore, new PrimaryServerCommunicationService(null, null) {
            @Override
            public String fetchOAuthAuthorizationCode(String username, String password, OauthClientDTO client) {
                calls.add(String.format("code for %s:%s %s", username, password, client.getClientId()));
                return "code";
            }

            @Override
            public void createOAuthToken(String code, OauthClientDTO client) {
                calls.add(String.format("token for %s %s", code, client.getClientId()));
            }
        });
        // The service takes the user name and password from this authentication, as the recorded
        // "code for admin:pass" entry shows.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("admin", "pass"));
    }

    @After
    public void tearDown() {
        SecurityContextHolder.clearContext();
        System.clearProperty(StandbyInfo.ENV_GO_STANDBY_NAME);
    }

    @Test
    public void configuresOnceUntilAMissingClientResetsTheState() {
        when(oauthRepository.findClientByName("standby")).thenReturn(client);
        when(oauthRepository.findAllOauthTokenByOauthClientId("client-1")).thenReturn(Collections.emptyList());

        assertTrue(service.isStandbyConfigurationAvailable(standbyInfo));
        // The second configure adds no calls even though the token list stays empty, so the
        // service keeps the completed state from the first call.
        service.configure(standbyInfo);
        service.configure(standbyInfo);
        assertEquals(asList("code for admin:pass client-1", "token for code client-1"), calls);
        assertTrue(service.isSetupComplete(standbyInfo));

        // A missing client makes both checks false and clears that state. The next configure, with
        // the client back, runs the handshake again: two more calls, four in all.
        when(oauthRepository.findClientByName("standby")).thenReturn(null);
        assertFalse(service.isStandbyConfigurationAvailable(standbyInfo));
        assertFalse(service.isSetupComplete(standbyInfo));
        when(oauthRepository.findClientByName("standby")).thenReturn(client);
        service.configure(standbyInfo);
        assertEquals(4, calls.size());
    }

    @Test
    public void needsNoHandshakeWhenTheClientHasAToken() {
        when(oauthRepository.findClientByName("standby")).thenReturn(client);
        // With a token already stored for the client, configure makes no call to the primary, and
        // setup still counts as complete.
        when(oauthRepository.findAllOauthTokenByOauthClientId("client-1")).thenReturn(asList(new OauthTokenDTO("t")));

        service.configure(standbyInfo);

        assertTrue(calls.isEmpty());
        assertTrue(service.isSetupComplete(standbyInfo));
    }

    @Test
    public void storeGivesTheFirstTokenOrEmptyAndFailsForAMissingClient() {
        when(oauthRepository.findOauthClientByName("standby")).thenReturn(client);
        // Of two tokens the first, t1, is returned. An empty list gives an empty string, and a
        // missing client throws.
        when(oauthRepository.findAllTokenByClientId("client-1")).thenReturn(asList(new OauthTokenDTO("t1"), new OauthTokenDTO("t2")));
        assertEquals("t1", oauthStore.getTokenFor(standbyInfo));

        when(oauthRepository.findAllTokenByClientId("client-1")).thenReturn(Collections.emptyList());
        assertEquals("", oauthStore.getTokenFor(standbyInfo));

        when(oauthRepository.findOauthClientByName("standby")).thenReturn(null);
        assertThrows(RuntimeException.class, () -> oauthStore.getTokenFor(standbyInfo));
    }
}
