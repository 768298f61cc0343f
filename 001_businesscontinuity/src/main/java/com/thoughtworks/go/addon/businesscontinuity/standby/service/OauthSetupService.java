/*
 * Tracks and drives the OAuth handshake through which the standby gets an access token from the
 * primary. The nullable setupComplete flag caches the result: null means not yet known,
 * isSetupComplete fills it from the stored client and token on first call,
 * isStandbyConfigurationAvailable forces it to false when the client is gone, and configure sets
 * it to true after creating a token.
 */
package com.thoughtworks.go.addon.businesscontinuity.standby.service;

import com.thoughtworks.go.addon.businesscontinuity.standby.StandbyInfo;
import com.thoughtworks.go.server.oauth.OauthDataSource;
import com.thoughtworks.go.server.util.UserHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class OauthSetupService {
    private final OauthStore oauthStore;
    private final PrimaryServerCommunicationService primaryServerCommunicationService;
    private Boolean setupComplete = null;

    @Autowired
    public OauthSetupService(OauthStore oauthStore, PrimaryServerCommunicationService primaryServerCommunicationService) {
        this.oauthStore = oauthStore;
        this.primaryServerCommunicationService = primaryServerCommunicationService;
    }

    public boolean isStandbyConfigurationAvailable(StandbyInfo standbyInfo) {
        boolean standbyConfigurationAvailable = oauthStore.findClientByName(standbyInfo.getName()) != null;
        if (!standbyConfigurationAvailable) {
            setupComplete = false;
        }
        return standbyConfigurationAvailable;
    }

    public void configure(StandbyInfo standbyInfo) {
        // Skips all work once setup is cached as complete.
        if (setupComplete != null && setupComplete) {
            return;
        }
        OauthDataSource.OauthClientDTO clientByName = oauthStore.findClientByName(standbyInfo.getName());
        // When a token already exists, no call to the primary is made and the cached flag is left
        // as it was.
        if (!oauthStore.tokenAvailable(clientByName.getClientId())) {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            // The current security context must hold an authentication; its user name and
            // credentials obtain an authorization code from the primary, which is then exchanged
            // for a token.
            String code = primaryServerCommunicationService.fetchOAuthAuthorizationCode(UserHelper.getUserName(authentication), (String) authentication.getCredentials(), clientByName);
            primaryServerCommunicationService.createOAuthToken(code, clientByName);
            setupComplete = true;
        }
    }

    public boolean isSetupComplete(StandbyInfo standbyInfo) {
        // Only the first call queries the store; later calls return the cached flag until another
        // method changes it.
        if (setupComplete == null) {
            if (isOauthHandshakeComplete(standbyInfo)) {
                setupComplete = true;
            } else {
                setupComplete = false;
            }
        }
        return setupComplete;
    }

    public boolean isOauthHandshakeComplete(StandbyInfo standbyInfo) {
        OauthDataSource.OauthClientDTO clientByName = oauthStore.findClientByName(standbyInfo.getName());
        if (clientByName == null) {
            return false;
        }
        return oauthStore.tokenAvailable(clientByName.getClientId());
    }

    void setSetupComplete(boolean setupComplete) {
        this.setupComplete = setupComplete;
    }
}
