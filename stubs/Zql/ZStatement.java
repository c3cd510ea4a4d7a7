/*
 * Stand-in for the Zql SQL parser (package Zql), an outside library that no
 * registry serves. Only what zenvizo.sql.parser.SqlParser calls; the parsing
 * itself is handed on to JSqlParser (com.github.jsqlparser).
 */
package Zql;

/** A statement: ZQuery, ZInsert, ZUpdate or ZDelete. */
public interface ZStatement extends java.io.Serializable
{
}
