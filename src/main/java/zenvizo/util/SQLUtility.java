/*
 * Stores string key-value pairs in database tables with MKEY and VALUE columns, creating a table
 * on first use through checkTable. The Context overloads look up the java:comp/env/jdbc/memory
 * DataSource, open a connection, delegate to the Connection overload and close it. Each method
 * swallows NamingException and SQLException, so get and remove return null both for a missing key
 * and for a failure, and put fails silently.
 */
package zenvizo.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class SQLUtility
{
  public static void put(Context ctx, String table, String key, String value)
  {
    try
    {
      DataSource memory = (DataSource)ctx.lookup("java:comp/env/jdbc/memory");
      Connection mem = memory.getConnection();
      put(mem,table,key,value);
      mem.close();
    }
    catch (NamingException e)
    {
      // Oops. We can live without
    }
    catch (SQLException e)
    {
      // we cannot live without, but who knows...
    }
  }

  public static void put(Connection mem, String table, String key, String value)
  {
    try
    {
      checkTable(mem,table);
      // Replacing a key is a delete followed by an insert, so writes through put leave at most one
      // row per key.
      if (get(mem,table,key) != null)
      {
        remove(mem,table,key);
      }
      // The insert relies on the column order MKEY, VALUE set by checkTable. Commits are issued
      // only when the connection is not in auto-commit mode.
      PreparedStatement ps = mem.prepareStatement("insert into "+table+" values(?,?)");
      ps.setString(1,key);
      ps.setString(2,value);
      ps.executeUpdate();
      if (!mem.getAutoCommit())
      {
        mem.commit();
      }
    }
    catch (SQLException e)
    {
      // we cannot live without, but who knows...
    }
  }

  public static String get(Context ctx, String table, String key)
  {
    try
    {
      DataSource memory = (DataSource)ctx.lookup("java:comp/env/jdbc/memory");
      Connection mem = memory.getConnection();
      String ret  = get(mem,table,key);
      mem.close();
      return ret;
    }
    catch (NamingException e)
    {
      // Oops. We can live without
      return null;
    }
    catch (SQLException e)
    {
      // we cannot live without, but who knows...
      return null;
    }
  }

  public static String get(Connection mem, String table, String key)
  {
    try
    {
      checkTable(mem,table);
      PreparedStatement ps = mem.prepareStatement("select VALUE from "+table+" where MKEY=?");
      ps.setString(1,key);
      ResultSet rs = ps.executeQuery();
      String ret = null;
      // Only the first matching row is read; no row gives null.
      if (rs.next())
      {
        ret = rs.getString(1);
      }
      rs.close();
      return ret;
    }
    catch (SQLException e)
    {
      return null;
    }
  }

  public static String remove(Context ctx, String table, String key)
  {
    try
    {
      DataSource memory = (DataSource)ctx.lookup("java:comp/env/jdbc/memory");
      Connection mem = memory.getConnection();
      String ret  = remove(mem,table,key);
      mem.close();
      return ret;
    }
    catch (NamingException e)
    {
      // Oops. We can live without
      return null;
    }
    catch (SQLException e)
    {
      // we cannot live without, but who knows...
      return null;
    }
  }

  public static String remove(Connection mem, String table, String key)
  {
    try
    {
      checkTable(mem,table);
      // The value is read first so it can be returned; the delete and commit run only when a row
      // exists, otherwise null is returned and nothing changes.
      PreparedStatement ps = mem.prepareStatement("select VALUE from "+table+" where MKEY=?");
      ps.setString(1,key);
      ResultSet rs = ps.executeQuery();
      String ret = null;
      if (rs.next())
      {
        ret = rs.getString(1);
        rs.close();
        ps = mem.prepareStatement("delete from "+table+" where MKEY=?");
        ps.setString(1,key);
        ps.executeUpdate();
        if (!mem.getAutoCommit())
        {
          mem.commit();
        }
      }
      return ret;
    }
    catch (SQLException e)
    {
      return null;
    }
  }

  public static void checkTable(Connection mem, String table) throws SQLException
  {
    DatabaseMetaData dbmd = mem.getMetaData();

    // The table name is passed as a pattern with no catalog, schema or type filter, and any match
    // counts as existing; otherwise the table is created with a 128-char key and a 255-char value.
    ResultSet rs = dbmd.getTables(null, null, table, null);
    if (!rs.next())
    {
      Statement stmt = mem.createStatement();
      stmt.executeUpdate("create table "+table+" (MKEY varchar(128), VALUE varchar(255))");
      stmt.close();
      if (!mem.getAutoCommit())
      {
        mem.commit();
      }
    }
    rs.close();
  }
}
