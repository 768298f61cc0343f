package net.sf.dbdeploy.database.syntax;

/**
 * Stand-in for dbdeploy's MySQL syntax: how the changelog rows name the time and the applying user.
 */
public class MySQLDbmsSyntax {
    public String generateTimestamp() {
        return "CURRENT_TIMESTAMP";
    }

    public String generateUser() {
        return "USER()";
    }
}
