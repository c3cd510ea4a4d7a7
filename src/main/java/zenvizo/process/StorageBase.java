/*
 * Supplies JDBC connections from JNDI data sources and adapts schema SQL to the detected database.
 * getConnection caches one connection per instance. checkTablesExist uses that connection, detects
 * the binary column type once into static fields shared by all instances, and patches older table
 * layouts. fixSql then rewrites reserved column names when the detected type is Oracle's, and
 * close and finalize release the cached connection.
 */
package zenvizo.process;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import zenvizo.util.StringUtility;

/**
 * The basic functionalty is database acquisition and connection management.
 */
public class StorageBase {
  /**
   * Binary column type names for each database product, chosen by getBinary.
   */
  public static String hsqlBinary="LONGVARBINARY";
  public static String h2Binary = "BLOB";
  public static String mysqlBinary="LONGBLOB";
  public static String oracleBinary="LONG RAW";
  public static String sybaseBinary="IMAGE";
  public static String postgresBinary="BYTEA";
  
  protected transient InitialContext ctx;
  protected transient Connection connection;
  /**
   * Static, so the first detection applies to every instance; a null value triggers detection in
   * checkTablesExist.
   */
  public static String binary;
  /**
   * Empty unless HSQL or H2 is detected, in which case it becomes "cached".
   */
  public static String tableType = "";
  
  /**
   * True only after getConnection opened the connection itself; finalize closes the connection
   * only in that case.
   */
  protected boolean myConnection = false;
    
  /** Create a database connection.*/
  public java.sql.Connection getConnection()
  throws NamingException, SQLException {
    // Returns the cached connection, so repeated calls share a single connection until close.
    if (connection != null) return connection;
    if (ctx==null) { 
      ctx = new InitialContext(); 
    }
    DataSource ds = (DataSource)ctx.lookup("java:comp/env/jdbc/bpm");
    connection = ds.getConnection();
    myConnection = true;
    return connection;
  }
  
  /** Obtains a new connection from the repository data source.
   */
  public Connection getRepositoryConnection()
    throws java.sql.SQLException
    {
      // Each call opens a fresh connection that the caller owns and must close. A naming failure
      // is turned into an SQLException that carries only its message.
      try {
        if (ctx==null) {
          ctx=new InitialContext();
        }
        DataSource ds = (DataSource)ctx.lookup("java:comp/env/jdbc/repository");
        Connection repCnx = ds.getConnection();
        return repCnx;
      }
      catch (NamingException e) {
        throw new SQLException(e.getMessage());
      }
    }
  
    protected void getBinary(DatabaseMetaData dbmd)
    throws SQLException {
      // The product name is matched by uppercase substring, and the first branch that matches
      // wins. For example, "HSQL Database Engine" gives LONGVARBINARY with "cached". Sybase,
      // Adaptive and Microsoft products share IMAGE, and an unknown product falls back to BLOB.
      String prod = dbmd.getDatabaseProductName().toUpperCase();
      System.err.println("getBinary " + prod);
      if (prod.indexOf("HSQL") >= 0) {
        binary = hsqlBinary;
        tableType="cached";
      }
      else if (prod.indexOf("H2") >= 0) {
        binary = h2Binary;
        tableType="cached";
      }
      else if (prod.indexOf("MYSQL") >= 0) {
        binary = mysqlBinary;
      }
      else if (prod.indexOf("ORACLE") >= 0) {
        binary = oracleBinary;
      }
      else if ((prod.indexOf("SYBASE") >= 0) 
          || (prod.indexOf("ADAPTIVE") >= 0)
          || (prod.indexOf("MICROSOFT") >= 0)) {
        binary = sybaseBinary;
      }
      else if (prod.indexOf("POSTGRES") >= 0) {
        binary = postgresBinary;
      }      else {
        binary = "BLOB";
      }
    }
  
