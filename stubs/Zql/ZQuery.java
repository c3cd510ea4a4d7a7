/*
 * Stand-in for the Zql SQL parser (package Zql), an outside library that no
 * registry serves. Only what zenvizo.sql.parser.SqlParser calls; the parsing
 * itself is handed on to JSqlParser (com.github.jsqlparser).
 */
package Zql;

import java.util.Vector;

/** A SELECT: its select items (as text), FROM tables and WHERE expression. */
public class ZQuery implements ZStatement, ZExp
{
  Vector select = new Vector();
  Vector from = new Vector();
  ZExp where;

  public Vector getSelect() { return select; }
  public Vector getFrom() { return from; }
  public ZExp getWhere() { return where; }
}
