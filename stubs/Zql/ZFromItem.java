/*
 * Stand-in for the Zql SQL parser (package Zql), an outside library that no
 * registry serves. Only what zenvizo.sql.parser.SqlParser calls; the parsing
 * itself is handed on to JSqlParser (com.github.jsqlparser).
 */
package Zql;

/** A table of a FROM clause, with its alias. */
public class ZFromItem implements java.io.Serializable
{
  String table;
  String alias;

  public ZFromItem(String table, String alias)
  {
    this.table = table;
    this.alias = alias;
  }

  public String getTable() { return table; }
  public String getAlias() { return alias; }
  public String toString() { return alias == null ? table : table + " " + alias; }
}
