/*
 * JDBC helpers that work on a Connection the caller passes in and keeps open. getListMap turns
 * each result row into a map, and containRows reuses it to test whether a query returns any row.
 * prepareSqlFromMap builds the SET list of an UPDATE with the values written into the SQL text
 * through Db.pc. Each method closes the Statement or ResultSet it opens.
 */
package zalviren;

import gestioneFatture.Db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Database helpers of the ritenute plugin.
 */
public class DbUtils {

    public static boolean existTable(Connection conn, String table) throws SQLException {
        // The table name is passed as a pattern, so '_' and '%' in it match any character; the
        // connection's catalog limits the search to its current database.
        ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), null, table, null);
        try {
            return rs.next();
        } finally {
            rs.close();
        }
    }

    public static boolean containRows(Connection conn, String sql) throws SQLException {
        return !getListMap(conn, sql).isEmpty();
    }

    /**
     * One map a row, from column label to value.
     */
    public static ArrayList<Map> getListMap(Connection conn, String sql) throws SQLException {
        ArrayList<Map> list = new ArrayList<Map>();
        Statement st = conn.createStatement();
        try {
            ResultSet rs = st.executeQuery(sql);
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map row = new HashMap();
                // Columns are numbered from 1. Labels follow SQL aliases, so if two columns share
                // a label the row map keeps only the last value.
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i), rs.getObject(i));
                }
                list.add(row);
            }
        } finally {
            // Closing the Statement also closes the ResultSet it produced.
            st.close();
        }
        return list;
    }

    /**
     * The "column = value, ..." list of an UPDATE: numbers as they are, anything else quoted and
     * escaped, null as NULL.
     */
    public static String prepareSqlFromMap(Map map) {
        String sql = "";
        for (Object column : map.keySet()) {
            Object value = map.get(column);
            // The order follows the map's key iteration order. Example: a map holding only
            // anno=2025 gives "anno = 2025".
            sql += (sql.length() > 0 ? ", " : "") + column + " = "
                    + (value instanceof Number ? value.toString() : Db.pc(value == null ? null : value.toString(), "VARCHAR"));
        }
        return sql;
    }

    public static void tryExecQuery(Connection conn, String sql) throws SQLException {
        Statement st = conn.createStatement();
        try {
            st.execute(sql);
        } finally {
            st.close();
        }
    }
}
