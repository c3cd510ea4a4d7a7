/*
 * Stand-in for the Zql SQL parser (package Zql), an outside library that no
 * registry serves. Only what zenvizo.sql.parser.SqlParser calls; the parsing
 * itself is handed on to JSqlParser (com.github.jsqlparser).
 */
package Zql;

import java.util.Hashtable;

/** An UPDATE: its table, the SET column -> expression and the WHERE expression. */
public class ZUpdate implements ZStatement
{
  String table;
  Hashtable set = new Hashtable();
  ZExp where;

  public String getTable() { return table; }
  public Hashtable getSet() { return set; }
  public ZExp getWhere() { return where; }
}
