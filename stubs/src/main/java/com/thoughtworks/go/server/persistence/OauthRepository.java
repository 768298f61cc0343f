package com.thoughtworks.go.server.persistence;

import com.thoughtworks.go.server.oauth.OauthDataSource.OauthClientDTO;
import com.thoughtworks.go.server.oauth.OauthDataSource.OauthTokenDTO;

import java.util.Collection;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Stand-in for the CI server's OauthRepository: reads the oauthclients and oauthtokens tables.
 */
public class OauthRepository {
    private final JdbcTemplate jdbcTemplate;

    public OauthRepository(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    public OauthClientDTO findOauthClientByName(String name) {
        List<OauthClientDTO> clients = jdbcTemplate.query("SELECT name, client_id, client_secret, redirect_uri FROM oauthclients WHERE name = ?",
                (rs, row) -> new OauthClientDTO(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)), name);
        return clients.isEmpty() ? null : clients.get(0);
    }

    public OauthClientDTO findClientByName(String name) {
        return findOauthClientByName(name);
    }

    public Collection<OauthTokenDTO> findAllTokenByClientId(String clientId) {
        return jdbcTemplate.query("SELECT access_token FROM oauthtokens WHERE client_id = ? ORDER BY id", (rs, row) -> new OauthTokenDTO(rs.getString(1)), clientId);
    }

    public Collection<OauthTokenDTO> findAllOauthTokenByOauthClientId(String clientId) {
        return findAllTokenByClientId(clientId);
    }
}
