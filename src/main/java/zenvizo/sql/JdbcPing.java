/*
 * Runs the table text of an EjbDescr read from XML as a SQL query over that descriptor's JDBC
 * resource and prints the column names and rows to standard output. main reads the file and
 * converts it to an object. If the object is an EjbDescr, main calls prepare, which fills the
 * static DataSource or Driver fields, then getConnection, then execute. Those static fields are
 * shared state, so prepare must run before getConnection.
 */
package zenvizo.sql;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.sql.DataSource;

import zenvizo.convert.XMLJava;
import zenvizo.util.FileContent;

/**
 * Command-line utility that runs the query given in an EjbDescr XML file
 * and displays the result.
 */
public class JdbcPing extends StandaloneContext
{
    public static DataSource existingDataSource;
    public static Driver existingDriver;
    public static Properties driverProperties;
    public static String driverUrl;

    /**
     * Uses the DataSource when prepare found one; otherwise it connects with the Driver, the URL
     * and the remaining properties.
     */
    public static Connection getConnection()
    throws java.sql.SQLException
    {
        if(existingDataSource!=null) return existingDataSource.getConnection();
        else return existingDriver.connect(driverUrl, driverProperties);
    }

    public static void execute(Connection conn, EjbDescr descr)
    throws Exception
    {
        Statement stmt = conn.createStatement();
        // JDBC columns are 1-based, hence i+1. The header prints each name followed by two spaces,
        // and each row joins its string values with " - ", so the values 7 and x print as "7 - x".
        ResultSet rs = stmt.executeQuery(descr.getTable());
        ResultSetMetaData rsm = rs.getMetaData();
        for(int i=0; i<rsm.getColumnCount(); i++){
            System.out.print(rsm.getColumnName(i+1)+"  ");
        }
        System.out.println();
        while(rs.next()){
            for(int i=0; i<rsm.getColumnCount(); i++){
                System.out.print(rs.getString(i+1));
                if(i<rsm.getColumnCount()-1) System.out.print(" - ");
            }
            System.out.println();
        }
    }

    public static void prepare(EjbDescr ent)
    throws Exception
    {
        driverProperties=new Properties();
        Object o = prepareEnv(ent.getJdbcResource(), (String)null,
            driverProperties);
        if(o instanceof DataSource) existingDataSource=(DataSource)o;
        else{
            existingDriver=(Driver)o;
            // Taking the URL out means the "driver-url" entry is not passed to Driver.connect with
            // the other properties.
            driverUrl = (String)driverProperties.remove("driver-url");
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    public static void main(String[] args)
    throws Exception
    {
        new JdbcPing();
        if(args.length==0){
            System.err.println("Syntax: JdbcPing <EjbDescr_XML_file>");
            System.err.println("\tthe <table> field contains the SQL query to "+
                "test");
            return;
        }

        byte[] xml = FileContent.getContent(args[0]);
        XMLJava conv = new XMLJava();
        conv.setFormat("package.1=zenvizo.sql");

        String whichSource=null;
        Object descr = conv.convert(xml);
        if(descr instanceof EjbDescr){
            EjbDescr ent = (EjbDescr)descr;
            prepare(ent);
            try{
                Connection conn = getConnection();
                // With a missing or empty query the connection is still opened and closed, which
                // by itself shows whether the database can be reached.
                if(ent.getTable()!=null && ent.getTable().length()>0)
                    execute(conn, ent);
                conn.close();
            }catch(java.sql.SQLException e){
                System.err.println("SQL error:");
                System.err.println("\tCode: "+e.getErrorCode());
                System.err.println("\tState: "+e.getSQLState());
                System.err.println("\tMessage: "+e.getMessage());
            }catch(Exception e){
                throw e;
            }

        }else{
            System.err.println("File "+args[0]+
                " if not an EjbDescr XML file ("+
                descr.getClass().getName()+")");
        }
    }


}
