/*
 * Talks to the primary in two steps that must run in order. fetchOAuthAuthorizationCode logs in
 * with HTTP Basic and reads the code from the redirect. createOAuthToken then posts that code with
 * the client's id, secret and redirect uri. Both build their URL from AddOnConfiguration's primary
 * URL and send through execute. execute checks for the one status each step expects and turns any
 * other answer, or an I/O error, into a RuntimeException.
 */
package com.thoughtworks.go.addon.businesscontinuity.standby.service;

import com.thoughtworks.go.addon.businesscontinuity.AddOnConfiguration;
import com.thoughtworks.go.server.oauth.OauthDataSource;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static java.lang.String.format;

/**
 * Runs the OAuth 2 authorization-code flow of this standby's client against the primary server.
 */
@Service
public class PrimaryServerCommunicationService {
    private final HttpClient httpClient;
    private final AddOnConfiguration addOnConfiguration;

    @Autowired
    public PrimaryServerCommunicationService(HttpClient httpClient, AddOnConfiguration addOnConfiguration) {
        this.httpClient = httpClient;
        this.addOnConfiguration = addOnConfiguration;
    }

    /**
     * Asks the primary, as the given user, to authorize the client; the primary redirects to the
     * client's redirect uri with the code, which is returned without following the redirect.
     */
    public String fetchOAuthAuthorizationCode(String username, String password, OauthDataSource.OauthClientDTO client) {
        GetMethod get = new GetMethod(addOnConfiguration.getPrimaryServerUrl() + "/oauth/authorize");
        get.setQueryString(new NameValuePair[]{new NameValuePair("response_type", "code"),
                new NameValuePair("client_id", client.getClientId()), new NameValuePair("redirect_uri", client.getRedirectUri())});
        // Without this the client would follow the 302 to the standby's redirect uri, and the
        // Location header holding the code would be lost. execute therefore expects the 302
        // itself.
        get.setFollowRedirects(false);
        // The credentials are sent up front as a Basic header. For example, admin and pass encode
        // to YWRtaW46cGFzcw==.
        String credentials = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        get.setRequestHeader("Authorization", "Basic " + credentials);
        execute(get, HttpStatus.SC_MOVED_TEMPORARILY, "authorization code");
        Header location = get.getResponseHeader("Location");
        // The raw query keeps its escapes, so each value is decoded on its own. A missing
        // Location, or one without a query, leaves the loop empty and ends in the exception below.
        String query = location == null ? null : URI.create(location.getValue()).getRawQuery();
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            if (parameter.startsWith("code=")) {
                // Only the first code= parameter is used. URLDecoder turns + into a space, so
                // code=the+code yields "the code".
                return URLDecoder.decode(parameter.substring("code=".length()), StandardCharsets.UTF_8);
            }
        }
        throw new RuntimeException(format("The primary server's redirect holds no authorization code: %s", location));
    }

    /**
     * Exchanges the code for an access token, which the primary records.
     */
    public void createOAuthToken(String code, OauthDataSource.OauthClientDTO client) {
        PostMethod post = new PostMethod(addOnConfiguration.getPrimaryServerUrl() + "/oauth/token");
        // addParameter sends these form-encoded in the body, in this order. The answer must be
        // 200, and its body is not read.
        post.addParameter("grant_type", "authorization_code");
        post.addParameter("code", code);
        post.addParameter("client_id", client.getClientId());
        post.addParameter("client_secret", client.getClientSecret());
        post.addParameter("redirect_uri", client.getRedirectUri());
        execute(post, HttpStatus.SC_OK, "access token");
    }

    /**
     * what names the step in both error messages. releaseConnection runs in finally on every path,
     * including a wrong status, while the response headers stay readable on the method afterwards.
     */
    private void execute(HttpMethod method, int expectedStatus, String what) {
        try {
            int status = httpClient.executeMethod(method);
            if (status != expectedStatus) {
                // The status text follows the number, for example "answered 401 Unauthorized".
                throw new RuntimeException(format("Could not get the %s from the primary server: it answered %s %s", what, status, method.getStatusText()));
            }
        } catch (IOException e) {
            // Only IOException is wrapped here, and it is kept as the cause.
            throw new RuntimeException(format("Could not reach the primary server for the %s: %s", what, e.getMessage()), e);
        } finally {
            method.releaseConnection();
        }
    }
}
