/*
 * Holds JDBC settings parsed from command-line options and runs SQL text against one connection,
 * printing results to standard output. getOpts must fill the settings before connect is called. In
 * executeSql the command "con" calls connect, while any other text uses the stored connection,
 * which stays null until connect has run.
 */
package zenvizo.tools;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A small JDBC client: options -d driver -c url -u user -p password; the
 * command "con" connects, any other is run as SQL and its rows printed.
 */
public class SqlLess
{
  String driver;
  String url;
  String user;
  String password;
  Connection connection;

  public void getOpts(String[] args)
  {
    // The bound stops one short of the end so that args[++i] always has a value to read; a flag
    // given as the last argument is therefore ignored, and unknown arguments are skipped.
    for (int i = 0; i < args.length - 1; i++)
    {
      if ("-d".equals(args[i]))
        driver = args[++i];
      else if ("-c".equals(args[i]))
        url = args[++i];
      else if ("-u".equals(args[i]))
        user = args[++i];
      else if ("-p".equals(args[i]))
        password = args[++i];
    }
    if (url == null)
    {
      throw new IllegalArgumentException("usage: -c jdbc_url [-d driver_class] [-u user] [-p password]");
    }
  }

  public void connect()
    throws SQLException, ClassNotFoundException
  {
    if (driver != null)
    {
      // Loading the driver class by name lets it register itself with DriverManager; without -d
      // the driver must be found by DriverManager on its own.
      Class.forName(driver);
    }
    connection = DriverManager.getConnection(url, user, password);
  }

  public Connection getConnection()
  {
    return connection;
  }

  public void executeSql(String sql)
    throws SQLException, ClassNotFoundException
  {
    if ("con".equals(sql))
    {
      connect();
      return;
    }
    Statement st = connection.createStatement();
    try
    {
      // A false result means there is no result set, so only the update count is printed.
      if (!st.execute(sql))
      {
        System.out.println(st.getUpdateCount() + " row(s)");
        return;
      }
      ResultSet rs = st.getResultSet();
      ResultSetMetaData md = rs.getMetaData();
      while (rs.next())
      {
        StringBuffer sb = new StringBuffer();
        // Columns are numbered from 1 in JDBC; values are joined by tabs, one line per row.
        for (int i = 1; i <= md.getColumnCount(); i++)
        {
          sb.append(i > 1 ? "\t" : "").append(rs.getString(i));
        }
        System.out.println(sb);
      }
    }
    finally
    {
      st.close();
    }
  }
}
