/*
 * Finds each '?' placeholder in a SQL statement and reports, as Prepared objects, the column it is
 * compared with or assigned to and, where it can be resolved, that column's table.
 * GetParameterList parses the text with Zql and dispatches on the statement type to handlers for
 * queries, inserts, updates and deletes; WHERE trees are walked recursively with a map from FROM
 * aliases to table names. GetParameterListFromString instead scans the raw text backward from each
 * '?' to the nearest comparison operator and the token before it. Both return null rather than an
 * empty list when nothing is found. GetSelect and GetWhere return clause text from the same kind
 * of parse, and main prints both parameter routes for one command.
 */
package zenvizo.sql.parser;

import Zql.ZConstant;
import Zql.ZDelete;
import Zql.ZExp;
import Zql.ZExpression;
import Zql.ZFromItem;
import Zql.ZInsert;
import Zql.ZQuery;
import Zql.ZStatement;
import Zql.ZUpdate;
import Zql.ZqlParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Simple SQL parser to extract the parameters
 * of a prepared statement.
 */
public
class SqlParser
{
    /**
     * Get the prepared parameter list.
     * Every returned object in list is a Prepared {ColumnName, TableName}
     */
    static public
    ArrayList GetParameterList (String preparedCmd)
        throws Exception
    {
        // Null or empty input returns null without parsing.
        if (preparedCmd == null || preparedCmd.length() == 0 )
            return null;
        // Appends the terminating ';' when the caller left it off; the other entry points do the
        // same before parsing or scanning.
        if (! preparedCmd.endsWith (";"))
            preparedCmd = preparedCmd + ";";
        ArrayList  list = null; 
        ZqlParser p = new ZqlParser();
        // getBytes uses the platform default charset.
        p.initParser(new ByteArrayInputStream (preparedCmd.getBytes()));
        // Only the first statement in the text is read.
        ZStatement st = p.readStatement();
        if (st == null)
            return null;
        // Statement types other than query, insert, update and delete leave list null.
        if (st instanceof ZQuery)
            list = handleQuery ((ZQuery) st);
        else if (st instanceof ZInsert)
            list = handleInsert ((ZInsert)st);
        else if (st instanceof ZUpdate)
            list = handleUpdate ((ZUpdate)st);
        else if (st instanceof ZDelete)
            list = handleDelete ((ZDelete) st);
        return list;
    }

    /**
     * Get the prepared parameter list.
     * Every returned object in list is a Prepared {ColumnName, TableName}
     */
    static public
    ArrayList GetParameterListFromString (String preparedCmd)
    {
        if (preparedCmd == null || preparedCmd.length() == 0 )
            return null;
        if (! preparedCmd.endsWith (";"))
            preparedCmd = preparedCmd + ";";
        ArrayList  list = null; 
        String     cmd  = preparedCmd;
        int        idx  ;
        // idx is relative to the shortened cmd, so each search finds the next '?' after the
        // previous one.
        while ((idx = cmd.indexOf ('?')) > -1)
        {
            // A '?' with no operator to its left yields null and is skipped.
            Prepared prp = extractPrepared (cmd, idx);
            if (prp != null)
            {
                if (list == null)
                    list = new ArrayList ();
                list.add (prp);
            }
            // Dropping everything up to this '?' means the next lookback cannot reach earlier
            // text: for "A=? AND B=?;" the first pass gives A, then cmd becomes " AND B=?;" and
            // the second gives B.
            cmd = cmd.substring (idx+1);
        }
        return list;
    }

