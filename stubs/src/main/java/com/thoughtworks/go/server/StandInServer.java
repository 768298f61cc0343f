package com.thoughtworks.go.server;

import com.thoughtworks.go.database.Database;
import com.thoughtworks.go.server.persistence.OauthRepository;
import com.thoughtworks.go.util.SystemEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Plain stand-in for the CI server that loads both add-ons; it does the host's part and no more.
 * It starts the database provider that go.database.provider names, serves the business-continuity
 * add-on through Spring with the host's beans, plays the primary's OAuth endpoints and takes
 * backups on POST /backups. Each request to these is signed in as its HTTP Basic user, whatever
 * the password: the server's own sign-in is not rebuilt. HTTP on go.server.port, and HTTPS on
 * go.server.ssl.port when go.server.keystore names a JKS keystore (go.server.keystore.password).
 */
public class StandInServer {
    public static void main(String[] args) throws Exception {
        start().join();
    }

    public static Server start() throws Exception {
        SystemEnvironment systemEnvironment = new SystemEnvironment();
        Database database = (Database) Class.forName(System.getProperty("go.database.provider"))
                .getConstructor(SystemEnvironment.class).newInstance(systemEnvironment);
        database.startDatabase();
        database.upgrade();
        DataSource dataSource = database.createDataSource();

        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.addBeanFactoryPostProcessor(beanFactory -> {
            beanFactory.registerSingleton("goSystemEnvironment", systemEnvironment);
            beanFactory.registerSingleton("oauthRepository", new OauthRepository(dataSource));
        });
        context.scan("com.thoughtworks.go.addon.businesscontinuity");

        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(new DispatcherServlet(context)), "/");
        ServletHolder host = new ServletHolder(new HostServlet(database, new JdbcTemplate(dataSource)));
        handler.addServlet(host, "/oauth/*");
        handler.addServlet(host, "/backups");
        for (String path : new String[]{"/add-on/*", "/oauth/authorize", "/backups"}) {
            handler.addFilter(new FilterHolder(new BasicSignIn()), path, EnumSet.of(DispatcherType.REQUEST));
        }

        Server server = new Server(Integer.getInteger("go.server.port", 8153));
        if (System.getProperty("go.server.keystore") != null) {
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStorePath(System.getProperty("go.server.keystore"));
            ssl.setKeyStorePassword(System.getProperty("go.server.keystore.password"));
            ServerConnector https = new ServerConnector(server, ssl);
            https.setPort(Integer.getInteger("go.server.ssl.port", 8154));
            server.addConnector(https);
        }
        server.setHandler(handler);
        server.start();
        return server;
    }

    private static class BasicSignIn implements Filter {
        public void init(FilterConfig filterConfig) {
        }

        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            String header = ((HttpServletRequest) request).getHeader("Authorization");
            if (header == null || !header.startsWith("Basic ")) {
                ((HttpServletResponse) response).setHeader("WWW-Authenticate", "Basic realm=\"server\"");
                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(credentials[0], credentials.length > 1 ? credentials[1] : ""));
            try {
                chain.doFilter(request, response);
            } finally {
                SecurityContextHolder.clearContext();
            }
        }

        public void destroy() {
        }
    }

    private static class HostServlet extends HttpServlet {
        private final Map<String, String> codes = new ConcurrentHashMap<>();
        private final Database database;
        private final JdbcTemplate jdbcTemplate;

        HostServlet(Database database, JdbcTemplate jdbcTemplate) {
            this.database = database;
            this.jdbcTemplate = jdbcTemplate;
        }

        /**
         * /oauth/authorize: redirects to the client's redirect uri with a new authorization code.
         */
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String clientId = request.getParameter("client_id");
            String redirectUri = request.getParameter("redirect_uri");
            if (!"code".equals(request.getParameter("response_type")) || jdbcTemplate.queryForList(
                    "SELECT client_id FROM oauthclients WHERE client_id = ? AND redirect_uri = ?", String.class, clientId, redirectUri).isEmpty()) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No such client with that redirect uri");
                return;
            }
            String code = UUID.randomUUID().toString();
            codes.put(code, clientId + " " + redirectUri);
            response.sendRedirect(redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code);
        }

        /**
         * /oauth/token: exchanges a code for an access token, recorded in oauthtokens; /backups: a backup.
         */
        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            if (request.getRequestURI().equals("/backups")) {
                File folder = new File("backups", new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()));
                try {
                    folder.mkdirs();
                    database.backup(folder);
                    response.getWriter().println(folder.getAbsolutePath());
                } catch (RuntimeException e) {
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    response.getWriter().println(e.getMessage());
                }
                return;
            }
            String clientId = request.getParameter("client_id");
            String grant = codes.remove(String.valueOf(request.getParameter("code")));
            if (!"authorization_code".equals(request.getParameter("grant_type")) || !(clientId + " " + request.getParameter("redirect_uri")).equals(grant)
                    || jdbcTemplate.queryForList("SELECT client_id FROM oauthclients WHERE client_id = ? AND client_secret = ?", String.class, clientId, request.getParameter("client_secret")).isEmpty()) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid grant");
                return;
            }
            String token = UUID.randomUUID().toString();
            jdbcTemplate.update("INSERT INTO oauthtokens (client_id, access_token) VALUES (?, ?)", clientId, token);
            response.setContentType("application/json");
            response.getWriter().print(String.format("{\"access_token\": \"%s\", \"token_type\": \"bearer\"}", token));
        }
    }
}
