/*
 * Holds the settings that describe one bean to be generated from a database source (a table,
 * stored procedure, function or command), as a JavaBean whose setters report each change to
 * registered listeners. Every setter except setMaxAvailSessions and setTableHasPrimaryKey saves
 * the old value, stores the new one and fires a property change event under one of the string keys
 * below, through a shared PropertyChangeSupport. clone builds a new descriptor by running the
 * setters, copying arrays element by element and cloning their elements. getGeneratedBeanName
 * derives the bean name from the given name or, failing that, from the table.
 */
package zenvizo.sql;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import zenvizo.server.deploy.runtime.JdbcResource;

/**
 * Describes a bean to be generated as EJB.
 */
public class EjbDescr
{
    /**
     * Values for the generate field; a new descriptor starts as GENERATE_SESSION.
     */
    public static final int GENERATE_ENTITY = 1;
    public static final int GENERATE_SESSION = 2;

    /**
     * Values for srcType; its default of 0 means SRC_TABLE, and getGeneratedBeanName treats
     * SRC_COMMAND specially.
     */
    public static final int SRC_TABLE=0;
    public static final int SRC_PROC=1;
    public static final int SRC_FUNC=2;
    public static final int SRC_COMMAND=3;

    //property names
    public static final String NAME = "edName";
    /**
     * Each key is the event name the matching setter fires, so listeners registered for a single
     * property must use these exact strings.
     */
    public static final String PKGNAME = "edPkg";
    public static final String TABLE = "edTable";
    public static final String SYNONYM = "edSynonym";
    public static final String CASEDEP = "edCaseDep";
    public static final String PRIMKEY = "edPrimK";
    public static final String PROTOCOL = "edProto";
    public static final String DATASOURCE = "edDs";
    public static final String COLUMNTYPE = "edColumnT";
    public static final String FINDMETHOD = "edFindM";
    public static final String GENERATE = "edGener";
    public static final String JDBCRES = "edJdbcRes";
    public static final String FETCHSIZE = "edFetchS";
    public static final String MAXROWS = "edMaxR";
    public static final String TIMEOUT = "edTO";
    public static final String SRC_TYPE = "edSrcType";
    public static final String SCHEMA = "edSchema";
    public static final String CATALOG = "edCatalog";
    public static final String TABLETYPE = "edTableType";
    public static final String QUOTE = "edQuote";

    int generate=GENERATE_SESSION;
    String name;
    String packageName;
    String table;
    String synonym;
    /**
     * Starts as the empty string rather than null, unlike the other String fields.
     */
    String quote="";
    JdbcResource jdbcResource;
    boolean caseDep;
    String[] protocol;
    String dataSource;
    String[] primaryKey;
    ColumnType[] columnType;
    FindMethod[] findMethod;
    /**
     * Fetch size, row limit and timeout start at zero until a setter changes them.
     */
    int fetchSize=0;
    int maxRows=0;
    int timeout=0;
    int maxAvailSessions=0;
    int srcType=0;
    String schema;
    String catalog;
    String tableType;
    /**
     * Changed only by its own setter, which fires no event.
     */
    boolean tableHasPrimaryKey;

    /**
     * Can always specify a given name for the bean, overwriting the 
     * normally generated one (table name).
     */
    public void setName(String val){
        String old = name;
        this.name=val;
        // PropertyChangeSupport skips the event when old and new are equal and non-null, so
        // setting the same name twice notifies listeners once.
        firePropertyChange(NAME, old, name);
    }

    public String getName(){return name;}


    public void setPackageName(String val){
        String old = packageName;
        this.packageName=val;
        firePropertyChange(PKGNAME, old, packageName);
    }

    public String getPackageName(){return packageName;}


    public void setTable(String val){
        String old = table;
        this.table=val;
        firePropertyChange(TABLE, old, table);
    }

    public String getTable(){return table;}

    /**
     * "SYNONYM FOR table-name", currently not used.
     */
    public void setSynonym(String val){
        String old = synonym;
        this.synonym=val;
        firePropertyChange( SYNONYM, old, synonym);
    }

    public String getSynonym(){return synonym;}


    public void setQuote(String val){
        String old = quote;
        this.quote=val;
        firePropertyChange( QUOTE, old, quote);
    }

    public String getQuote(){return quote;}


