/*
 * Reads table, column, index, key and stored-procedure descriptions from a JDBC connection's
 * DatabaseMetaData and returns them as lists of string-keyed HashMaps; it can also run SQL given
 * by the caller. ejbActivate opens the connection and caches the metadata object and vendor flags,
 * so it (or ejbCreate) must run before any other query method. The setters for catalog, schema and
 * table type are stored in fields that every later metadata call reads as filters. The static
 * fields choose the connection source and are shared by all instances. main chains these steps
 * from an XML configuration file and prints the results.
 */
package zenvizo.sql;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import zenvizo.convert.XMLJava;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;

/**
 * Describes database tables as well as stored procedures.
 */
@ClassVersion(date="16/06/2009", reason="Added synonym support for Oracle stored procedures")
public class DBExplorer extends StandaloneContext implements SessionBean {
    Connection connection;

    /**
     * Stored by setSessionContext and not read anywhere else in this class.
     */
    protected SessionContext sessionContext = null;

    // JNDI name of the database
    String dbName = "java:comp/env/jdbc/database";

    /**
     * Both are filled by ejbActivate, and every query method reads them without a null check;
     * ejbPassivate closes con.
     */
    transient Connection con;
    transient DatabaseMetaData dbMeta;
    /**
     * Passed as the catalog and schema filters to the metadata calls; under JDBC a null value
     * means the search is not narrowed by that criterion.
     */
    String catalog;
    String schema;
    /**
     * Database product name reported by the driver; describeProcedure passes it to
     * TypeMap.getJavaType.
     */
    String vendor;
    /**
     * Set in ejbActivate by exact match on the vendor string. When either flag is set,
     * describeTable and selectAll drop the catalog and schema prefixes and filters.
     */
    boolean isMSAccess;
    boolean isPostgreSQL;
    /**
     * Table-type filter for getTables; null lets the driver return every type.
     */
    String[] tableType;

    /**
     * Static, so they are shared by every instance and must be set before ejbActivate runs. A
     * non-null existingDataSource takes precedence over existingDriver, which takes precedence
     * over a JNDI lookup of dbName; main fills these fields.
     */
    public static DataSource existingDataSource;
    public static Driver existingDriver;
    public static Properties driverProperties;
    public static String driverUrl;

    /**
     * Opens the connection by delegating to ejbActivate, so a new instance can be used right after
     * this call.
     */
    public void ejbCreate() {
        ejbActivate();
    }