  /** This method determines if the table exists.
   * If a USER column exists, the column is renamed to USER_NAME.
   * For ZENVIZO_BPM_CORR, CORR_CONTENT is added if needed.
   */
    protected boolean checkTablesExist(String table)
    throws SQLException {
      System.err.println("checkTablesExist " + table);
      // Uses the connection field directly, so getConnection (or a subclass assignment) must come
      // first.
      DatabaseMetaData dbmd = connection.getMetaData();
      System.err.println("checkTablesExist " + dbmd);
      if (binary == null) {
        getBinary(dbmd);
      }
      System.err.println("checkTablesExist " + dbmd + " binary " + binary);
      // The exact table name is tried first, then the lower-case name, for databases that store
      // identifiers in lower case; false is returned only when both lookups are empty.
      ResultSet rs = dbmd.getTables(null, null, table, null);
      
      if (!rs.next()) {
        rs.close();
        rs = dbmd.getTables(null, null, table.toLowerCase(), null);
        System.err.println("checkTablesExist no");
        if (!rs.next()) {
          rs.close();
          return false;
        }
      }
      rs.close();
      System.err.println("checkTablesExist yes"); 
      
      // The column scan uses the name exactly as passed in.
      rs = dbmd.getColumns(null, null, table, null);
      boolean corrTable = "ZENVIZO_BPM_CORR".equals(table);
      boolean foundCorrContent = false;
      boolean foundUser = false;
      boolean worked = false;
      while (rs.next()) {
        worked = true;
        // Column 4 of DatabaseMetaData.getColumns is COLUMN_NAME. For most tables the scan stops
        // at USER. For ZENVIZO_BPM_CORR it continues past USER and stops at CORR_CONTENT.
        String cn=rs.getString(4);
        if ("USER".equals(cn)) {
          foundUser = true;
          if (corrTable) continue;
        } else {
          if (!corrTable || !"CORR_CONTENT".equals(cn)) continue;
          foundCorrContent = true;
        }
        break;
      }
      rs.close();
      // worked confirms the column query returned rows, so no ALTER runs against a table whose
      // columns could not be read.
      if (foundUser && worked) {
        try {
          Statement stmt = connection.createStatement();
          // A failed rename is only printed, and the method still returns true.
          stmt.executeUpdate("alter table " + table + " ALTER COLUMN USER RENAME TO USER_NAME");
          stmt.close();
        } catch (Exception ignore) {
          ignore.printStackTrace();
        }
      }
      
      if (corrTable && !foundCorrContent && worked) {
        try {
          Statement stmt = connection.createStatement();
          // The new column uses the detected binary type, for example LONGBLOB on MySQL.
          stmt.executeUpdate("alter table " + table + " ADD CORR_CONTENT " + binary);
          stmt.close();
        } catch (Exception ignore) {
          ignore.printStackTrace();
        }
      }
      return true;
    }
  
  /**
   * This method fixes Oracle tables for column names BIGINT and others.
   */
    static String[] oracleReserved =
    {"BIGINT", "COMMENT", "SIZE", "SEQUENCE", "START"};
  static String[] oracleOk =
    {"NUMBER", "REM", "LENGTH", "SEQ_NUM", "INITIATE"};
  
  /**
   * Rewrites SQL only when the detected type is Oracle's; the other databases get the text back
   * unchanged. Each reserved word is replaced by the entry at the same index in oracleOk until
   * none remain, so "ID BIGINT, SIZE INT" becomes "ID NUMBER, LENGTH INT". START is left alone
   * when the text contains START_T past its first character.
   */
  public static String fixSql(String sql) {
    String [] reserved = null;
    String [] ok = null;
    if (oracleBinary.equals(binary)) {
      reserved = oracleReserved;
      ok = oracleOk;
    }
    if (reserved != null) {
      for (int i = 0; i < reserved.length; i++) {
        if ("START".equals(reserved[i]) && (sql.indexOf("START_T") > 0)) continue;
        while(sql.indexOf(reserved[i]) != -1) {
          sql = StringUtility.replace(sql,reserved[i], ok[i]);
        }
      }
    }
    return sql;
  }
  
  /**
   * Exceptions from close are swallowed.
   */
  public void close() {
    try {
      if (connection != null) connection.close();
      connection = null;
    }
    catch(Exception x) {
      
    }
  }
  
  public void finalize() {
    if (myConnection) close();
  }
}