    /**
     * Column types of the source
     */
    public void setColumnType(ColumnType[] val){
        // Arrays are compared by reference, so passing a new array with the same contents still
        // fires, while passing the same array instance fires nothing.
        Object old = columnType;
        this.columnType=val;
        firePropertyChange( COLUMNTYPE, old, columnType);
    }

    public ColumnType[] getColumnType(){return columnType;}


    /**
     * Whether the table names are case dependent
     */
    public void setCaseDep(boolean val){
        boolean old = caseDep;
        this.caseDep=val;
        // Goes to the boolean overload, which boxes both values before firing.
        firePropertyChange( CASEDEP, old, caseDep);
    }

    public boolean getCaseDep(){return caseDep;}

    public void setPrimaryKey(String[] val){
        String[] old = primaryKey;
        this.primaryKey = val;
        firePropertyChange(PRIMKEY, old, primaryKey);
    }

    public String[] getPrimaryKey(){return primaryKey;}
    

    /**
     * List of protocols to generate for.
     */
    public void setProtocol(String[] val){
        String[] old = protocol;
        this.protocol = val;
        firePropertyChange( PROTOCOL, old, protocol);
    }

    public String[] getProtocol(){return protocol;}

    /**
     * This is the name of a datasource
     */
    public void setDataSource(String val){
        String old = dataSource;
        this.dataSource = val;
        firePropertyChange(DATASOURCE, old, dataSource);
    }

    public String getDataSource(){return dataSource;}

    /**
     * Can generate additional find* methods from fields in this object
     */
    public void setFindMethod(FindMethod[] val){
        Object old = findMethod;
        this.findMethod = val;
        firePropertyChange(FINDMETHOD, old, findMethod);
    }

    public FindMethod[] getFindMethod(){return findMethod;}

    /**
     * entity or session bean
     */
    public void setGenerate(int what){
        int old = generate;
        this.generate = what;
        // Goes to the int overload; setting the value it already holds fires no event because the
        // boxed values are equal.
        firePropertyChange(GENERATE, old, generate);
    }

    public int getGenerate(){return generate;}


    /**
     * JDBC resource used to reach the database
     */
    public void setJdbcResource(JdbcResource ds){
        Object old = jdbcResource;
        this.jdbcResource = ds;
        firePropertyChange( JDBCRES, old, jdbcResource);
    }

    public JdbcResource getJdbcResource(){return jdbcResource;}

    public void setFetchSize(int val){
        int old = fetchSize;
        this.fetchSize = val;
        firePropertyChange( FETCHSIZE, old, fetchSize);
    }

    public int getFetchSize(){return fetchSize;}

    public void setMaxRows(int val){
        int old = maxRows;
        this.maxRows = val;
        firePropertyChange( MAXROWS, old, maxRows);
    }

    public int getMaxRows(){return maxRows;}

    public void setTimeout(int val){
        int old = timeout;
        this.timeout = val;
        firePropertyChange( TIMEOUT, old, timeout);
    }

    public int getTimeout(){return timeout;}

    public void setMaxAvailSessions(int val){
        int old = timeout;
        //no property change is fired for this one
        this.maxAvailSessions = val;
    }

    public int getMaxAvailSessions(){return maxAvailSessions;}

    /**
     * table, stored procedure, function or command
     */
    public void setSourceType(int val){
        int old = srcType;
        this.srcType = val;
        firePropertyChange(SRC_TYPE, old, srcType);
    }

    public int getSourceType(){return srcType;}

    public void setSchema(String val){
        String old = schema;
        this.schema = val;
        firePropertyChange(SCHEMA, old, schema);
    }

    public String getSchema(){return schema;}

    public void setCatalog(String val){
        String old = catalog;
        this.catalog = val;
        firePropertyChange( CATALOG, old, catalog);
    }

    public String getCatalog(){return catalog;}

    public void setTableType(String val){
        String old = tableType;
        this.tableType = val;
        firePropertyChange( TABLETYPE, old, tableType);
    }

    public String getTableType(){return tableType;}

    ////////////////////////////////////////////////////////////////////////////

    protected PropertyChangeSupport change = new PropertyChangeSupport(this);
  
    /**
     * Listeners added here receive events for every property key; the two-argument form filters to
     * one key.
     */
    public void addPropertyChangeListener(PropertyChangeListener x)
    { change.addPropertyChangeListener(x);}
    
    public void addPropertyChangeListener(String prop, PropertyChangeListener x)
    { change.addPropertyChangeListener(prop, x);}
    
