/*
 * Holds one statement parameter as a column name plus an optional table name; SqlParser creates
 * one for each '?' placeholder it resolves.
 */
package zenvizo.sql.parser;

public
class Prepared
{
    String              colName   ;
    String              tableName ;

    public Prepared ()
    {
    }

    public Prepared (String colName, String tableName)
    {
        this.tableName = tableName;
        this.colName   = colName  ;
    }

    public void setColName (String c)
    {
        this.colName = c;
    }

    public String getColName ()
    {
        return colName;
    }

    public void setTableName (String t)
    {
        this.tableName = t;
    }

    public String getTableName ()
    {
        return tableName;
    }

    /**
     * Yields "table.column", or just the column when no table is set; with both null the result is
     * an empty string.
     */
    public String toString ()
    {
        StringBuffer sb = new StringBuffer();
        if (tableName != null)
            sb.append (tableName).append (".");
        if (colName != null)
            sb.append (colName);
        return sb.toString ();
    }
}
