/*
 * Provides the PostgreSQL implementation of the Database interface. It builds one pooled data
 * source from PostgresqlConfiguration, ensures a changelog table exists, applies schema deltas
 * through dbdeploy, and runs pg_dump backups via BackupCommand. startDatabase and upgrade both go
 * through createDataSource, so they share the one cached pool in basicDataSource. startDatabase
 * prepares the changelog table that the generated migration SQL records its applied changes into.
 */
package com.thoughtworks.go.postgresql;

import com.thoughtworks.go.database.Database;
import com.thoughtworks.go.database.QueryExtensions;
import com.thoughtworks.go.postgresql.backup.BackupCommand;
import com.thoughtworks.go.postgresql.configuration.PostgresqlConfiguration;
import com.thoughtworks.go.util.SystemEnvironment;
import com.thoughtworks.go.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.zip.ZipInputStream;

import net.sf.dbdeploy.InMemory;
import net.sf.dbdeploy.database.syntax.MySQLDbmsSyntax;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class PostgresqlDatabase implements Database {
    private static final Logger LOGGER = LoggerFactory.getLogger(PostgresqlDatabase.class);

    private static final String DIALECT_POSTGRESQL = "org.hibernate.dialect.PostgreSQLDialect";
    /**
     * Classpath resource holding the bundled delta scripts; it is unzipped into a
     * DELTAS_DIRECTORY_NAME folder under the db folder when no override path is set.
     */
    static final String DELTAS_ZIP = "/pgsqldeltas.zip";
    static final String DELTAS_DIRECTORY_NAME = "pgsqldeltas";
    private final PostgresqlConfiguration configuration;
    private final ZipUtil zipUtil;
    private final SystemEnvironment systemEnvironment;

    /**
     * Built on the first createDataSource call and returned by every later call.
     */
    private BasicDataSource basicDataSource;

    public PostgresqlDatabase(SystemEnvironment systemEnvironment) {
        this(systemEnvironment, new PostgresqlConfiguration(systemEnvironment), new ZipUtil());
    }

    /**
     * Package-private so the configuration and ZipUtil can be supplied directly instead of being
     * built from the environment.
     */
    PostgresqlDatabase(SystemEnvironment systemEnvironment, PostgresqlConfiguration postgresqlConfiguration, ZipUtil zipUtil) {
        this.systemEnvironment = systemEnvironment;
        this.zipUtil = zipUtil;
        this.configuration = postgresqlConfiguration;
    }

    public String dialectForHibernate() {
        return DIALECT_POSTGRESQL;
    }

    public String getType() {
        return "postgresql";
    }

    /**
     * Checks database metadata for a table named exactly "changelog" and creates it only if
     * absent. SQL errors are logged and rethrown unchecked.
     */
    public void startDatabase() {
        BasicDataSource dataSource = createDataSource();
        // try-with-resources hands the connection back to the pool even when the DDL fails.
        try (Connection connection = dataSource.getConnection()) {
            ResultSet changelog = connection.getMetaData().getTables(null, null, "changelog", null);
            // An empty metadata result means no matching table, so both statements run. The
            // composite key lets one change number appear once per delta set.
            if (!changelog.next()) {
                LOGGER.info("[DB] Changelog does not exist. Creating new table.");
                Statement statement = connection.createStatement();
                String changelogCreate = "CREATE TABLE changelog (change_number INTEGER NOT NULL, delta_set VARCHAR(10) NOT NULL, start_dt TIMESTAMP NOT NULL, complete_dt TIMESTAMP NULL, applied_by VARCHAR(100) NOT NULL, description VARCHAR(500) NOT NULL)";
                String constraint = "ALTER TABLE changelog ADD CONSTRAINT Pkchangelog PRIMARY KEY (change_number, delta_set)";
                statement.execute(changelogCreate);
                statement.execute(constraint);
            } else {
                LOGGER.info("[DB] Changelog exists. Skipping creation of a new table.");
            }
        } catch (SQLException e) {
            LOGGER.error(null, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public BasicDataSource createDataSource() {
        // Only the first call reads configuration, so later configuration changes do not reach an
        // existing pool.
        if (basicDataSource == null) {
            basicDataSource = new BasicDataSource();
            basicDataSource.setDriverClassName("org.postgresql.Driver");
            String databaseUrl = getUrl();
            String databaseUsername = configuration.getUser();
            String databasePassword = configuration.getPassword();
            basicDataSource.setUrl(databaseUrl);
            basicDataSource.setUsername(databaseUsername);
            basicDataSource.setPassword(databasePassword);
            basicDataSource.setMaxActive(configuration.getMaxActive());
            basicDataSource.setMaxIdle(configuration.getMaxIdle());
            // stringtype=unspecified makes the PostgreSQL JDBC driver send string parameters
            // untyped so the server infers their type. The SSL settings from configuration are
            // appended after the semicolon.
            basicDataSource.setConnectionProperties(String.format("stringtype=unspecified;%s", configuration.getSslConfig()));
            // Logs the URL, user and encryption flag, but never the password itself.
            LOGGER.info(String.format("[DB] Using connection configuration %s [User: %s] [Password Encrypted: %s]", databaseUrl, databaseUsername, configuration.isPasswordEncrypted()));
        }
        return basicDataSource;
    }

    /**
     * dbdeploy's InMemory builds the SQL for deltas in the "DDL" set using MySQL syntax. The
     * edited script then runs through JdbcTemplate, and any failure is logged and rethrown
     * unchecked.
     */
    public void upgrade() throws SQLException {
        try {
            BasicDataSource dataSource = createDataSource();
            InMemory dbDeploy = new InMemory(dataSource, new MySQLDbmsSyntax(), dbDeltasFolderLocation(), "DDL");
            String migrationSql = dbDeploy.migrationSql();
            // the MySQL syntax emits USER(), which PostgreSQL does not understand
            migrationSql = migrationSql.replace("USER(),", "'postgres',");
            // The whole generated script is sent as one execute call on the shared pool.
            new JdbcTemplate(dataSource).execute(migrationSql);
        } catch (Exception e) {
            LOGGER.error(null, e);
            throw new RuntimeException(e);
        }
    }

    public void shutdown() throws SQLException {
    }

    /**
     * Builds a fresh pg_dump command for this directory and runs it.
     */
    public void backup(File backupDirectory) {
        getBackupCommand(backupDirectory).runOrBomb();
    }

    /**
     * Package-private factory so the command can be replaced with a different instance.
     */
    BackupCommand getBackupCommand(File backupDirectory) {
        return new BackupCommand(backupDirectory, configuration);
    }

    private String getUrl() {
        String databaseHost = configuration.getHost();
        String databasePort = configuration.getPort();
        String databaseName = configuration.getName();

        return String.format("jdbc:postgresql://%s:%s/%s", databaseHost, databasePort, databaseName);
    }

    public String getIbatisConfigXmlLocation() {
        return "com/thoughtworks/go/postgresql/mappings/ibatis/sql-map-config.xml";
    }

    public QueryExtensions getQueryExtensions() {
        return new PostgresQueryExtensions();
    }

    /**
     * A non-blank go.postgres.deltas system property is used as the folder as is, with no unzip.
     * Otherwise the bundled zip is extracted into the db folder on every call.
     */
    private File dbDeltasFolderLocation() throws IOException {
        String postgresDeltasPath = System.getProperty("go.postgres.deltas");
        File postgresDeltasFolder;
        if (!StringUtils.isBlank(postgresDeltasPath)) {
            postgresDeltasFolder = new File(postgresDeltasPath);
        } else {
            postgresDeltasFolder = new File(systemEnvironment.getDbFolder(), DELTAS_DIRECTORY_NAME);
            zipUtil.unzip(new ZipInputStream(getClass().getResourceAsStream(DELTAS_ZIP)), postgresDeltasFolder);
        }
        return postgresDeltasFolder;
    }

    public PostgresqlConfiguration configuration() {
        return configuration;
    }
}
