/*
 * Stand-in for the Zql SQL parser (package Zql), an outside library that no
 * registry serves. Only what zenvizo.sql.parser.SqlParser calls; the parsing
 * itself is handed on to JSqlParser (com.github.jsqlparser).
 */
package Zql;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

/** Reads the SQL statements of a stream, each ended by ';'. */
public class ZqlParser
{
  InputStream in;

  public void initParser(InputStream in)
  {
    this.in = in;
  }

  /**
   * @return the next statement, or null at the end of the stream
   * @throws JSQLParserException if the statement is not valid SQL
   */
  public ZStatement readStatement()
    throws IOException, JSQLParserException
  {
    ByteArrayOutputStream sb = new ByteArrayOutputStream();
    boolean quoted = false;
    for (int c; (c = in.read()) >= 0; )
    {
      if (c == '\'')
        quoted = !quoted;
      else if (c == ';' && !quoted)
        break;
      sb.write(c);
    }
    String sql = sb.toString().trim();
    if (sql.length() == 0)
      return null;
    Statement st = CCJSqlParserUtil.parse(sql);
    if (st instanceof Select)
      return query((Select)st);
    if (st instanceof Insert)
    {
      Insert ins = (Insert)st;
      ZInsert z = new ZInsert();
      z.table = ins.getTable().getFullyQualifiedName();
      if (ins.getColumns() != null)
      {
        z.columns = new Vector();
        for (Iterator it = ins.getColumns().iterator(); it.hasNext(); )
          z.columns.addElement(((Column)it.next()).getColumnName());
      }
      if (ins.getValues() != null)
      {
        z.values = new Vector();
        List row = ins.getValues().getExpressions();
        if (row.size() == 1 && row.get(0) instanceof ExpressionList)
          row = (List)row.get(0);
        for (Iterator it = row.iterator(); it.hasNext(); )
          z.values.addElement(exp((Expression)it.next()));
      }
      else
        z.query = query(ins.getSelect());
      return z;
    }
    if (st instanceof Update)
    {
      Update upd = (Update)st;
      ZUpdate z = new ZUpdate();
      z.table = upd.getTable().getFullyQualifiedName();
      for (Iterator it = upd.getUpdateSets().iterator(); it.hasNext(); )
      {
        UpdateSet us = (UpdateSet)it.next();
        for (int i = 0; i < us.getColumns().size(); i++)
        {
          z.set.put(us.getColumns().get(i).getColumnName(), exp((Expression)us.getValues().get(i)));
          z.columns.addElement(us.getColumns().get(i).getColumnName());
        }
      }
      z.where = exp(upd.getWhere());
      return z;
    }
    if (st instanceof Delete)
    {
      Delete del = (Delete)st;
      ZDelete z = new ZDelete();
      z.table = del.getTable().getFullyQualifiedName();
      z.where = exp(del.getWhere());
      return z;
    }
    throw new JSQLParserException("not a SELECT, INSERT, UPDATE or DELETE: " + sql);
  }

  static ZQuery query(Select sel)
  {
    PlainSelect ps = sel.getPlainSelect();
    ZQuery q = new ZQuery();
    for (Iterator it = ps.getSelectItems().iterator(); it.hasNext(); )
      q.select.addElement(it.next().toString());
    if (ps.getFromItem() != null)
      q.from.addElement(fromItem(ps.getFromItem()));
    if (ps.getJoins() != null)
      for (Iterator it = ps.getJoins().iterator(); it.hasNext(); )
        q.from.addElement(fromItem(((Join)it.next()).getRightItem()));
    q.where = exp(ps.getWhere());
    return q;
  }

  static ZFromItem fromItem(FromItem fi)
  {
    String table = fi instanceof Table ? ((Table)fi).getFullyQualifiedName() : fi.toString();
    return new ZFromItem(table, fi.getAlias() == null ? null : fi.getAlias().getName());
  }

  static ZExpression op(String operator, Expression[] operands)
  {
    ZExpression z = new ZExpression(operator);
    for (int i = 0; i < operands.length; i++)
      z.addOperand(exp(operands[i]));
    return z;
  }

  static ZExp exp(Expression e)
  {
    if (e == null)
      return null;
    if (e instanceof JdbcParameter)
      return new ZExpression("?");
    if (e instanceof Column)
      return new ZConstant(((Column)e).getFullyQualifiedName(), ZConstant.COLUMNNAME);
    if (e instanceof StringValue)
      return new ZConstant(((StringValue)e).getValue(), ZConstant.STRING);
    if (e instanceof LongValue || e instanceof DoubleValue)
      return new ZConstant(e.toString(), ZConstant.NUMBER);
    if (e instanceof NullValue)
      return new ZConstant("NULL", ZConstant.NULL);
    if (e instanceof Select)
      return query((Select)e);
    if (e instanceof BinaryExpression)
    {
      BinaryExpression b = (BinaryExpression)e;
      return op(b.getStringExpression().toUpperCase(), new Expression[] {b.getLeftExpression(), b.getRightExpression()});
    }
    if (e instanceof ExpressionList)
    {
      List l = (ExpressionList)e;
      return l.size() == 1 ? exp((Expression)l.get(0)) : op(",", (Expression[])l.toArray(new Expression[0]));
    }
    if (e instanceof InExpression)
    {
      InExpression in = (InExpression)e;
      ZExpression z = op(in.isNot() ? "NOT IN" : "IN", new Expression[] {in.getLeftExpression()});
      Expression r = in.getRightExpression();
      List l = (r instanceof ExpressionList) ? (List)r : java.util.Collections.singletonList(r);
      for (Iterator it = l.iterator(); it.hasNext(); )
        z.addOperand(exp((Expression)it.next()));
      return z;
    }
    if (e instanceof Between)
    {
      Between b = (Between)e;
      return op(b.isNot() ? "NOT BETWEEN" : "BETWEEN",
                new Expression[] {b.getLeftExpression(), b.getBetweenExpressionStart(), b.getBetweenExpressionEnd()});
    }
    if (e instanceof IsNullExpression)
    {
      IsNullExpression n = (IsNullExpression)e;
      return op(n.isNot() ? "IS NOT NULL" : "IS NULL", new Expression[] {n.getLeftExpression()});
    }
    if (e instanceof NotExpression)
      return op("NOT", new Expression[] {((NotExpression)e).getExpression()});
    if (e instanceof Function)
    {
      Function f = (Function)e;
      List l = f.getParameters();
      return op(f.getName().toUpperCase(), l == null ? new Expression[0] : (Expression[])l.toArray(new Expression[0]));
    }
    return new ZConstant(e.toString(), ZConstant.UNKNOWN);
  }
}
