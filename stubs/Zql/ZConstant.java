/*
 * Stand-in for the Zql SQL parser (package Zql), an outside library that no
 * registry serves. Only what zenvizo.sql.parser.SqlParser calls; the parsing
 * itself is handed on to JSqlParser (com.github.jsqlparser).
 */
package Zql;

/** A column name, a number, a string or NULL. */
public class ZConstant implements ZExp
{
  public static final int UNKNOWN = -1;
  public static final int COLUMNNAME = 0;
  public static final int NULL = 1;
  public static final int NUMBER = 2;
  public static final int STRING = 3;

  String value;
  int type;

  public ZConstant(String value, int type)
  {
    this.value = value;
    this.type = type;
  }

  public String getValue() { return value; }
  public int getType() { return type; }

  public String toString()
  {
    return type == STRING ? "'" + value + "'" : value;
  }
}
