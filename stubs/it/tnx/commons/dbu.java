// Stand-in of the host program's database helper.
package it.tnx.commons;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class dbu {

    /**
     * The first column of the first row, or null without rows. An SQL error is thrown when
     * throwException is set, otherwise printed and null is returned.
     */
    public static Object getObject(Connection conn, String sql, boolean throwException) throws Exception {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getObject(1) : null;
        } catch (Exception e) {
            if (throwException) {
                throw e;
            }
            e.printStackTrace();
            return null;
        }
    }

    public static void tryExecQuery(Connection conn, String sql) throws Exception {
        try (Statement st = conn.createStatement()) {
            st.execute(sql);
        }
    }
}
