/*
 * Stand-in for the Zql SQL parser (package Zql), an outside library that no
 * registry serves. Only what zenvizo.sql.parser.SqlParser calls; the parsing
 * itself is handed on to JSqlParser (com.github.jsqlparser).
 */
package Zql;

import java.util.Vector;

/** An operator and its operands; the parameter of a prepared statement is the operator "?". */
public class ZExpression implements ZExp
{
  String operator;
  Vector operands;

  public ZExpression(String operator)
  {
    this.operator = operator;
  }

  public void addOperand(ZExp e)
  {
    if (operands == null)
      operands = new Vector();
    operands.addElement(e);
  }

  public String getOperator() { return operator; }

  /** @return the operands, or null when there are none */
  public Vector getOperands() { return operands; }

  public String toString()
  {
    if (operands == null)
      return operator;
    if (operands.size() == 2)
      return "(" + operands.get(0) + " " + operator + " " + operands.get(1) + ")";
    return operator + operands;
  }
}
