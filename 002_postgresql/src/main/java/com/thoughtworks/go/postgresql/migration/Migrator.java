/*
 * Moves an H2 database into PostgreSQL in three ordered steps: apply the PostgreSQL schema
 * upgrades, dump the H2 data into the output folder, then run psql on import_csv.sql from that
 * folder in a single transaction. Before any database object is built, the public constructor
 * resolves the H2 file location from go.h2.db.location and points cruise.config.file into the
 * config directory. It also checks that both the H2 file and the config directory exist. Each step
 * wraps any Throwable in a RuntimeException, so the first failure stops the remaining steps.
 */
package com.thoughtworks.go.postgresql.migration;

import com.thoughtworks.go.domain.Property;
import com.thoughtworks.go.postgresql.PostgresqlDatabase;
import com.thoughtworks.go.util.SystemEnvironment;
import com.thoughtworks.go.util.command.CommandLine;
import com.thoughtworks.go.util.command.CompositeConsumer;
import com.thoughtworks.go.util.command.EnvironmentVariableContext;
import com.thoughtworks.go.util.command.ExecScript;
import com.thoughtworks.go.util.command.PasswordArgument;
import com.thoughtworks.go.util.command.StreamConsumer;
import com.thoughtworks.go.work.GoPublisher;

import java.io.File;
import java.util.HashMap;

public class Migrator {
    public static final String OUTPUT_FOLDER = "output";
    private final H2ToTableBasedSql h2ToTableBasedSql;
    private final PostgresqlDatabase database;
    /**
     * Base name without extension, relative to the working directory unless go.h2.db.location is
     * set; validate appends .h2.db to it.
     */
    private String h2dbPath = "cruise";
    private SystemEnvironment systemEnvironment;


    public Migrator() throws Exception {
        this(new SystemEnvironment());
    }

    private void resolveConfigDirectoryLocation() {
        System.setProperty("cruise.config.file", systemEnvironment.getConfigDir() + System.getProperty("file.separator") + "cruise-config.xml");
    }

    /**
     * Order matters here. The H2 path must be resolved before validate checks for the file, and
     * validation runs before PostgresqlDatabase and H2ToTableBasedSql are created, so a bad
     * location fails before either is built.
     */
    Migrator(SystemEnvironment systemEnvironment) throws Exception {
        this.systemEnvironment = systemEnvironment;
        resolveH2DbFilePath();
        resolveConfigDirectoryLocation();
        validate();
        database = new PostgresqlDatabase(systemEnvironment);
        h2ToTableBasedSql = new H2ToTableBasedSql(h2dbPath, OUTPUT_FOLDER);
    }

    /**
     * Takes ready-made collaborators and skips path resolution, the cruise.config.file property
     * and validation. The fresh SystemEnvironment is used only to print locations.
     */
    Migrator(PostgresqlDatabase database, H2ToTableBasedSql h2ToTableBasedSql) {
        this.database = database;
        this.h2ToTableBasedSql = h2ToTableBasedSql;
        systemEnvironment = new SystemEnvironment();
    }

    /**
     * The steps run strictly in this order, and a failing step throws, so later steps never run.
     */
    public void migrate() throws Exception {
        System.out.println("-------------------------------------------------------------------------------");
        runDbMigrations();
        System.out.println("-------------------------------------------------------------------------------");
        dumpH2DbToCsv();
        System.out.println("-------------------------------------------------------------------------------");
        importData();
        System.out.println("-------------------------------------------------------------------------------");
    }

    void runDbMigrations() {
        System.out.println("Started priming postgres database");
        System.out.println(database.configuration());
        System.out.println("Config directory location:" + new File(systemEnvironment.getConfigDir()).getAbsolutePath());
        System.out.println("pgsqldeltas at :" + systemEnvironment.getDbFolder().getAbsolutePath());
        try {
            database.startDatabase();
            database.upgrade();
            System.out.println("Primed postgres database");
        } catch (Throwable e) {
            throw new RuntimeException("Priming postgres database failed", e);
        }
    }

    void dumpH2DbToCsv() throws Exception {
        System.out.println("Started exporting data from h2db to csv files");
        System.out.println("picking up h2db file from:" + new File(h2dbPath).getAbsolutePath());
        System.out.println("csv files will be placed ar :" + new File(OUTPUT_FOLDER).getAbsolutePath());
        try {
            h2ToTableBasedSql.dump();
            System.out.println("Exporting data from h2db successful");
        } catch (Throwable e) {
            throw new RuntimeException("Exporting data from h2db failed", e);
        }
    }

