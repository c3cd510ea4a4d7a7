/*
 * Stand-in for the Zql SQL parser (package Zql), an outside library that no
 * registry serves. Only what zenvizo.sql.parser.SqlParser calls; the parsing
 * itself is handed on to JSqlParser (com.github.jsqlparser).
 */
package Zql;

import java.util.Hashtable;
import java.util.Vector;

/** An UPDATE: its table, the SET column -> expression (and its columns in order) and the WHERE expression. */
public class ZUpdate implements ZStatement
{
  String table;
  Hashtable set = new Hashtable();
  Vector columns = new Vector();
  ZExp where;

  public String getTable() { return table; }
  public Hashtable getSet() { return set; }
  public int getColumnUpdateCount() { return columns.size(); }
  /** the column of the SET clause at the given position, from 1 */
  public String getColumnUpdateName(int index) { return (String)columns.elementAt(index - 1); }
  public ZExp getWhere() { return where; }
}
