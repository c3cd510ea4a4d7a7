/*
 * Stand-in for the Zql SQL parser (package Zql), an outside library that no
 * registry serves. Only what zenvizo.sql.parser.SqlParser calls; the parsing
 * itself is handed on to JSqlParser (com.github.jsqlparser).
 */
package Zql;

import java.util.Vector;

/** An INSERT: its table, columns (null if none given) and values, or the query it inserts. */
public class ZInsert implements ZStatement
{
  String table;
  Vector columns;
  Vector values;
  ZQuery query;

  public String getTable() { return table; }
  public Vector getColumns() { return columns; }
  public Vector getValues() { return values; }
  public ZQuery getQuery() { return query; }
}
