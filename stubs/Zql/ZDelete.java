/*
 * Stand-in for the Zql SQL parser (package Zql), an outside library that no
 * registry serves. Only what zenvizo.sql.parser.SqlParser calls; the parsing
 * itself is handed on to JSqlParser (com.github.jsqlparser).
 */
package Zql;

/** A DELETE: its table and WHERE expression. */
public class ZDelete implements ZStatement
{
  String table;
  ZExp where;

  public String getTable() { return table; }
  public ZExp getWhere() { return where; }
}