    void importData() {
        System.out.println("Starting data import into postgres database");
        System.out.println(database.configuration());
        System.out.println("Config directory location:" + new File(systemEnvironment.getConfigDir()).getAbsolutePath());
        System.out.println("Importing data from :" + new File(OUTPUT_FOLDER, "import_data_from_csv").getAbsolutePath());

        try {
            CommandLine commandLine = getCommandLine();
            System.out.println(commandLine.toStringForDisplay());
            final ExecScript execScript = new ExecScript("");
            // Every output line goes both to the console publisher and to the ExecScript, which
            // records the error flag and the exit code checked below.
            CompositeConsumer consumer = new CompositeConsumer(new StreamConsumer[]{new MigrationLogPublisher(), execScript});
            commandLine.runScript(execScript, consumer, new EnvironmentVariableContext(), "import_data_from_csv");
            // Either signal counts as failure. With ON_ERROR_STOP and --single-transaction, a
            // failing statement makes psql exit non-zero and roll back the whole import.
            if (execScript.foundError() || execScript.getExitCode() != 0) {
                throw new Exception(String.format("Command: %s failed with exit code: %s", commandLine.toStringForDisplay(), execScript.getExitCode()));
            }
            System.out.println("Data import successful");
        } catch (Throwable e) {
            throw new RuntimeException("Data import into postgres database failed", e);
        }
    }

    CommandLine getCommandLine() {
        HashMap<String, String> environmentVariables = new HashMap<>();
        // psql reads the password from PGPASSWORD, so it is not passed among the arguments.
        environmentVariables.put("PGPASSWORD", database.configuration().getPassword());
        // SSL variables are set only when SSL is enabled. PGSSLKEY takes getClientKey, while
        // getSslConfig uses the PKCS8 key instead.
        if (database.configuration().useSsl()) {
            environmentVariables.put("PGSSLMODE", database.configuration().sslMode());
            environmentVariables.put("PGSSLCERT", database.configuration().clientCert());
            environmentVariables.put("PGSSLKEY", database.configuration().getClientKey());
            environmentVariables.put("PGSSLROOTCERT", database.configuration().rootCert());
        }
        // The -f file is looked up in the output folder set as the working directory, and
        // ON_ERROR_STOP=1 makes psql halt at the first failing statement.
        return CommandLine.createCommandLine("psql")
                .withEncoding("utf-8")
                .withArg("--echo-queries")
                .withArg("-v").withArg("ON_ERROR_STOP=1")
                .withArg("--single-transaction")
                .withArg("--username").withArg(database.configuration().getUser())
                .withArg("--host").withArg(database.configuration().getHost())
                .withArg("--port").withArg(database.configuration().getPort())
                .withArg("--dbname").withArg(database.configuration().getName())
                .withArg("-f").withArg("import_csv.sql")
                .withEnv(environmentVariables)
                .withWorkingDir(new File(OUTPUT_FOLDER))
                .withNonArgSecret(new PasswordArgument(database.configuration().getPassword()));
    }

    private void validate() {
        // The file checked is the base path plus .h2.db; for example, /var/db/cruise.h2.db when
        // go.h2.db.location is /var/db.
        File h2dbFile = new File(h2dbPath + ".h2.db");
        if (!h2dbFile.exists()) {
            throw new RuntimeException("could not locate file:" + h2dbFile.getAbsolutePath());
        }
        File configDirectory = new File(systemEnvironment.getConfigDir());
        if (!configDirectory.exists()) {
            throw new RuntimeException("could not locate config directory:" + configDirectory.getAbsolutePath());
        }
    }

    private void resolveH2DbFilePath() {
        String dbLocation = System.getProperty("go.h2.db.location");
        // An unset or empty property keeps the relative default cruise; otherwise /var/db becomes
        // /var/db/cruise, joined with the platform separator.
        if (dbLocation == null || dbLocation.isEmpty()) {
            return;
        }
        h2dbPath = dbLocation + System.getProperty("file.separator") + h2dbPath;
    }

    /**
     * Console sink for psql output. Plain and tagged lines go to standard output, with tagged ones
     * written as the tag, three spaces, then the line; upload and setProperty do nothing.
     */
    private class MigrationLogPublisher implements GoPublisher {
        public void upload(File srcFile, String destPath) {
        }

        public void consumeLineWithPrefix(String line) {
            System.out.println(line);
        }

        public void taggedConsumeLineWithPrefix(String tag, String line) {
            System.out.println(tag + "   " + line);
        }

        public void setProperty(Property property) {
        }

        /**
         * Errors go to standard error together with the stack trace.
         */
        public void reportErrorMessage(String message, Exception e) {
            System.err.println(message);
            e.printStackTrace();
        }

        public void consumeLine(String line) {
            System.out.println(line);
        }

        public void taggedConsumeLine(String tag, String line) {
            System.out.println(tag + "   " + line);
        }
    }
}