    public void setCatalog(String cat) {
        catalog = cat;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setSchema(String sch) {
        schema = sch;
    }

    public String getSchema() {
        return schema;
    }

    /**
     * Wraps a single type in a one-element array, so only that type passes the getTables filter.
     */
    public void setTableType(String tt) {
        String[] t = new String[1];
        t[0] = tt;
        setTableType(t);
    }

    public void setTableType(String[] tt) {
        tableType = tt;
    }

    public String[] getTableType() {
        return tableType;
    }

    /**
     * Returns one map per table, with "name" taken from TABLE_NAME and optional "type" and "rem"
     * keys. Any driver failure is wrapped in an EJBException.
     */
    public ArrayList getTables() {
        ArrayList tbls = new ArrayList();

        try {
            // Column indexes follow the JDBC getTables layout: 1 catalog, 2 schema, 3 name, 4
            // type, 5 remarks. A null table-name pattern matches every table.
            ResultSet rs = dbMeta.getTables(catalog, schema,null, tableType);

            while (rs.next()) {
                HashMap table = new HashMap();
                String val = rs.getString(3);
                table.put("name", val);
                val = rs.getString(4);
                if (val != null) {
                    table.put("type", val);
                }
                val = rs.getString(5);
                if ((val != null) && (val.trim().length() > 0)) {
                    table.put("rem", val);
                }

                // The catalog and schema are recorded only when the explorer's own filter is null,
                // because only then can the rows come from several catalogs or schemas. Blank
                // values are skipped.
                val = rs.getString(1);
                if (val != null && catalog == null && val.trim().length() > 0) {
                    table.put("catalog", val);
                }
                val = rs.getString(2);
                if (val != null && schema == null && val.trim().length() > 0) {
                    table.put("schema", val);
                }

                tbls.add(table);
            }
            rs.close();
            return tbls;
        } catch (Exception ex) {
            throw new EJBException("Unable to connect to database", ex);
        }
    }

    /**
     * Returns one map per column of the named table, holding name, type, javaType and optional
     * index, scale, precision, table, schema, catalog and primary-key entries. The column list
     * comes from the metadata of a real query; indexes and keys come from DatabaseMetaData.
     */
    public ArrayList describeTable(String name) {
        // With the isMSAccess or isPostgreSQL flag set, catalog and schema are left out of both
        // the generated SQL and the metadata lookups.
        String _cata = (isMSAccess || isPostgreSQL) ? null : catalog;
        String _sche = (isMSAccess || isPostgreSQL) ? null : schema;
        // For example, with catalog C, schema S and name T the query becomes "select * from
        // C.S.T". With name "C.S.T" nothing is prepended, and with a null catalog, schema S and
        // name "S.T" it stays "select * from S.T".
        StringBuffer sb = new StringBuffer("select * from ");
        // Table name may be ambiguous ==> prepend with catalog and schema if not already
        if (_cata!=null && ! name.startsWith(_cata+".")) {
            sb.append(_cata).append('.');
        }
        if (_sche!=null) {
            boolean addScheme = false;
            if (_cata==null) {
                if (! name.startsWith(_sche+".")) {
                    addScheme = true;
                }
            } else if (! name.startsWith(_cata+"."+_sche+".")) {
                addScheme = true;
            }
            if (addScheme) {
                sb.append(_sche).append('.');
            }
        }
        sb.append(name);
        ArrayList table = new ArrayList();
        ResultSet rs;
        try {
            // Only the result set metadata is needed, so the query is limited to one row.
            PreparedStatement ps = con.prepareStatement(sb.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            ps.setMaxRows(1);
            rs=ps.executeQuery();
            // Keeps the query result so that the finally block can tell whether rs was replaced by
            // the index result set.
            ResultSet mainRs = rs;

            ResultSetMetaData metaData = rs.getMetaData();
            HashMap idx=new HashMap();
            try {
                // Get the list of indexed columns
                rs = dbMeta.getIndexInfo(_cata, _sche, name, false, false);
                // Maps each indexed column (JDBC column 9) to "unique" or "non-unique", based on
                // the NON_UNIQUE flag in column 4. A column that appears in several indexes keeps
                // the value from the last row read.
                while (rs.next()) {
                    String col=rs.getString(9);
                    String type = "unique";
                    if (rs.getBoolean(4)) {
                        type = "non-unique";
                    }
                    idx.put(col, type);
                }
            } catch(Exception e) {
                // rs.getIndexInfo() is not supported by all databases
            }
            finally {
                // If getIndexInfo threw before assigning rs, rs is still the query result; it is
                // left open here and is released later when ps is closed.
                if (rs != mainRs) {
                    rs.close();
                }
            }
            // JDBC column positions are 1-based, hence i+1 throughout the loop.
            int cols = metaData.getColumnCount();
            for (int i = 0; i < cols; i++) {
                HashMap row=new HashMap();
                String val = metaData.getColumnName(i+1);
                row.put("name", val);
                if (idx.get(val) != null) {
                    row.put("index", idx.get(val));    
                }
                val = metaData.getColumnTypeName(i+1);
                row.put("type", val);
                // The driver's Java class name, precision and scale go to
                // TypeMap.getJavaClassName, and the result is stored as "javaType". Scale and
                // precision are stored only when they are positive.
                String cn = metaData.getColumnClassName(i+1);
                int scale = metaData.getScale(i+1);
                int prec = metaData.getPrecision(i+1);
                String className = TypeMap.getJavaClassName(cn, prec, scale);
                row.put("javaType", className);
                if (scale > 0) {
                    row.put("scale", Integer.toString(scale));
                }
                if (prec > 0) {
                    row.put("precision", Integer.toString(prec));
                }
                // table : some drivers (as MySQL) can't answer this question
                try {
                    val = metaData.getTableName(i + 1);
                    if ((val != null) && (val.trim().length() > 0)) {
                        row.put("table", val);
                    }
                } catch (Exception ex) {
                }
                // schema : some drivers (as MySQL) can't answer this question
                try {
                    val = metaData.getSchemaName(i + 1);
                    if ((val != null) && (val.trim().length() > 0)) {
                        row.put("schema", val);
                    }
                } catch (Exception ex) {
                }
                // catalog : some drivers (as MySQL) can't answer this question
                try {
                    val = metaData.getCatalogName(i + 1);
                    if ((val != null) && (val.trim().length() > 0)) {
                        row.put("catalog", val);
                    }
                } catch (Exception ex) {
                }
                table.add(row);
            }
            // Closing the statement also closes the query result set obtained from it.
            ps.close();

            // Marks each primary-key column (JDBC column 4) by matching it against the collected
            // column names. Any failure here is ignored, and the list is still returned with
            // whatever marks were already set.
            try {
                rs = dbMeta.getPrimaryKeys(_cata, _sche, name);
                while (rs.next()) {
                    String colName = rs.getString(4);
                    for(int i=0;i<cols;i++) {
                        Map row=(Map) table.get(i);
                        // cols equals table.size() here, because exactly one map was added per
                        // result column.
                        if (colName.equals(row.get("name"))) {
                            row.put("primary-key", "true");
                            break;
                        }
                    }
                }
                rs.close();
            } catch(Exception x) {
            }

            return table;

        } catch (Exception ex) {
            throw new EJBException("Unable to connect to database :"+sb.toString(), ex);
        }
    }


    public ResultSet selectAll(String name) {
        return selectAll(name, 0);
    }

    /**
     * maxRow 0 means no row limit under JDBC, and a negative value leaves the driver default. The
     * statement is not closed, because closing it would close the returned result set; the caller
     * reads the rows.
     */
    public ResultSet selectAll(String name, int maxRow) {
        String _cata = (isMSAccess || isPostgreSQL) ? null : catalog;
        String _sche = (isMSAccess || isPostgreSQL) ? null : schema;
        StringBuffer sb = new StringBuffer("select * from ");
        // Unlike describeTable, the prefixes are prepended unconditionally, so name must be a bare
        // table name when catalog or schema is set.
        if (_cata != null) {
            sb.append(_cata).append('.');
        }
        if (_sche != null) {
            sb.append(_sche).append('.');
        }
        sb.append(name);
        ResultSet rs = null;

        try {
            PreparedStatement ps = con.prepareStatement(sb.toString(),
                    ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);
            if (maxRow >= 0) {
                ps.setMaxRows(maxRow);
            }
            rs = ps.executeQuery();
            return rs;
        } catch (Exception ex) {
            throw new EJBException("Unable to connect to database", ex);
        }
    }

    /**
     * Passing 0 as maxRow means no row limit.
     */
    public ResultSet executeSql(String sqlCmd) {
        return executeSql(sqlCmd, 0);
    }

    public ResultSet executeSql(String sqlCmd, int maxRow) {
        return executeSql(sqlCmd, null, maxRow);
    }

    /**
     * Returns null for a null command. Parameters are bound in list order to placeholders 1..n
     * with setObject. The statement stays open so that the returned result set remains readable.
     */
    public ResultSet executeSql(String sqlCmd, ArrayList preparedParams, int maxRow) {
        if (sqlCmd == null) {
            return null;
        }
        ResultSet rs = null;

        try {
            PreparedStatement ps = con.prepareStatement(sqlCmd.toString());
            if (maxRow >= 0) {
                ps.setMaxRows(maxRow);
            }
            if (preparedParams != null) {
                for (int i = 0; i < preparedParams.size(); i++) {
                    ps.setObject(i + 1, preparedParams.get(i));
                }
            }
            rs = ps.executeQuery();
            return rs;
        } catch (Exception ex) {
            throw new EJBException("Unable to connect to database", ex);
        }
    }

    /**
     * Returns the update count from executeUpdate, or 0 for a null command. Parameters are bound
     * positionally as in executeSql.
     */
    public int executeSqlUpdate(String sqlCmd, ArrayList preparedParams) {
        int r = 0;
        if (sqlCmd == null) {
            return r;
        }
        try {
            PreparedStatement ps = con.prepareStatement(sqlCmd.toString());
            if (preparedParams != null) {
                for (int i = 0; i < preparedParams.size(); i++) {
                    ps.setObject(i + 1, preparedParams.get(i));
                }
            }
            r = ps.executeUpdate();
            ps.close();
            return r;
        } catch (Exception ex) {
            throw new EJBException("Unable to connect to database", ex);
        }
    }

    /**
     * Returns what PreparedStatement.execute reports, which is true when the first result is a
     * result set. A null command returns false.
     */
    public boolean executeSqlSimple(String sqlCmd, ArrayList preparedParams) {
        boolean b = false;
        if (sqlCmd == null) {
            return b;
        }
        try {
            PreparedStatement ps = con.prepareStatement(sqlCmd.toString());
            if (preparedParams != null) {
                for (int i = 0; i < preparedParams.size(); i++) {
                    ps.setObject(i + 1, preparedParams.get(i));
                }
            }
            b = ps.execute();
            ps.close();
            return b;
        } catch (Exception ex) {
            throw new EJBException("Unable to connect to database", ex);
        }
    }

    /**
     * One map per table type reported by the driver, holding only "name" (JDBC column 1).
     */
    public ArrayList getTableTypes() {
        ArrayList tbls = new ArrayList();

        try {
            ResultSet rs = dbMeta.getTableTypes();

            while (rs.next()) {
                HashMap table = new HashMap();
                table.put("name", rs.getString(1));
                tbls.add(table);
            }
            rs.close();
            return tbls;
        } catch (Exception ex) {
            throw new EJBException("Unable to connect to database", ex);
        }
    }

    /**
     * Builds one map per procedure in two passes: first the procedures visible under the catalog
     * and schema filters, then those reached through rows of the USER_SYNONYMS query. Duplicate
     * maps are skipped with List.contains, which compares the maps' contents.
     */
    public ArrayList getProcedures() {
        ArrayList procs = new ArrayList();
        try {
            boolean dbg=false;
            if (dbg) {
                System.out.println();
                System.out.println("======= getProcedures ======================================");
                System.out.println("catalog:<" + catalog + "> schema:<" + schema + ">");
            }
            // JDBC getProcedures layout: 1 catalog, 2 schema, 3 name, 7 remarks, 8 procedure type.
            ResultSet rs = dbMeta.getProcedures(catalog, schema,null);
            while (rs.next()) {
                HashMap procedure = new HashMap();
                String val = rs.getString(3);
                procedure.put("name", val);
                if (dbg) {
                    System.out.println("name:<"+val+">");
                }
                // procedureNoResult adds no "result" key, and values outside the three constants
                // are also left without one.
                switch (rs.getShort(8)) {
                    case DatabaseMetaData.procedureNoResult:
                        break;
                    case DatabaseMetaData.procedureReturnsResult:
                        procedure.put("result", "yes");
                        break;
                    case DatabaseMetaData.procedureResultUnknown:
                        procedure.put("result", "unknown");
                        break;
                }
                val = rs.getString(7);
                if ((val != null) && (val.trim().length() > 0)) {
                    procedure.put("rem", val);
                }
                val = rs.getString(1);
                if (dbg) {
                    System.out.print("\t:<" + val + ">");
                }
                if ((val != null) && (val.trim().length() > 0)) {
                    procedure.put("catalog", val);
                }
                val = rs.getString(2);
                if (dbg) {
                    System.out.println("\t:<" + val + ">");
                }
                if ((val != null) && (val.trim().length() > 0)) {
                    procedure.put("schema", val);
                }
                if (! procs.contains(procedure)) {
                    procs.add(procedure);
                }
            }
            rs.close();

            // Any failure in this synonym pass, including a failed USER_SYNONYMS query, is printed
            // and ignored, so the first-pass list is still returned.
            try {
                // Add the procedures reachable through the user's synonyms
                PreparedStatement ps = con.prepareStatement("select * from USER_SYNONYMS", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                rs = ps.executeQuery();
                while (rs.next()) {
                    HashMap procedure = new HashMap();
                    String name = rs.getString(3);
                    // The synonym row's second column is used as the schema filter. Its third
                    // column is then matched against either the procedure name or its catalog, and
                    // the first match ends the scan.
                    ResultSet rs2 = dbMeta.getProcedures(catalog, rs.getString(2), null);
                    while (rs2.next()) {
                        if (name.equals(rs2.getString(3)) || name.equals(rs2.getString(1))) {
                            procedure.put("name", rs2.getString(3));
                            procedure.put("schema", rs.getString(2));
                            StringBuilder synb = new StringBuilder();
                            // The synonym string is the connection user name, a dot and the
                            // synonym row's first column, with ".procedureName" added when the
                            // match was on the catalog. For example, user U, first column X,
                            // matched catalog, procedure P gives "U.X.P".
                            synb.append(dbMeta.getUserName()).append('.');
                            synb.append(rs.getString(1));
                            if (name.equals(rs2.getString(1))) {
                                synb.append('.').append(rs2.getString(3));
                            }
                            procedure.put("synonym", synb.toString());
                            if (rs2.getString(1)!=null) {
                                procedure.put("catalog", rs2.getString(1));
                            }
                            if (! procs.contains(procedure)) {
                                procs.add(procedure);
                            }
                            break;
                        }
                    }
                    rs2.close();
                }
                rs.close();
                ps.close();
            } catch (Exception ex) {
                System.err.println("Synonym proc "+ex);
            }
            
            return procs;
        } catch (Exception ex) {
            throw new EJBException("Unable to connect to database", ex);
        }
    }

    /**
     * Returns one map per parameter or result column of the named procedure, using the current
     * catalog and schema filters. name is passed as a pattern to getProcedureColumns, and the null
     * column pattern matches every column.
     */
    public ArrayList describeProcedure(String name) {
        ArrayList proc = new ArrayList();
        try {
            System.err.println("");
            System.err.println("<----------- describeProcedure -------------->");
            System.err.println("   name:<"+name+">");
            System.err.println(" schema:<"+schema+">");
            System.err.println("catalog:<"+catalog+">");
            ResultSet rs = dbMeta.getProcedureColumns(catalog, schema,name, null);
            while (rs.next()) {
                HashMap cols = new HashMap();

                // JDBC getProcedureColumns layout: 4 column name, 5 direction, 6 SQL type code, 7
                // type name, 8 precision, 9 length, 10 scale, 13 remarks.
                String val = rs.getString(4);
                cols.put("name", val);

                val = rs.getString(1);
                if ((val != null) && (val.trim().length() > 0)) {
                    cols.put("catalog", val);
                }
                val = rs.getString(2);
                if ((val != null) && (val.trim().length() > 0)) {
                    cols.put("schema", val);
                }

                switch (rs.getShort(5)) {
                    case DatabaseMetaData.procedureColumnUnknown:
                        cols.put("dir", "?");
                        break;
                    case DatabaseMetaData.procedureColumnIn:
                        cols.put("dir", "in");
                        break;
                    case DatabaseMetaData.procedureColumnInOut:
                        cols.put("dir", "inout");
                        break;
                    case DatabaseMetaData.procedureColumnResult:
                        cols.put("dir", "result");
                        break;
                    case DatabaseMetaData.procedureColumnOut:
                        cols.put("dir", "out");
                        break;
                    // A return value may have no column name, so it is named "return" to give
                    // every map a name.
                    case DatabaseMetaData.procedureColumnReturn:
                        cols.put("dir", "return");
                        if (cols.get("name")==null) {
                            cols.put("name", "return");
                        }
                        break;
                }
                String parType=rs.getString(7);
                cols.put("type", parType);

                // A SQL NULL is read as 0, so the key is then omitted; scale, precision and length
                // are stored only when positive.
                int scale=rs.getShort(10);
                int prec=rs.getShort(8);
                int len=rs.getInt(9);
                if (scale > 0) {
                    cols.put("scale", Integer.toString(scale));
                }
                if (prec > 0) {
                    cols.put("precision", Integer.toString(prec));
                }
                if (len > 0) {
                    cols.put("length", Integer.toString(len));
                }
                // The vendor string, the java.sql.Types code, the type name, precision and scale
                // go to TypeMap.getJavaType to choose the "javaType" value.
                cols.put("javaType", TypeMap.getJavaType(vendor, rs.getShort(6), parType, prec, scale));
                val = rs.getString(13);
                // Remarks are kept only when no schema filter is set.
                if ((val != null) && (schema==null) && (val.trim().length() > 0)) {
                    cols.put("rem", val);
                }

                proc.add(cols);
            }
            rs.close();

            return proc;
        } catch (Exception ex) {
            throw new EJBException("Unable to connect to database", ex);
        }
    }

    /**
     * One map per schema name (JDBC column 1).
     */
    public ArrayList getSchemas() {
        ArrayList tbls = new ArrayList();

        try {
            ResultSet rs = dbMeta.getSchemas();

            while (rs.next()) {
                HashMap map = new HashMap();
                map.put("name", rs.getString(1));
                tbls.add(map);
            }
            rs.close();
            return tbls;
        } catch (Exception ex) {
            throw new EJBException("Unable to connect to database", ex);
        }
    }

    /**
     * One map per catalog name (JDBC column 1).
     */
    public ArrayList getCatalogs() {
        ArrayList tbls = new ArrayList();

        try {
            ResultSet rs = dbMeta.getCatalogs();

            while (rs.next()) {
                HashMap map = new HashMap();
                map.put("name", rs.getString(1));
                tbls.add(map);
            }
            rs.close();
            return tbls;
        } catch (Exception ex) {
            throw new EJBException("Unable to connect to database", ex);
        }
    }

    /** Returns java.sql.Connection */
    public Connection getConnection() {
        return con;
    }

    /**
     * Opens the connection from the static data source, else from the static driver with driverUrl
     * and driverProperties, else from a JNDI lookup of dbName. It then caches the metadata and
     * vendor flags. It also resets count.
     */
    public void ejbActivate() {
        try {
            count=0;
            InitialContext ic = new InitialContext();

            if (existingDataSource != null) {
                System.err.println("existingDataSource=" + existingDataSource);
                con = existingDataSource.getConnection();
            } else if (existingDriver != null) {
                System.err.println("existingDriver=" + existingDriver + " "+driverUrl);
                con = existingDriver.connect(driverUrl, driverProperties);
            } else {
                System.err.println("dbName=" + dbName);
                DataSource ds = (DataSource) ic.lookup(dbName);
                con = ds.getConnection();
            }

            try {
                // Driver-specific option, looked up reflectively
                Class[] args = new Class[] {boolean.class};
                // setIncludeSynonyms(boolean) is looked up on the connection's runtime class and
                // called with true when present. Any failure, including the method not existing,
                // is printed and the connection is still used.
                Method syn = con.getClass().getMethod("setIncludeSynonyms",args);
                Object pars[] = new Object[] {new Boolean(true)};
                syn.invoke(con, pars);
            } catch (Throwable th) {
                System.err.println("setIncludeSynonyms() : "+th);
            }

            // Reading dbMeta and vendor here is what allows every later metadata call to run
            // without a new round trip for them.
            dbMeta=con.getMetaData();
            vendor=dbMeta.getDatabaseProductName();
            System.err.println("vendor=<"+vendor+">");
            isMSAccess="ACCESS".equals(vendor);
            isPostgreSQL="PostgreSQL".equals(vendor);
            
        } catch (EJBException ex) {
            // An EJBException is rethrown unchanged; any other exception is wrapped in one.
            ex.printStackTrace();
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new EJBException("Unable to connect to database", ex);
        }
    }

    /**
     * Closing errors are ignored. After this call, ejbActivate must run again before any query
     * method is used.
     */
    public void ejbPassivate() {
        try {
            con.close();
        } catch (Exception x) {
        }
    }

    /**
     * Removal only closes the connection, the same as passivation.
     */
    public void ejbRemove() {
        ejbPassivate();
    }

    public void setSessionContext(SessionContext sessionContext) {
        this.sessionContext = sessionContext;
    }

    public String getVendor() {
        return vendor;
    }

    /**
     * Reset to 0 by ejbActivate and not otherwise used in this class.
     */
    public int count=0;

    /**
     * Runs the explorer outside a container: args[0] is the configuration file, and the optional
     * args[1] selects the JDBC source. It prints tables, procedures and each procedure's columns
     * to standard error.
     */
    public static void main(String[] args) throws Exception{
        String base="oracle";
        DBExplorer explorer=new DBExplorer();

        if (args.length==0) {
            throw new IllegalArgumentException("Syntax : gen jdbc-resource file [jdbc-source-name]");
        } else {
            String whichSource=null;
            if (args.length>1) {
                whichSource=args[1];
            }
            byte[] xml = FileContent.getContent(args[0]);


            // The file content is converted to Java objects with the "package.1=zenvizo.sql"
            // format, and the result must be an ExplorerConf; any other type raises
            // IllegalArgumentException naming its class.
            XMLJava conv = new XMLJava();
            conv.setFormat("package.1=zenvizo.sql");
            Object descr = conv.convert(xml);

            if (descr instanceof ExplorerConf) {
                ExplorerConf conf = (ExplorerConf) descr;

                driverProperties=new Properties();
                // The object returned by prepareEnv is used as a DataSource when it is one and is
                // otherwise cast to Driver. The "driver-url" entry is removed from the properties
                // to become driverUrl, so it is not passed as a connection property.
                Object o = prepareEnv(conf.getJdbcResource(), whichSource, driverProperties);
                if (o instanceof DataSource) {
                    existingDataSource=(DataSource) o;
                } else {
                    existingDriver = (Driver) o;
                    driverUrl=(String) driverProperties.remove("driver-url");
                }

                // The static connection fields must be set before this call, because ejbCreate
                // opens the connection through ejbActivate.
                explorer.ejbCreate();
                // The table type is only replaced when configured. Schema and catalog are always
                // copied, so a null value leaves that filter off.
                if (conf.getTableType() != null) {
                    explorer.setTableType(conf.getTableType());
                }
                explorer.setSchema(conf.getSchema());
                explorer.setCatalog(conf.getCatalog());
                Collection tbls=explorer.getTables();
                Iterator it=tbls.iterator();
                while(it.hasNext()) {
                    System.err.println("TABLE:"+it.next());
                }

                Collection procs=explorer.getProcedures();
                Iterator it1=procs.iterator();
                while(it1.hasNext()) {
                    System.err.println("PROC:" + it1.next());
                }

                // Procedures are described by name only, with the configured catalog and schema,
                // so synonym entries whose schema differs from that filter may return no columns.
                Iterator pit=procs.iterator();
                while(pit.hasNext()) {
                    Map p=(Map) pit.next();
                    String procName=(String) p.get("name");
                    System.err.println("DESCRIPTION FOR PROCEDURE "+procName);
                    Collection pcols=explorer.describeProcedure(procName);
                    Iterator it2=pcols.iterator();
                    while(it2.hasNext()) {
                        System.err.println(it2.next());
                    }
                }

                // Closes the connection once all output is printed.
                explorer.ejbRemove();
            } else {
                throw new IllegalArgumentException(descr.getClass().getName());
            }
        }
    }

}