    /**
     * Walks left from the '?' to a comparison operator, skips whitespace, and takes the token
     * before it. For "WHERE E.ENAME>=?" the operator is found at '>=', the token is "E.ENAME", and
     * the result is column ENAME with table E, unresolved as an alias.
     */
    static
    Prepared extractPrepared (String cmd, int idx)
    {
        int eq   ;
        char c   ;
        for (eq = idx; eq >= 0 ; eq--)
        {
            c = cmd.charAt(eq);
            if (c == '=')
            {
                // For '>=', '<=' and '!=', moves to the operator's first character so the
                // whitespace skip starts before the whole operator.
                if (eq > 0 && (cmd.charAt (eq-1) == '>' || cmd.charAt (eq-1) == '<' || cmd.charAt (eq-1) == '!'))
                    eq--;
                break;
            }
            else if (c == '>' || c == '<')
            {
                // '<>' is handled the same way.
                if (c == '>' && eq > 0 && cmd.charAt (eq-1) == '<')
                    eq--;
                break;
            }
        }
        // No operator left of the '?'.
        if (eq < 0)
            return null;
        for (eq--; eq >= 0 ; eq--)
        {
            c = cmd.charAt(eq);
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n')
                break;
        }
        // The operator starts the text, so there is no token before it.
        if (eq < 0)
            return null;
        // i starts on the token's last character; eq becomes the exclusive end for substring.
        int i = eq;
        eq++;

        // Only whitespace and ')' end the token; any other character, such as '(' or ',', stays
        // part of it.
        for (; i >= 0 ; i--)
        {
            c = cmd.charAt(i);
            if (c == ' ' || c == ')' || c == '\t' || c == '\r' || c == '\n')
                break;
        }
        // Steps from the delimiter, or from -1 when the token starts the text, to the token's
        // first character.
        if (++i < 0)
            return null;
        String prepared = cmd.substring (i, eq);
        String tbl      = null;
        // With more than one '.', only the last two parts are kept: "S.E.ENAME" gives column ENAME
        // and table E. A leading '.' (pos 0) is not split.
        int    pos      = prepared.lastIndexOf ('.');
        if (pos > 0)
        {
            tbl      = prepared.substring (0,pos);
            prepared = prepared.substring (pos+1);
            if ((pos = tbl.lastIndexOf ('.')) > 0)
                tbl = tbl.substring (pos+1);
        }
        return new Prepared (prepared, tbl);
    }

    /**
     * Get the Select clause
     */
    static public
    String GetSelect (String cmd)
        throws Exception
    {
        if (! cmd.endsWith (";"))
            cmd = cmd + ";";
        ZqlParser p = new ZqlParser();
        p.initParser(new ByteArrayInputStream (cmd.getBytes()));
        ZStatement st = p.readStatement();
        if (st == null)
            return null;
        if (st instanceof ZQuery)
        {
            // Prints every select item and its class to standard error; only the first item's text
            // is returned.
            Vector v = ((ZQuery) st).getSelect();
            for (int i=0; i < v.size(); i++)
            {
                System.err.println (i+":<"+ v.get(i) +"> ("+ v.get(i).getClass() +")");
            }
            return ((ZQuery) st).getSelect().get(0).toString();
        }
        return null;
    }

    /**
     * Get the where clause
     */
    static public
    String GetWhere (String cmd)
        throws Exception
    {
        if (! cmd.endsWith (";"))
            cmd = cmd + ";";
        ZqlParser p = new ZqlParser();
        p.initParser(new ByteArrayInputStream (cmd.getBytes()));
        ZStatement st = p.readStatement();
        if (st == null)
            return null;
        // Returns null when there is no WHERE clause, and for inserts.
        if (st instanceof ZQuery)
            return whereText (((ZQuery) st).getWhere());
        if (st instanceof ZUpdate)
            return whereText (((ZUpdate) st).getWhere());
        if (st instanceof ZDelete)
            return whereText (((ZDelete) st).getWhere());
        return null;
    }

    static private
    String whereText (ZExp w)
    {
        return w == null ? null : w.toString ();
    }

    static
    ArrayList handleQuery (ZQuery q)
        throws Exception
    {
        // Without a WHERE clause no parameters are collected from this query.
        ZExpression w  = (ZExpression) q.getWhere ();
        if (w != null)
        {
            Hashtable  meta = null;
            // Maps each upper-cased alias, or the table name when there is no alias, to the table
            // name. "FROM EMP E, DEPT" gives {E: EMP, DEPT: DEPT}.
            Vector     from = q.getFrom ();
            meta = new Hashtable ();
            for (int i=0; i < from.size (); i++)
            {
                ZFromItem fi    = (ZFromItem) from.elementAt (i);
                String    alias = fi.getAlias ();
                if (alias == null)
                    alias = fi.getTable ();
                meta.put (alias.toUpperCase (), fi.getTable ());
            }
            return handleWhere (w, meta);
        }
        return null;
    }

