package com.thoughtworks.go.server.oauth;

/**
 * Stand-in for the CI server's OAuth data: a client registered on the server and a token issued to it.
 */
public class OauthDataSource {
    public static class OauthClientDTO {
        private final String name;
        private final String clientId;
        private final String clientSecret;
        private final String redirectUri;

        public OauthClientDTO(String name, String clientId, String clientSecret, String redirectUri) {
            this.name = name;
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.redirectUri = redirectUri;
        }

        public String getName() {
            return name;
        }

        public String getClientId() {
            return clientId;
        }

        public String getClientSecret() {
            return clientSecret;
        }

        public String getRedirectUri() {
            return redirectUri;
        }
    }

    public static class OauthTokenDTO {
        private final String accessToken;

        public OauthTokenDTO(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getAccessToken() {
            return accessToken;
        }
    }
}
