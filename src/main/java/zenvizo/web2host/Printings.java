/*
 * Keeps print output as rows of one database table and lets subclasses count, read, fetch the
 * oldest and delete those rows through the connection in prtConn, which subclasses must set.
 * checkPrintTable creates the table when it is absent, choosing the binary column type from the
 * driver name. insertPrint writes a row in two steps: keys first, then content by update.
 * getFirstPrint returns the oldest row for a token and deletes it only when its whole content was
 * read. Each method returns 0, "" or nothing when prtConn is null, and prints SQL errors instead
 * of throwing.
 */
package zenvizo.web2host;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import zenvizo.util.StringParser;

/**
 * Methods to manage print files and table
 *
 */
public abstract class Printings implements TGWDefine {

    /**
     * Table definition in which the _BLOB_ placeholder is replaced by checkPrintTable; after that
     * this field no longer holds the placeholder.
     */
    private String printTable = "ZENVIZO_W2H_PRINTINGS (O_ID VARCHAR(32) PRIMARY KEY, TOKEN VARCHAR(32), USER_NAME VARCHAR(250), LU_SESSION VARCHAR(250), PRT_DEVICE VARCHAR(16), CDATE VARCHAR(20), CONTENT _BLOB_)";
    /**
     * Column types put in place of _BLOB_ according to the driver name.
     */
    private static String hsqlBinary = "LONGVARBINARY";
    private static String h2Binary = "BLOB";
    private static String mysqlBinary = "LONGBLOB";
    private static String oracleBinary = "LONG RAW";
    private static String sybaseBinary = "IMAGE";

    /**
     * Connection used by every method; while it is null, all methods do nothing.
     */
    protected Connection prtConn;

//****************************************************************************
//****************************************************************************

    /**
     * @param Token Token of printfile
     * @param prop User identification ; can be null
     * @return Number of print files
     */
    protected int nbPrintedFiles(String Token, Properties prop) {
        // Rows matching Token and rows matching the user or device are both added to nb when both
        // arguments are given.
        PreparedStatement ps = null;
        int nb = 0;
        if (prtConn == null) {
            return 0;
        }
        try {
            if (Token != null) {
                ps = prtConn.prepareStatement("select CDATE from ZENVIZO_W2H_PRINTINGS where TOKEN=?");
                ps.setString(1, Token);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    nb++;
                }
                rs.close();
                ps.close();
            }
            if (prop != null) {
                // LIKE only narrows the rows; each candidate is then checked for an exact match
                // against a |-separated list.
                ps = prtConn.prepareStatement("select USER_NAME,LU_SESSION,CDATE from ZENVIZO_W2H_PRINTINGS where USER_NAME like ? or LU_SESSION like ?");
                ps.setString(1, "%" + prop.getProperty("USER") + "%");
                ps.setString(2, "%" + prop.getProperty("device") + "%");
                ResultSet rs = ps.executeQuery();
                String users = null;
                String lus = null;
                users = prop.getProperty("USER");
                lus = prop.getProperty("device");
                while (rs.next()) {
                    String s = rs.getString(1);
                    if (s != null) {
                        s = s.trim();
                    }
                    // USER_NAME is compared with the USER property; when it is blank, LU_SESSION
                    // is compared with the device property instead, and rows with both blank are
                    // skipped.
                    String r = users;
                    if (s == null || s.length() == 0) {
                        r = lus;
                        s = rs.getString(2);
                        if (s != null) {
                            s = s.trim();
                        }
                        if (s == null || s.length() == 0) {
                            continue;
                        }
                    }
                    StringParser sp = new StringParser(s, "|");
                    while (sp.hasMoreTokens()) {
                        s = sp.nextToken();
                        // Example: USER_NAME "a|bob|c" with USER "bob" matches on the second
                        // entry, and the break counts the row once.
                        if (s.equals(r)) {
                            nb++;
                            break;
                        }
                    }
                }
                rs.close();
            }
            return nb;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeStatement(ps);
        }
        // Reached only after an SQLException, so any rows counted before the error are dropped.
        return 0;
    }

