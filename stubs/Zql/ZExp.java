/*
 * Stand-in for the Zql SQL parser (package Zql), an outside library that no
 * registry serves. Only what zenvizo.sql.parser.SqlParser calls; the parsing
 * itself is handed on to JSqlParser (com.github.jsqlparser).
 */
package Zql;

/** An SQL expression: a constant, an operator with operands, or a query. */
public interface ZExp extends java.io.Serializable
{
}