    static
    ArrayList handleInsert (ZInsert ins)
        throws Exception
    {
        String  tab    = ins.getTable ();
        Vector values = ins.getValues ();
        ZExp   v       ;
        // No VALUES list means INSERT ... SELECT, so parameters come from the subquery's WHERE
        // with the subquery's own tables.
        if (values == null)
            return handleQuery (ins.getQuery ());
        int     nval   = values.size ();
        Vector  columns = ins.getColumns ();
        // Without a column list, names are made up by position: "INSERT INTO T VALUES (1, ?)"
        // yields Prepared("_col_2", "T").
        if (columns == null)
        {
            columns   = new Vector (nval);
            for (int i=1; i <= nval; i++)
                columns.addElement ("_col_" + i);
        }
        ArrayList  list = null;
        // Only values that are themselves the '?' expression are collected; a '?' nested inside a
        // larger expression is not.
        for (int i=0; i < nval; i++)
        {
            v = (ZExp) values.elementAt (i);
            if (isPreparedColumn (v))
            {
                if (list == null)
                    list = new ArrayList ();
                list.add (new Prepared ((String)columns.elementAt (i), tab));
            }
        }
        return list;
    }

    static
    ArrayList handleUpdate (ZUpdate upd)
        throws Exception
    {
        String   tab = upd.getTable ();
        Hashtable set = upd.getSet ();
        ArrayList list = null;
        // Update columns are numbered from 1.
        for (int i=1; i <= upd.getColumnUpdateCount (); i++)
        {
            String col = upd.getColumnUpdateName (i);
            ZExp   e   = (ZExp) set.get (col);
            if (isPreparedColumn (e))
            {
                if (list == null)
                    list = new ArrayList ();
                list.add (new Prepared (col, tab));
            }
        }
        ZExpression w = (ZExpression) upd.getWhere ();
        if (w != null)
        {
            // Keyed by the table name as written, not upper-cased, so a qualified lookup may miss;
            // the single-entry fallback in handleWhere still assigns this table.
            Hashtable meta = new Hashtable (1);
            meta.put (tab, tab);
            ArrayList lst = handleWhere (w, meta);
            // SET parameters come first in the list, then WHERE parameters.
            if (lst != null)
            {
                if (list == null)
                    list = lst;
                else
                    list.addAll (lst);
            }
        }
        return list;
    }

    static
    ArrayList handleDelete (ZDelete del)
        throws Exception
    {
        String tab = del.getTable ();
        ZExpression w = (ZExpression) del.getWhere ();
        if (w != null)
        {
            Hashtable meta = new Hashtable (1);
            meta.put (tab, tab);
            return handleWhere (w, meta);
        }
        return null;
    }

    static
    ArrayList handleWhere (ZExp e, Hashtable meta)
            throws Exception
    {
        // Returns null instead of an empty list so callers see the same result as other handlers.
        ArrayList list = new ArrayList ();
        handleWhere (e, meta, list);
        return list.size () > 0 ? list : null;
    }