//****************************************************************************
//****************************************************************************

    /**
     * Insert one print file
     * @param Token Token of file
     * @param content Content of print file
     */
    public void insertPrint(String Token, String content) {
        if (prtConn == null) {
            return;
        }
        PreparedStatement ps = null;
        try {
            long now = System.currentTimeMillis();
            // The key is the insert time in milliseconds, so a second insert in the same
            // millisecond breaks the primary key and is only printed.
            String oid = "T:" + now;
            ps = prtConn.prepareStatement("insert into ZENVIZO_W2H_PRINTINGS (O_ID,TOKEN,CDATE) values(?,?,?)");
            ps.setString(1, oid);
            ps.setString(2, Token);
            // CDATE holds the milliseconds as text, so ordering by CDATE follows time order while
            // all values have the same digit count.
            ps.setString(3, "" + now);
            ps.executeUpdate();
            ps.close();
            ps = prtConn.prepareStatement("update ZENVIZO_W2H_PRINTINGS set CONTENT=? where O_ID=?");
            // Encoded with the platform default charset, which getPrint and getFirstPrint also use
            // to decode.
            ps.setBytes(1, content.getBytes());
            ps.setString(2, oid);
            ps.executeUpdate();
            ps.close();
            // Commits only on a connection that is not in auto-commit mode, so both statements
            // take effect together.
            if (!prtConn.getAutoCommit()) {
                prtConn.commit();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeStatement(ps);
        }
    }

//****************************************************************************

    /**
     * Delete print files (request can delete more than 1)
     */
    protected void removePrintings(String Token, String cdate, String oid) {
        // With no criteria at all, nothing is deleted.
        if (prtConn == null ||
            (Token == null && cdate == null && oid == null)) {
            return;
        }
        try {
            PreparedStatement ps;
            // Token alone deletes every row of that token; with cdate, only rows of that token and
            // date; oid is used only when both Token and cdate are null.
            if (cdate == null && Token != null) {        /* Only delete for a Token */
                ps = prtConn.prepareStatement("delete from ZENVIZO_W2H_PRINTINGS where TOKEN=?");
                ps.setString(1, Token);
            } else {
                if (cdate != null) {
                    // If Token is null here, TOKEN=? compares with SQL NULL and no row is deleted.
                    ps = prtConn.prepareStatement("delete from ZENVIZO_W2H_PRINTINGS where TOKEN=? and CDATE=?");
                    ps.setString(1, Token);
                    ps.setString(2, cdate);
                } else {
                    ps = prtConn.prepareStatement("delete from ZENVIZO_W2H_PRINTINGS where O_ID=?");
                    ps.setString(1, oid);
                }
            }
            ps.executeUpdate();
            ps.close();
            if (!prtConn.getAutoCommit()) {
                prtConn.commit();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

//****************************************************************************
//****************************************************************************

    /**
     * Provide content of print file
     */
    protected String getPrint(String Token, String oid) {
        if (prtConn == null) {
            return "";
        }
        try {
            // Both the token and the id must match; when no row matches, "" is returned.
            PreparedStatement ps = prtConn.prepareStatement("select CONTENT from ZENVIZO_W2H_PRINTINGS where TOKEN=? and O_ID=?");
            ps.setString(1, Token);
            ps.setString(2, oid);
            ResultSet rs = ps.executeQuery();
            String ret = "";
            if (rs.next()) {
                byte[] t = rs.getBytes(1);
                ret = new String(t);
            }
            rs.close();
            ps.close();
            return ret;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "";
    }

//****************************************************************************
//****************************************************************************

    /**
     * @param removeAfterRead Flag telling if we delete print after getting it
     */
    protected String getFirstPrint(String Token, Properties prop, boolean removeAfterRead) {
        if (prtConn == null) {
            return "";
        }
        try {
            // The smallest CDATE is the oldest print, given the text ordering noted in
            // insertPrint.
            PreparedStatement ps = prtConn.prepareStatement("select CDATE from ZENVIZO_W2H_PRINTINGS where TOKEN=? order by CDATE");
            ps.setString(1, Token);
            ResultSet rs = ps.executeQuery();
            String ret = "";
            String date = null;
            boolean remove = false;
            if (rs.next()) {
                date = rs.getString(1);
                rs.close();
                ps.close();
                // Looks up the content by token and date; if several rows share that date, only
                // the first one returned is read.
                ps = prtConn.prepareStatement("select CONTENT from ZENVIZO_W2H_PRINTINGS where TOKEN=? and CDATE=?");
                ps.setString(1, Token);
                ps.setString(2, date);
                rs = ps.executeQuery();
                rs.next();
                Blob blob = rs.getBlob(1);
                // Content shorter than MAX_BUFF_SIZE is read whole and marked removable; longer
                // content is cut to its first MAX_BUFF_SIZE bytes and the row stays. Example: with
                // a limit of 1000, a 1500-byte print returns 1000 bytes and is kept.
                if (blob.length() < MAX_BUFF_SIZE) {
                    // Blob positions start at 1.
                    byte[] t = blob.getBytes(1, (int)blob.length());
                    ret = new String(t);
                    remove = true;
                } else {
                    byte[] t = blob.getBytes(1,MAX_BUFF_SIZE);
                    ret = new String(t);
                }
            }
            rs.close();
            ps.close();
            // Deletion needs both the caller's flag and a complete read, and it removes every row
            // of that token and date.
            if (removeAfterRead && remove) {
                ps = prtConn.prepareStatement("delete from ZENVIZO_W2H_PRINTINGS where TOKEN=? and CDATE=?");
                ps.setString(1, Token);
                ps.setString(2, date);
                ps.executeUpdate();
                ps.close();
            }
            return ret;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "";
    }

//****************************************************************************
//****************************************************************************

    protected void checkPrintTable() {
        if (prtConn == null) {
            return;
        }
        try {
            DatabaseMetaData dbmd = prtConn.getMetaData();
            // Creates the table only when the metadata lookup finds no table of that name.
            ResultSet rs = dbmd.getTables(null, null, "ZENVIZO_W2H_PRINTINGS", null);
            if (!rs.next()) {
                // The match is made on the upper-cased driver name, in this order, so the first
                // name found wins; any other driver keeps BLOB.
                String driver = dbmd.getDriverName().toUpperCase();
                String binary = "BLOB";
                if (driver.indexOf("HSQL") >= 0) {
                    binary = hsqlBinary;
                } else if (driver.indexOf("H2") >= 0) {
                    binary = h2Binary;
                } else if (driver.indexOf("MYSQL") >= 0) {
                    binary = mysqlBinary;
                } else if (driver.indexOf("ORACLE") >= 0) {
                    binary = oracleBinary;
                } else if (driver.indexOf("SYBASE") >= 0 ||
                           driver.indexOf("ADAPTIVE") >= 0 ||
                           driver.indexOf("MICROSOFT") >= 0) {
                    binary = sybaseBinary;
                }
                int pos;
                // Replaces each occurrence of the placeholder; it never sits at index 0, so the >
                // 0 test is enough.
                while ((pos = printTable.indexOf("_BLOB_")) > 0) {
                    printTable = printTable.substring(0, pos) + binary + printTable.substring(pos + 6);
                }
                Statement stmt = prtConn.createStatement();
                stmt.executeUpdate("create table " + printTable);
                stmt.close();
                if (!prtConn.getAutoCommit()) {
                    prtConn.commit();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes a statement that may be null or already closed, printing any SQL error so that the
     * finally blocks never throw.
     */
    private static void closeStatement(Statement st) {
        if (st != null) {
            try {
                st.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

}
