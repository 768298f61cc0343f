/*
 * Thin lookup layer over the OAuth repository for this standby's client and its tokens.
 */
package com.thoughtworks.go.addon.businesscontinuity.standby.service;

import com.thoughtworks.go.addon.businesscontinuity.standby.StandbyInfo;
import com.thoughtworks.go.server.oauth.OauthDataSource;
import com.thoughtworks.go.server.persistence.OauthRepository;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.thoughtworks.go.util.ExceptionUtils.bombIf;
import static java.lang.String.format;

@Component
public class OauthStore {

    private final OauthRepository oauthRepository;

    @Autowired
    public OauthStore(OauthRepository oauthRepository) {
        this.oauthRepository = oauthRepository;
    }

    public String getTokenFor(StandbyInfo standbyInfo) {
        OauthDataSource.OauthClientDTO clientDTO = oauthRepository.findOauthClientByName(standbyInfo.getName());
        // Fails with the given message when no client is registered under the standby's name.
        bombIf(clientDTO == null, format("Could find OAuth client details for %s", standbyInfo.getName()));
        Collection<OauthDataSource.OauthTokenDTO> oauthTokenDTOs = oauthRepository.findAllTokenByClientId(clientDTO.getClientId());
        // Returns the first token in collection order, or an empty string when the client has
        // none.
        if (oauthTokenDTOs.iterator().hasNext()) {
            return oauthTokenDTOs.iterator().next().getAccessToken();
        }
        return "";
    }

    /**
     * Passes the repository result through unchanged; callers treat null as no matching client.
     */
    public OauthDataSource.OauthClientDTO findClientByName(String name) {
        return oauthRepository.findClientByName(name);
    }

    /**
     * True when at least one token exists for the given client id.
     */
    public boolean tokenAvailable(String oauthClientId) {
        return !oauthRepository.findAllOauthTokenByOauthClientId(oauthClientId).isEmpty();
    }
}
