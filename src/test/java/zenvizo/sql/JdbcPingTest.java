/*
 * Runs JdbcPing and DBExplorer on descriptors that point at H2 in-memory databases and checks what
 * they print. The INIT setting in each URL creates and fills the tables when the connection opens.
 * descriptor writes a temporary ejb-descr file with the query in its table element and the URL in
 * a config property named url.
 */
package zenvizo.sql;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import zenvizo.util.TestPorts;

public class JdbcPingTest
{
  static File descriptor(String query) throws Exception
  {
    File f = File.createTempFile("ping", ".xml");
    // \; escapes the semicolon inside INIT so H2 runs both statements. CREATE IF NOT EXISTS and
    // MERGE keep the setup repeatable however often a connection opens.
    Files.write(f.toPath(), ("<ejb-descr><table>" + query + "</table><jdbc-resource><driver>org.h2.Driver</driver>"
      + "<jdbc-source><jndi-name>demo</jndi-name>"
      + "<config-property><config-property-name>url</config-property-name><config-property-value>"
      + "jdbc:h2:mem:ping;INIT=CREATE TABLE IF NOT EXISTS T(ID INT, NAME VARCHAR(9))\\;MERGE INTO T KEY(ID) VALUES(1,'one'),(2,'two')"
      + "</config-property-value></config-property></jdbc-source></jdbc-resource></ejb-descr>").getBytes());
    return f;
  }

  @Test
  public void printsTheRowsOfTheQuery() throws Exception
  {
    File f = descriptor("SELECT ID, NAME FROM T ORDER BY ID");
    String out = TestPorts.capture(() -> JdbcPing.main(new String[] {f.getPath()}));
    // A header of column names comes first, then each row as its values joined by " - ".
    assertTrue(out, out.endsWith("ID  NAME  \n1 - one\n2 - two\n"));
  }

  @Test
  public void printsTheSqlErrorOfAWrongQuery() throws Exception
  {
    File f = descriptor("SELECT * FROM NOPE");
    String out = TestPorts.capture(() -> JdbcPing.main(new String[] {f.getPath()}));
    // A failing query is reported as printed text with the SQL error code, state and message, not
    // as an exception.
    assertTrue(out, out.contains("SQL error:\n\tCode: 42102\n\tState: 42S02\n\tMessage: Table \"NOPE\" not found"));
  }

  @Test
  public void dbExplorerListsTheTablesOfTheDatabase() throws Exception
  {
    File f = File.createTempFile("explorer", ".xml");
    Files.write(f.toPath(), ("<explorer-conf><jdbc-resource><driver>org.h2.Driver</driver><jdbc-source><jndi-name>demo</jndi-name>"
      + "<config-property><config-property-name>url</config-property-name><config-property-value>"
      + "jdbc:h2:mem:explorer;INIT=CREATE TABLE IF NOT EXISTS ORDERS(ID INT PRIMARY KEY, ITEM VARCHAR(20))"
      + "</config-property-value></config-property></jdbc-source></jdbc-resource></explorer-conf>").getBytes());
    String out = TestPorts.capture(() -> DBExplorer.main(new String[] {f.getPath()}));
    // Each table is printed as a map of its metadata: schema, catalog, name and type.
    assertTrue(out, out.contains("TABLE:{schema=PUBLIC, catalog=EXPLORER, name=ORDERS, type=BASE TABLE}"));
  }
}
