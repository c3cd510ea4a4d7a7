/*
 * Small JDBC helpers: checking for a table through connection metadata, running a DDL statement,
 * dropping a table, and turning a timestamp into text. The DDL helpers commit only when the
 * connection is not in auto-commit mode, so any earlier pending work in that transaction is
 * committed with them.
 */
package zenvizo.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

public class SqlUtil {

    /** does table exist in schema */

    public static
    boolean tableExists(Connection conn, String name) throws SQLException {
        boolean found = false;
        DatabaseMetaData dbmd = conn.getMetaData();
        // name is a JDBC table-name pattern, so '_' and '%' act as wildcards; any matching row in
        // any catalog or schema counts.
        ResultSet rs = dbmd.getTables(null, null, name, null);
        if (rs.next()) {
            found = true;
        }
        rs.close();
        return found;
    }

    /** to create a table */
    public static
    void createTable(Connection conn, String CreateRequest) throws SQLException {
        Statement st = conn.createStatement();
        st.executeUpdate(CreateRequest);
        st.close();
        if (!conn.getAutoCommit()) conn.commit();
    }

    /** to erase a table */
    public static
    void eraseTable(Connection conn, String tname) throws SQLException {
        Statement st = conn.createStatement();
        // tname goes into the SQL text exactly as given.
        st.executeUpdate("drop table " + tname);
        if (!conn.getAutoCommit()) conn.commit();
    }

    /**
     * t is milliseconds since the epoch, rendered by Date.toString in the default time zone.
     */
    public static
    String dateFormat(long t) {
        Date d = new Date(t);
        return d.toString();
    }

}
