package com.thoughtworks.go.postgresql.migration;

import com.thoughtworks.go.runner.Handler;
import com.thoughtworks.go.runner.JarClassLoader;
import com.thoughtworks.go.runner.JarClassRunner;

import java.net.URL;

/**
 * Main class for migration to run.
 * It does not have a direct dependency on any of the classes which need to be relevant to h2.
 * Which makes it possible for it to execute without class loading problems.
 */
public class MigrateDbFromH2ToPostgresql {
    public static final JarClassLoader JAR_CLASS_LOADER = new JarClassLoader(new URL[0], MigrateDbFromH2ToPostgresql.class.getClassLoader());
    /**
     * This is the file-system path of the jar or directory that holds this class.
     */
    public static final String MAIN_JAR = MigrateDbFromH2ToPostgresql.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    public static final String GO_POSTGRES_MIGRATION_LIB_DIR = "Go-Postgres-Migration-Lib-Dir";

    public static void main(String[] args) throws Exception {
        // The provider is set before any other migration class is loaded through the runner.
        System.setProperty("go.database.provider", "com.thoughtworks.go.postgresql.PostgresqlDatabase");
        // The URL handler is registered with JAR_CLASS_LOADER before the runner starts using that
        // loader.
        registerUrlHandler();
        JarClassRunner runner = new JarClassRunner(JAR_CLASS_LOADER, MAIN_JAR, GO_POSTGRES_MIGRATION_LIB_DIR);
        try {
            System.out.println("Starting migration");
            // Migrator is named only as a string, so this class has no compile-time link to it.
            // Any failure ends the JVM with status 1.
            runner.invoke("com.thoughtworks.go.postgresql.migration.Migrator", "migrate");
            System.out.println("Migration finished successfully");
        } catch (Exception e) {
            System.err.println("Migration Failed");
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void registerUrlHandler() {
        Handler.register(JAR_CLASS_LOADER);
    }

}