    static
    void handleWhere (ZExp e, Hashtable meta, ArrayList list)
        throws Exception
    {
        // Expressions are walked depth first. An operand that is a '?' takes its column from the
        // first operand of the same expression, and other operands are searched recursively.
        // Nested queries use their own FROM map.
        if (e instanceof ZExpression)
        {
            ZExpression zexp     = (ZExpression) e;
            Vector operands = zexp.getOperands ();
            if (operands == null)
                return;
            Object   obj      ;
            for (int i=0; i < operands.size (); i++)
            {
                obj = operands.get (i);
                if (obj instanceof ZExp)
                {
                    if (isPreparedColumn ((ZExp) obj))
                    {
                        Object  first    = operands.get (0);
                        // Constants give their raw value; other expressions give their text form.
                        String prepared = (first instanceof ZConstant) ? ((ZConstant) first).getValue () : first.toString ();
                        // Get column name and table name
                        boolean noalias = false;
                        String  tbl     = null;
                        int     pos     = prepared.lastIndexOf ('.');
                        if (pos > 0)
                        {
                            tbl      = prepared.substring (0,pos);
                            prepared = prepared.substring (pos+1);
                            // A three-part name such as "S.T.COL" is read as schema, table and
                            // column, and the table is used without an alias lookup.
                            if ((pos = tbl.lastIndexOf ('.')) > 0)
                            {
                                tbl = tbl.substring (pos+1);
                                noalias = true;
                            }
                        }
                        if (noalias || tbl == null)
                        {
                            // real table name or no table given: keep as is
                        }
                        else
                        {
                            // A two-part qualifier is treated as an alias; one not in the FROM map
                            // leaves tbl null.
                            tbl = (String) meta.get (tbl.toUpperCase ());
                        }
                        // With exactly one table in scope, an unqualified or unresolved column
                        // gets that table. With "FROM EMP,DEPT WHERE ENAME=?" the map has two
                        // entries, so the table stays null.
                        if( tbl == null && meta.size () == 1)
                        {
                            // elements() iterates over the map's values, which are table names.
                            Enumeration  keys = meta.elements ();
                            tbl = (String) keys.nextElement ();
                        }
                        list.add (new Prepared (prepared, tbl));
                    }
                    else
                    {
                        handleWhere ((ZExp) obj, meta, list);
                    }
                }
            }
        }
        else if (e instanceof ZQuery)
        {
            ZQuery q = (ZQuery) e;
            ArrayList l = handleQuery (q);
            if (l != null)
                list.addAll(l);
        }
    }

    static
    boolean isPreparedColumn (ZExp v)
    {
        // Zql represents a placeholder as an expression whose operator is "?". Constants, column
        // references and a null argument all return false.
        if (!(v instanceof ZExpression))
            return false;
        return ((ZExpression)v).getOperator ().equals ("?");
    }


    //--
    //-- TEST
    //--

    static public
    void main (String [] args)
    {
        // A failure in the Zql route is caught on its own so the string route still runs on the
        // same command.
        try
        {
            String  cmd ;
            // Uses the first argument, or a sample query over two tables.
            if (args.length > 0)
                cmd = args[0];
            else
                cmd = "SELECT * FROM EMP,DEPT WHERE ENAME=?;";

            System.err.println ("Parsing <"+cmd+">");
            System.err.println ("With Zql Parser :");
            ArrayList    list  ;
            Prepared        prep  ;
            try
            {
                list = GetParameterList (cmd);
                System.err.println (":<"+cmd+">");
                System.err.println (":<"+list+">");
                if (list != null)
                    for (int i=0; i < list.size (); i++)
                    {
                        prep = (Prepared) list.get (i);
                        System.err.println (i+":<"+prep+">");
                        System.err.println ("getTableName:<"+prep.getTableName ()+">");
                        System.err.println ("getColName:<"+prep.getColName ()+">");
                    }
            }
            catch (Exception exx)
            {
                System.err.println ("ERROR : <"+exx.getMessage ()+">");
                exx.printStackTrace ();
            }
            System.err.println ();
            System.err.println ();

            System.err.println ("Parsing <"+cmd+">");
            System.err.println ("With String Parser :");
            list = GetParameterListFromString (cmd);
            System.err.println ("FromString:<"+cmd+">");
            System.err.println ("FromString:<"+list+">");
            if (list != null)
                for (int i=0; i < list.size (); i++)
                {
                    prep = (Prepared) list.get (i);
                    System.err.println (i+":<"+prep+">");
                    System.err.println ("getTableName:<"+prep.getTableName ()+">");
                    System.err.println ("getColName:<"+prep.getColName ()+">");
                }
            System.err.println ();
            System.err.println ();
        }
        catch (Exception ex)
        {
            ex.printStackTrace ();
        }
    }
}