    public void removePropertyChangeListener(PropertyChangeListener x)
    { change.removePropertyChangeListener(x);}
    
    public void removePropertyChangeListener(String prop, 
        PropertyChangeListener x)
    { change.removePropertyChangeListener(prop, x);}

    /**
     * All setters funnel through this overload or the boxing ones below, so the listener set is
     * shared by every property.
     */
    protected void firePropertyChange(String key, Object old, Object value)
    { change.firePropertyChange(key, old, value); }
  
    protected void firePropertyChange(String key, boolean old, boolean value)
    { change.firePropertyChange(key, new Boolean(old), new Boolean(value)); }
  
    /**
     * Boxes both ints so PropertyChangeSupport can compare them with equals, for example old 0 and
     * new 0 give no event.
     */
    protected void firePropertyChange(String key, int old, int value)
    { change.firePropertyChange(key, new Integer(old), new Integer(value)); }
  
    /**
     * Copies object
     */
    public Object clone(){
        // The new object has no listeners yet, so the setter events fired while copying reach
        // nobody.
        EjbDescr ed = new EjbDescr();
        ed.setName(getName());
        ed.setPackageName(getPackageName());
        ed.setTable(getTable());
        ed.setQuote(getQuote());
        ed.setCaseDep(getCaseDep());

        // A new array is built so that later changes to the copy's array leave the original's
        // untouched; the String elements themselves are shared.
        String[] str = getPrimaryKey();
        if(str!=null){
            String[] str2 = new String[str.length];
            for(int i=0; i<str.length; i++)str2[i] = str[i];
            ed.setPrimaryKey(str2);
        }

        str = getProtocol();
        if(str!=null){
            String[] str2 = new String[str.length];
            for(int i=0; i<str.length; i++)str2[i] = str[i];
            ed.setProtocol(str2);
        }

        ed.setDataSource(getDataSource());

        FindMethod[] fm = getFindMethod();
        if(fm!=null){
            FindMethod[] fm2 = new FindMethod[fm.length];
            // Each element is cloned separately; if a clone call throws, the exception is caught
            // and that slot stays null.
            for(int i=0; i<fm.length; i++)
                try{fm2[i] = (FindMethod)fm[i].clone();}catch(Exception ex){}
            ed.setFindMethod(fm2);
        }

        ColumnType[] ct = getColumnType();
        if(ct!=null){
            // Same element-wise copy as for find methods, with the same null slot when a clone
            // throws.
            ColumnType[] ct2 = new ColumnType[ct.length];
            for(int i=0; i<ct.length; i++)
                try{ct2[i] = (ColumnType)ct[i].clone();}catch(Exception ex){}
            ed.setColumnType(ct2);
        }

        ed.setGenerate(getGenerate());

        // When no JDBC resource is set, the call on null throws, the exception is caught, and the
        // copy keeps a null resource.
        try{ed.setJdbcResource((JdbcResource)getJdbcResource().clone());}
        catch(Exception ex){}

        ed.setFetchSize(getFetchSize());
        ed.setMaxRows(getMaxRows());
        ed.setTimeout(getTimeout());

        ed.setSourceType(getSourceType());
        ed.setSchema(getSchema());
        ed.setCatalog(getCatalog());
        ed.setTableType(getTableType());
        // Copied through the plain setter, so no event is involved.
        ed.setTableHasPrimaryKey(getTableHasPrimaryKey());

        return ed;
    }

    /**
     * Plain setter with no property change event, unlike the descriptor's other setters.
     */
    public void setTableHasPrimaryKey(boolean b)
    {tableHasPrimaryKey = b;}

    public boolean getTableHasPrimaryKey()
    {return tableHasPrimaryKey;}


    /**
     * bean name: the given name, else the lower-case table name
     */
    public String getGeneratedBeanName(){
        // An empty name counts as unset, so it falls through to the table-based name.
        if(getName()!=null && getName().length()>0){
            return getName();
        }
        String nm=null;
        // Command sources never fall back on the table, so they yield null when no name is given.
        if(getSourceType()!=SRC_COMMAND) nm=getTable();
        if(nm!=null){
            // For example, table "ORDERS" with a table source gives "orders", while an empty table
            // name gives null.
            if(nm.length()==0) nm=null; else nm=nm.toLowerCase();
        }
        return nm;
    }

}
