/*
 * Assembles a complete pg_dump command line in the constructor from the configuration and the
 * configured backup format, and runs it on demand. The password and, when SSL is enabled, the SSL
 * settings are passed as libpq environment variables instead of arguments. toString shows the
 * display form of the same command.
 */
package com.thoughtworks.go.postgresql.backup;

import com.thoughtworks.go.postgresql.configuration.PostgresqlConfiguration;
import com.thoughtworks.go.util.command.CommandLine;
import com.thoughtworks.go.util.command.PasswordArgument;

import java.io.File;
import java.util.HashMap;

public class BackupCommand {

    private final CommandLine commandLine;
    private final File backupDirectory;
    private final PostgresqlConfiguration configuration;
    private final BackupStrategy backupStrategy;

    public BackupCommand(File backupDirectory, PostgresqlConfiguration configuration) {
        this.backupDirectory = backupDirectory;
        this.configuration = configuration;

        BackupStrategyFactory factory = new BackupStrategyFactory();
        this.backupStrategy = factory.getBackupStrategy(configuration.getBackupFormat());

        HashMap<String, String> environmentVariables = new HashMap<String, String>();
        // PGPASSWORD together with -w lets pg_dump authenticate without prompting.
        environmentVariables.put("PGPASSWORD", configuration.getPassword());

        // The SSL variables are set only when SSL is enabled, so otherwise libpq uses its own
        // defaults.
        if (configuration.useSsl()) {
            environmentVariables.put("PGSSLMODE", configuration.sslMode());
            environmentVariables.put("PGSSLCERT", configuration.clientCert());
            environmentVariables.put("PGSSLKEY", configuration.getClientKey());
            environmentVariables.put("PGSSLROOTCERT", configuration.rootCert());
        }

        // The strategy's options are placed between the connection flags and --file, and the
        // database name comes last as pg_dump's positional argument.
        commandLine = CommandLine.createCommandLine("pg_dump").withEncoding("utf-8")
                .withArg("-w")
                .withArg(String.format("--host=%s", configuration.getHost()))
                .withArg(String.format("--port=%s", configuration.getPort()))
                .withArg(String.format("--username=%s", configuration.getUser()))
                .withArgs(backupStrategy.options())
                .withArg(String.format("--file=%s", dbBackupFilePath()))
                .withArg(configuration.getName())
                .withEnv(environmentVariables)
                .withNonArgSecret(new PasswordArgument(configuration.getPassword()));
    }

    /**
     * For example, /backups with name cruise and the custom format gives /backups/cruise.sqlc.
     */
    private String dbBackupFilePath() {
        return String.format("%s/%s.%s", backupDirectory.getAbsolutePath(), configuration.getName(), backupStrategy.fileExtension());
    }

    CommandLine getCommandLine() {
        return commandLine;
    }

    public void runOrBomb() {
        commandLine.runOrBomb(true, "pg_dump");
    }

    @Override
    public String toString() {
        return commandLine.toStringForDisplay();
    }
}
