/*
 * Keeps a database in step with the schema.sql script in a directory. The constructor loads
 * "schema.sql.bak" as the previous schema, the naming that SchemaGenerator.backup produces;
 * updateSchema compares the current script with it and, when they differ, runs the old script's
 * drop statements and then each statement of the new one on the connection. A connection must be
 * set before updateSchema or dropSchema is called.
 */
package zenvizo.process.bi;

import java.io.File;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import zenvizo.util.FileContent;

public class SchemaManager
{
  String schemaPath;
  String oldSchema;
  Connection connection;

  /**
   * Builds the script path from a directory given with either slash style; "data/custom" becomes
   * "data/custom/schema.sql" on Unix. A missing or unreadable ".bak" is only printed, leaving
   * oldSchema null, so the first update drops nothing.
   */
  public SchemaManager(String path)
  {
    path = path.replace('/', File.separatorChar);
    StringBuilder sb = new StringBuilder(path);
    if (!path.endsWith(File.separator))
      sb.append(File.separatorChar);
    sb.append("schema.sql");
    schemaPath = sb.toString();
    try
    {
      byte[] content = FileContent.getContent(schemaPath + ".bak");
      setOldSchema(new String(content));
    }
    catch (Exception x)
    {
      System.err.println(x);
    }
  }

  public void setConnection(Connection con)
  {
    connection = con;
  }

  /** 
   * Set the content of the old schema.
   */
  public void setOldSchema(String oldSchemaText)
  {
    System.err.println("SET-OLD-SCHEMA " + oldSchemaText);
    oldSchema = oldSchemaText;
  }

  /**
   * Returns false without touching the database when the script text equals the old schema. Each
   * line is executed as one statement, so the script must keep one statement per line.
   */
  public boolean updateSchema() throws Exception
  {
    System.err.println("UPDATE-SCHEMA path " + schemaPath);
    byte[] content = FileContent.getContent(schemaPath);
    String schema = new String(content);
    if (schema.equals(oldSchema))
      return false;

    if (oldSchema != null)
    {
      dropSchema(oldSchema); // drop old one before we add a new one
    }
    System.err.println("UPDATE-SCHEMA OLD " + oldSchema);
    
    LineNumberReader reader = new LineNumberReader(new StringReader(schema));
    String sql = null;
    while ((sql = reader.readLine()) != null)
    {
      sql = sql.trim();
      if (sql.endsWith(";"))
        sql = sql.substring(0, sql.length() - 1);

      // Drop lines of the new script are skipped because the old schema was already dropped above.
      if (sql.startsWith("drop"))
        continue;
      
      PreparedStatement ps = null;
      try
      {
        ps = connection.prepareStatement(sql);
        ps.executeUpdate();
      }
      catch (SQLException x)
      {
        System.err.println(x + " [" + sql + "]");
        // Only failures of statements containing " drop ", such as "alter table t drop constraint
        // fk1", are tolerated; any other SQL error aborts the update.
        if (!sql.startsWith("drop") && sql.indexOf(" drop ") == -1)
        {
          throw x;
        }
      }
      if (ps != null)
        ps.close();
    }
    // Committing explicitly is needed when auto-commit is off, or the statements would stay
    // uncommitted.
    if (!connection.getAutoCommit())
      connection.commit();
    reader.close();
    return true;
  }

  public void dropSchema() throws Exception
  {
    byte[] content = FileContent.getContent(schemaPath);
    String schema = new String(content);
    dropSchema(schema);
  }

  /**
   * Runs only lines beginning with "drop" or "alter", untrimmed, and prints any SQL error and
   * carries on, so objects that no longer exist do not stop the remaining drops.
   */
  public void dropSchema(String schema) throws Exception
  {
    System.err.println("DROP SCHEMA " + schema);
    LineNumberReader reader = new LineNumberReader(new StringReader(schema));
    String sql = null;
    while ((sql = reader.readLine()) != null)
    {
      if (! sql.startsWith("drop") && ! sql.startsWith("alter"))
        continue;
      
      if (sql.endsWith(";"))
        sql = sql.substring(0, sql.length() - 1);
      
      PreparedStatement ps = null;
      try
      {
        ps = connection.prepareStatement(sql);
        ps.executeUpdate();
      }
      catch (SQLException x)
      {
        System.err.println(x + " [" + sql + "]");
      }
      if (ps != null)
        ps.close();
    }
    if (!connection.getAutoCommit())
      connection.commit();
    reader.close();
  }
  
  public static void main(String[] args) throws Exception
  {
    String which = null;
    if (args.length > 2)
      which = args[2];
    // The directory comes from args[0]; args[1] and the optional args[2] are passed to DBConnector
    // to open the connection.
    Connection con = DBConnector.getConnection(args[1], which);
    SchemaManager schemaManager = new SchemaManager(args[0]);
    schemaManager.setConnection(con);
    schemaManager.updateSchema();
    con.close();
  }
}
