// Stand-in of the host program's database access: one connection, opened by gestioneFatture.main.
package gestioneFatture;

import it.tnx.commons.dbu;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Db {

    public static final Db INSTANCE = new Db();
    public static final String TIPO_DOCUMENTO_FATTURA_RICEVUTA = "FR";

    public static Connection conn;

    public static Connection getConn() {
        return conn;
    }

    /** Runs the statement: true, or false when it fails (the error printed). */
    public static boolean executeSql(String sql) {
        try {
            dbu.tryExecQuery(conn, sql);
            return true;
        } catch (Exception e) {
            System.out.println("errore sql: " + e.getMessage());
            return false;
        }
    }

    public static ResultSet openResultSet(String sql) throws SQLException {
        return conn.createStatement().executeQuery(sql);
    }

    /** The value as an SQL string literal, quoted and escaped; null as NULL. */
    public static String pc(String value, String type) {
        return value == null ? "NULL" : "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }
}
