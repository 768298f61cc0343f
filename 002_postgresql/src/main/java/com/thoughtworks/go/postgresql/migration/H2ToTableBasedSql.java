/*
 * Exports an H2 database for loading into PostgreSQL. dump creates the output folder and collects
 * the PUBLIC base tables. For each table except changelog it calls dumpTable, which writes the CSV
 * and returns its column list. dump then names that list in the table's \copy line. Table and
 * column names are lower-cased everywhere they are written, so the script targets lower-case
 * names.
 */
package com.thoughtworks.go.postgresql.migration;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes each table of the H2 database's PUBLIC schema to "table.csv", with a header, and
 * "import_csv.sql", a psql \copy per table. changelog stays behind: each database keeps its own.
 */
public class H2ToTableBasedSql {
    private final String h2dbPath;
    private final String outputFolder;

    public H2ToTableBasedSql(String h2dbPath, String outputFolder) {
        this.h2dbPath = h2dbPath;
        this.outputFolder = outputFolder;
    }

    public void dump() throws Exception {
        File output = new File(outputFolder);
        // An existing folder is reused, and files already in it are overwritten. mkdirs also
        // creates missing parents.
        if (!output.isDirectory() && !output.mkdirs()) {
            throw new IOException("could not create folder:" + output.getAbsolutePath());
        }
        // cruise.h2.db is the page store format, which MV_STORE=FALSE opens.
        String url = String.format("jdbc:h2:%s;MV_STORE=FALSE;IFEXISTS=TRUE", new File(h2dbPath).getAbsolutePath());
        // IFEXISTS=TRUE makes the connection fail, instead of creating an empty database, when
        // nothing exists at the path.
        try (Connection connection = DriverManager.getConnection(url, "sa", "");
             PrintWriter importSql = new PrintWriter(new File(output, "import_csv.sql"), StandardCharsets.UTF_8)) {
            // Table names are collected first, and the metadata result set is closed before any
            // query runs on the same connection.
            List<String> tables = new ArrayList<>();
            try (ResultSet resultSet = connection.getMetaData().getTables(null, "PUBLIC", null, new String[]{"TABLE"})) {
                while (resultSet.next()) {
                    tables.add(resultSet.getString("TABLE_NAME"));
                }
            }
            for (String table : tables) {
                // The comparison ignores case, so CHANGELOG as H2 lists it is skipped too.
                if (!table.equalsIgnoreCase("changelog")) {
                    String columns = dumpTable(connection, table, new File(output, table.toLowerCase() + ".csv"));
                    // The CSV path is relative, so psql resolves it against its working directory;
                    // the script has to run from the output folder. For example, table PIPELINES
                    // with columns ID and NAME gives \copy pipelines (id, name) FROM
                    // 'pipelines.csv' WITH CSV HEADER.
                    importSql.println(String.format("\\copy %s (%s) FROM '%s.csv' WITH CSV HEADER", table.toLowerCase(), columns, table.toLowerCase()));
                }
            }
        }
    }

    private String dumpTable(Connection connection, String table, File csvFile) throws Exception {
        // The name is quoted exactly as H2 reported it, so its case must match.
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(String.format("SELECT * FROM PUBLIC.\"%s\"", table));
             PrintWriter csv = new PrintWriter(csvFile, StandardCharsets.UTF_8)) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            List<String> columns = new ArrayList<>();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                columns.add(metaData.getColumnName(i).toLowerCase());
            }
            // The header is written unquoted and is skipped on import by CSV HEADER. The explicit
            // column list in \copy maps the fields by position.
            csv.print(String.join(",", columns) + "\n");
            while (resultSet.next()) {
                List<String> values = new ArrayList<>();
                for (int i = 1; i <= columns.size(); i++) {
                    // Every column is read as text. A non-null value is quoted with inner quotes
                    // doubled, so a"b becomes "a""b".
                    String value = resultSet.getString(i);
                    // An unquoted empty field is NULL to PostgreSQL's CSV import; a quoted one is text.
                    values.add(value == null ? "" : "\"" + value.replace("\"", "\"\"") + "\"");
                }
                // Lines always end with \n, whatever the platform's separator.
                csv.print(String.join(",", values) + "\n");
            }
            // Comma and space for the \copy column list, while the header uses bare commas.
            return String.join(", ", columns);
        }
    }
}
