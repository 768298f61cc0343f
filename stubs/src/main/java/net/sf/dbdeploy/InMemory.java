/*
 * Reads the change numbers the changelog holds for the delta set, then builds one SQL script from
 * the numbered delta files not yet recorded, in ascending order, each wrapped in a changelog
 * insert and a completion update. Nothing here runs that script, and a folder that cannot be
 * listed throws.
 */
package net.sf.dbdeploy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import javax.sql.DataSource;

import net.sf.dbdeploy.database.syntax.MySQLDbmsSyntax;
import org.apache.commons.io.FileUtils;

/**
 * Stand-in for dbdeploy's InMemory: the SQL that applies each delta file of the folder
 * ("number_description.sql") that the changelog does not record for the delta set, in number order,
 * with the changelog rows that record it.
 */
public class InMemory {
    private final DataSource dataSource;
    private final MySQLDbmsSyntax syntax;
    private final File deltasFolder;
    private final String deltaSet;

    public InMemory(DataSource dataSource, MySQLDbmsSyntax syntax, File deltasFolder, String deltaSet) {
        this.dataSource = dataSource;
        this.syntax = syntax;
        this.deltasFolder = deltasFolder;
        this.deltaSet = deltaSet;
    }

    public String migrationSql() throws SQLException, IOException {
        Set<Integer> applied = appliedChangeNumbers();
        TreeMap<Integer, File> pending = new TreeMap<>();
        File[] files = deltasFolder.listFiles((dir, name) -> name.matches("\\d+_.*\\.sql"));
        if (files == null) {
            throw new IOException(String.format("No deltas folder at %s", deltasFolder.getAbsolutePath()));
        }
        for (File file : files) {
            int changeNumber = Integer.parseInt(file.getName().substring(0, file.getName().indexOf('_')));
            if (!applied.contains(changeNumber)) {
                pending.put(changeNumber, file);
            }
        }
        StringBuilder sql = new StringBuilder();
        for (Integer changeNumber : pending.keySet()) {
            String description = pending.get(changeNumber).getName().replace("'", "''");
            sql.append(String.format("-- Fragment begins: %s --\n", changeNumber));
            sql.append(String.format("INSERT INTO changelog (change_number, delta_set, start_dt, applied_by, description) VALUES (%s, '%s', %s, %s, '%s');\n",
                    changeNumber, deltaSet.replace("'", "''"), syntax.generateTimestamp(), syntax.generateUser(), description));
            sql.append(FileUtils.readFileToString(pending.get(changeNumber), StandardCharsets.UTF_8)).append('\n');
            sql.append(String.format("UPDATE changelog SET complete_dt = %s WHERE change_number = %s AND delta_set = '%s';\n",
                    syntax.generateTimestamp(), changeNumber, deltaSet.replace("'", "''")));
            sql.append(String.format("-- Fragment ends: %s --\n", changeNumber));
        }
        return sql.toString();
    }

    private Set<Integer> appliedChangeNumbers() throws SQLException {
        Set<Integer> applied = new HashSet<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT change_number FROM changelog WHERE delta_set = ?")) {
            statement.setString(1, deltaSet);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    applied.add(resultSet.getInt(1));
                }
            }
        }
        return applied;
    }
}
