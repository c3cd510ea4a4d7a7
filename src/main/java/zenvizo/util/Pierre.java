/*
 * Command-line program that connects through SqlLess with the given arguments and prints the first
 * three columns of every AS_SENDER row, joined by dashes. It then writes to standard error, for
 * each column, the greatest length seen and the first value that had that length.
 */
package zenvizo.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import zenvizo.tools.SqlLess;

public class Pierre extends Thread
{
    public static final void main(String[] args) throws Exception
    {
        SqlLess sql = new SqlLess();
        sql.getOpts(args);
        sql.connect();
        Connection conn = sql.getConnection();
        PreparedStatement ps = conn.prepareStatement("select * from AS_SENDER");
        ResultSet rs = ps.executeQuery();
        ResultSetMetaData rsm = rs.getMetaData();
        int nb = rsm.getColumnCount();
        nb = 3;// only the first three columns are shown
        int[] size = new int[nb];
        String[] val = new String[nb];
        while (rs.next())
        {
            for (int i=0; i<nb; i++)
            {
                String s = rs.getString(i+1);
                if (i >0)
                {
                    System.out.print("-");
                }
                System.out.print(s);
                // A null value counts as length 0. Ties keep the earlier value, because only a
                // strictly longer one replaces it.
                int sz = (s==null ? 0 : s.length());
                if (sz >size[i])
                {
                    size[i] = sz;
                    val[i] = s;
                }
            }
            System.out.println();
        }
        for (int i=0; i<size.length; i++)
        {
            System.err.println(size[i]+" "+val[i]);
        }
        conn.close();
    }
}
