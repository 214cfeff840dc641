/*
 * Stand-in for the host framework's SQLite data source. It hands every connection on to the
 * sqlite-jdbc driver (org.xerial:sqlite-jdbc), which opens the file named by the jdbc:sqlite: URL.
 * The host's encrypted databases are not reproduced: the user and password are not used.
 */
package SQLite;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class JDBCDataSource {
    private final String url;

    public JDBCDataSource(String url) {
        this.url = url;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url);
    }

    public Connection getConnection(String user, String password) throws SQLException {
        return getConnection();
    }
}
