package zenvizo.sql;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class SmartQuery {

    public final static int IN=1;
    public final static int OUT=2;
    public final static int IN_OUT=IN+OUT;
    
    Connection connection;
    HashMap queries;
    int maxFetchSize=10;
    int maxAvailSessions=4;
    long time2live=20000;
    long supPeriod=5000;
    boolean caseDependent=false;
    Timer timer;
    volatile boolean supervise;
    int maxRows=0;
    int queryTimeout=0;

    static String[] javaTypes={"java.lang.Byte","java.lang.Short","java.lang.Integer",
        "java.lang.Long","java.lang.Float","java.lang.Double","java.lang.Character",
        "java.lang.String","byte[]","short[]","int[]","long[]","double[]","char[]",
        "java.util.Date"};

    static HashMap javaMapping=new HashMap();
    static{
        for(int i=0;i<javaTypes.length;i++)
            javaMapping.put(javaTypes[i],new Integer(i));
    }

    HashMap colClass=new HashMap();
    HashMap propertyNames=new HashMap();
    Class findResultClass;
    String findResultColumn;

    public SmartQuery(Connection con)
    {
        this.connection=con;
        this.queries=new HashMap();
    }

    /**
     * Return the connection
     */
    public Connection getConnection()
    {
        return connection;
    }

    /**
     * Start the monitor timer
     */
    public void startSupervision(int period)
    {
        if(supervise)
            return;
        supervise=true;
        if(period>0)
            this.supPeriod=period;
    }

    /**
     * Set the fetch size used for the prepared statements
     * <code> stmt.setFetchSize(maxFetchSize) </code>
     */
    public void setMaxFetchSize(int size)
    {
        maxFetchSize=size;
    }

    /**
     * @see setMaxFetchSize
     */
    public int getMaxFetchSize()
    {
        return maxFetchSize;
    }

    /**
     * Set Statement.setMaxRows
     */
    public void setMaxRows(int rows)
    {
        maxRows=rows;
    }

    /**
     * @see setMaxRows
     */
    public int getMaxRows()
    {
        return maxRows;
    }

    /**
     * Set Statement.setQueryTimeout
     */
    public void setQueryTimeout(int timeout)
    {
        queryTimeout=timeout;
    }

    /**
     * @see setQueryTimeout
     */
    public int getQueryTimeout()
    {
        return queryTimeout;
    }
 
    /**
     * The max number of opened JDBC prepared statements for each query string
     */
    public void setMaxAvailSessions(int sessions)
    {
        maxAvailSessions=sessions;
    }

    /**
     * @see setMaxAvailSessions
     */
    public int getMaxAvailSessions()
    {
        return maxAvailSessions;
    }

    /**
     * Set a default class by its fully qualified name
     * for the findOne and findMany queries. This class contains the java Beans
     * property corresponding to the columns return from the SQL SELECT
     *
     * The same as setFindResultClass(Class)
     */
    public void setFindResultClass(String cn) {
        if(cn==null)
            findResultClass=null;
        else {
            try{
                findResultClass=Class.forName(cn);
            } catch (Exception x) {
                findResultClass=null;
                throw new IllegalArgumentException(x.toString());
            }
        }
    }
    /**
     * Set a default class for the findOne and findMany queries. This class
     * contains the java Beans property corresponding to the columns return
     * from the SQL SELECT
     */
    public void setFindResultClass(Class cl) {
        findResultClass=cl;
    }

    /**
     * Set the class corresponding to a query.
     * The specified class is used for return the record values through
     * its setProperty methods and not as key of a map.
     * To clean the previous settings set the class to null.
     */
    public void setFindResultClass(String key,Class cl) {
        String nq=normalizeQuery(key,false);
        synchronized(queries){
            QueryContainer qc=(QueryContainer)queries.get(nq);
            if(qc==null){
                qc=new QueryContainer(nq);
                queries.put(nq,qc);
            }
            qc.setNoMeta();
            qc.setResultClass(cl);
        }
    }

    public void setFindResultColumn(String rc){
        findResultColumn=rc;
    }

    public void setFindResultColumn(String key,String rc){
        String nq=normalizeQuery(key,false);
        synchronized(queries){
            QueryContainer qc=(QueryContainer)queries.get(nq);
            if(qc==null){
                qc=new QueryContainer(nq);
                queries.put(nq,qc);
            }
            qc.setFindResultColumn(rc);
        }
    }
    
    /**
     * Set the default result class of a column; a null name or class
     * cleans all the default settings
     *
     * The default setting is used for the
     * query for which a specific settings has not been specified
     */
    public void setColumnResultClass(String name,String cn){
        if(name==null || cn==null)
            colClass.clear();
        else
            colClass.put(name,cn);
    }
    /**
     * The same as setColumnResultClass(String name,String cn)
     * but is set on a query basis
     */
    public void setColumnResultClass(String key,String name,String cn){
        String nq=normalizeQuery(key,false);
        synchronized(queries){
            QueryContainer qc=(QueryContainer)queries.get(nq);
            if(qc==null){
                qc=new QueryContainer(nq);
                queries.put(nq,qc);
            }
            qc.setColClass(name,cn);
        }
    }


    /**
     * Get the column class as Integer constant, -1 if not defined
     */
    public int getColClass(String nq,String name){
        Map cc=null;
        synchronized(queries){
            QueryContainer qc=(QueryContainer)queries.get(nq);
            if(qc!=null){
                cc=qc.getColClass();
                if(cc.isEmpty())
                    cc=null;
            }
        }
        if(cc==null)
            cc=colClass;
        Object cn=cc.get(name);
        if(cn!=null){
            Integer ct=null;
            if(cn instanceof String)
                ct=(Integer)javaMapping.get(cn);
            else
                ct=(Integer)cn;
            if(ct!=null)
                return ct.intValue();
        }
        return -1;
    }

    /**
     * Map a property name to a column name for the given query
     */
    public void setPropertyName(String key,String name,String column){
        String nq=normalizeQuery(key,true);
        synchronized(queries){
            QueryContainer qc=(QueryContainer)queries.get(nq);
            if(qc==null){
                qc=new QueryContainer(nq);
                queries.put(nq,qc);
            }
            qc.put(name,column);
        }
    }

    /**
     * Map a property name to a column name for all the queries
     */
    public void setPropertyName(String name,String column){
        propertyNames.put(name,column);
    }

    /**
     * Set the default behaviour for queries, that is if the query case must be compared as is
     */
    public void setCaseDependent(boolean how){
        caseDependent=how;
    }
    /**
     * @see setCaseDependent
     */
    public boolean getCaseDependent(){
        return caseDependent;
    }

    /**
     * Execute a query and return its result
     *
     * @param type The type names used to set the null parameters
     */
    public ResultSetContainer execQuery(String query,Object[] pars,String[] type) throws SQLException{
        if(queries==null)
            queries=new HashMap();
        String nq=normalizeQuery(query,false);
        PreparedStatement ps=getStatement(nq,false);
        if(pars!=null){
            for(int i=0;i<pars.length;i++)
                setObject(ps,i+1,pars[i],type[i]);
        }
        ResultSetContainer lastResult=null;
        try{
            ResultSet tmpRes=ps.executeQuery();
            lastResult=new ResultSetContainer(tmpRes,nq,this);
            return lastResult;
        }catch(SQLException x){
            System.err.println("ExecuteQuery error :"+nq+" "+x);
            if(pars!=null){
                System.err.println("\tpars : ");
                for(int i=0;i<pars.length;i++)
                    System.err.println("\t\t"+(i+1)+" "+pars[i]);
            }
            try{
                ps.getResultSet().close();
            }catch(Throwable th){}
            statementAvailable(nq,ps);
            throw x;
        }
    }

    /**
     * Define a lazy instantiated Collection.
     * @param query String containing the SQL defining the records information
     * @param pars An array containing the parameters of the prepared statement
     * corresponding to the parameter markers '?' in the query
     * @param type Strings containing the name of the java class type as it is specified
     * in the TypeMap class or a jdbc type.
     */
    public Collection execFindMany(String query,Object[] pars,String[] type) throws SQLException{
        return execFindMany(query,pars,type,null);
    }

    public Collection execFindMany(String query,Object[] pars,String[] type,PreparedStatement ps) throws SQLException{
        if(queries==null)
            queries=new HashMap();
        String nq=normalizeQuery(query,false);
        if(ps==null)
            ps=getStatement(nq,false);
        if(pars!=null){
            for(int i=0;i<pars.length;i++)
                setObject(ps,i+1,pars[i],type[i]);
        }
        ResultSetContainer lastResult=null;
        try{
            ResultSet tmpRes=ps.executeQuery();
            lastResult=new ResultSetContainer(tmpRes,nq,this);
        }catch(SQLException x){
            System.err.println("ExecuteQuery error :"+nq+" "+x);
            if(pars!=null){
                System.err.println("\tpars : ");
                for(int i=0;i<pars.length;i++)
                    System.err.println("\t\t"+(i+1)+" "+pars[i]);
            }
            try{
                ps.getResultSet().close();
            }catch(Throwable th){}
            statementAvailable(nq,ps);
            throw x;
        }
        LazyCollection lc=new LazyCollection(nq,pars,ps,lastResult,this);
        return lc;
    }

    /**
     * Execute a query returning at most one record
     * @param query The SQL with '?' as parameter markers
     * @param pars The parameters
     * @param type The java types of the parameters
     * @return The record or null if none is found
     */
    public Object execFindOne(String query,Object[] pars,String[] type) throws SQLException{
        String nq=normalizeQuery(query,false);
        PreparedStatement ps=getStatement(nq,false);
        Collection col=execFindMany(query,pars,type,ps);
        Iterator it=col.iterator();
        if(!it.hasNext()){
            statementAvailable(nq,ps);
            return null;
        }
        Object ret=it.next();
        if(it.hasNext()){
            if(it instanceof LazyIterator)
                ((LazyIterator)it).close();
            throw new SQLWarning("The select must return just one primary key");
        }
        statementAvailable(nq,ps);
        return ret;
    }

    /**
     * Execute the specified SQL update, insert, or another general statement
     * with all the parameter types set to java.lang.String
     * @param sql The sql String as insert into table values(?...)
     * @param pars An array of java.lang objects corresponding to the preceding '?'
     * @return A ResultSetContainer if the statement returns a result set,
     * otherwise the update count as an Integer object
     */
    public Object execSqlStatement(String sql,Object[] pars) throws SQLException{
        if(pars!=null){
            String[] types=new String[pars.length];
            for(int i=0;i<types.length;i++)
                types[i]="java.lang.String";
            return execSqlStatement(sql,pars,types);
        }else
            return execSqlStatement(sql,null,null);
    }

    /**
     * @param types should be a java class name or any fully qualified JBDC class
     * Note that a null type does not corrispond to java.lang.String
     */
    public Object execSqlStatement(String sql,Object[] pars,String[] types) throws SQLException{
        if(queries==null)
            queries=new HashMap();
        String nq=normalizeQuery(sql,false);
        PreparedStatement ps=getStatement(nq,false);
        if(pars!=null){
            for(int i=0;i<pars.length;i++)
                setObject(ps,i+1,pars[i],types[i]);
        }
        boolean res=false;
        try{
            res=ps.execute();
        }catch(SQLException x){
            System.err.println("Execute error :"+nq+" "+x);
            if(pars!=null){
                System.err.println("\tpars : ");
                for(int i=0;i<pars.length;i++)
                    System.err.println("\t\t"+(i+1)+" "+pars[i]);
            }
            try{
                ps.getResultSet().close();
            }catch(Throwable th){}
            statementAvailable(nq,ps);
            throw x;
        }
        if(res)
            return new ResultSetContainer(ps.getResultSet(),nq,this);
        else{
            Integer ret=new Integer(ps.getUpdateCount());
            if(ps.getUpdateCount()==0){
                System.err.println("Statement ["+nq+"] updated 0 records for pars");
                for(int i=0;pars!=null && i<pars.length;i++){
                    System.err.println("\t"+i+" "+pars[i]+"\t"+types[i]);
                }
            }
            statementAvailable(nq,ps);
            return ret;
        }
    }

    /**
     * Execute the specified stored procedure call
     * @param sql may contain '?' corresponding to the in, out and in_out parameters
     * @param pars - An array of java.lang objects corresponding to the preceding '?'
     * @param dir - the direction of the parameter es SmartQuery.IN, SmartQuery.OUT, SmartQuery.IN_OUT
     * @param type the parametar types of the parameter java.lang object types
     * @return a bean of the result class, or a map with keys the positions of
     * the output parameters
     */
    public Object execCall(String sql,Object[] pars,int[] dir,String[] type) throws SQLException{
        if(queries==null)
            queries=new HashMap();
        String nq=normalizeQuery(sql,true);
        CallableStatement ps=(CallableStatement)getStatement(nq,true);
        if(pars!=null){
            for(int i=0;i<pars.length;i++){
                if((dir[i]&IN)==IN)
                    setObject(ps,i+1,pars[i]);
                if((dir[i]&OUT)==OUT)
                    ps.registerOutParameter(i+1,TypeMap.getSqlType(type[i]));
            }
        }
        boolean res=false;
        try{
            res=ps.execute();
        }catch(SQLException x){
            System.err.println("Execute error :"+nq+" "+x);
            if(pars!=null){
                System.err.println("\tpars : ");
                for(int i=0;i<pars.length;i++)
                    System.err.println("\t\t"+(i+1)+" "+pars[i]);
            }
            try{
                ps.getResultSet().close();
            }catch(Throwable th){}
            statementAvailable(nq,ps);
            throw x;
        }
        Class rc=getResultClass(nq);
        Map cols=(Map)getMeta(nq,null);
        if(rc==null || cols==null){
            HashMap map=new HashMap();
            for(int i=0;pars!=null && i<pars.length;i++){
                if((dir[i]&OUT)==OUT)
                    map.put(Integer.toString(i+1),getObject(nq,ps,i+1,null));
            }
            try{
                ps.getResultSet().close();
            }catch(Throwable th){}
            statementAvailable(nq,ps);
            return map;
        }else if(rc!=null){
            Object bean=null;
            if(javaMapping.get(rc.getName())!=null){
                String colname=(String)cols.get("result");
                bean=getObject(nq,ps,Integer.parseInt(colname),getResultClass(nq).getName());
            }else{
                PropertyDescriptor[] pd=null;
                try {
                    BeanInfo bi = Introspector.getBeanInfo(rc);
                    pd= bi.getPropertyDescriptors();
                    bean = rc.newInstance();
                }catch(Exception x){
                    x.printStackTrace();
                    throw new SQLException(x.toString());
                }
                for(int i=0;i<pd.length;i++){
                    Method wr = pd[i].getWriteMethod();
                    if(wr!=null){
                        String pname=pd[i].getName();
                        String colname=(String)cols.get(pname);
                        Object[] pa=new Object[1];
                        if(colname==null){
                            pa[0]=null;
                        }else{
                            pa[0]=getObject(nq,ps,Integer.parseInt(colname),pd[i].getPropertyType().getName());
                        }
                        try {
                            wr.invoke(bean,pa);
                        }catch(Exception x){
                            x.printStackTrace();
                            try{
                                ps.getResultSet().close();
                            }catch(Throwable th){}
                            throw new SQLException(x.toString());
                        }
                    }
                }
            }
            try{
                ps.getResultSet().close();
            }catch(Throwable th){}
            statementAvailable(nq,ps);
            return bean;
        }else
            return null;
    }

    /**
     * Set a statement parameter; a null value is set as SQL NULL of the given type
     * @param type a JDBC classname or a java class name
     */
    public void setObject(PreparedStatement ps,int col,Object val,String type) throws SQLException{
        if(val!=null)
            setObject(ps,col,val);
        else
            ps.setNull(col,TypeMap.getSqlType(type));
    }

    /**
     * Set a statement parameter with the setter matching the value class
     * for the java primitive wrappers, String and java.util.Date; a null value is skipped
     */
    public void setObject(PreparedStatement ps,int col,Object val) throws SQLException{
        if(val==null)
            return;
        if(val instanceof String)
            ps.setString(col,(String)val);
        else if(val instanceof Integer)
            ps.setInt(col,((Integer)val).intValue());
        else if(val instanceof Short)
            ps.setShort(col,((Short)val).shortValue());
        else if(val instanceof Long)
            ps.setLong(col,((Long)val).longValue());
        else if(val instanceof Byte)
            ps.setByte(col,((Byte)val).byteValue());
        else if(val instanceof Float)
            ps.setFloat(col,((Float)val).floatValue());
        else if(val instanceof Double)
            ps.setDouble(col,((Double)val).doubleValue());
        else if(val instanceof Boolean)
            ps.setBoolean(col,((Boolean)val).booleanValue());
        else if(val instanceof Timestamp)
            ps.setTimestamp(col,(Timestamp)val);
        else if(val instanceof Date)
            ps.setDate(col,(Date)val);
        else if(val instanceof java.util.Date)
            ps.setTimestamp(col,new Timestamp(((java.util.Date)val).getTime()));
        else if(val instanceof Character)
            ps.setString(col,val.toString());
        else if(val instanceof byte[])
            ps.setBytes(col,(byte[])val);
        else ps.setObject(col,val);
    }

    /**
     * Notify smartQuery that a callableStatement is available for reuse
     */
    public void callableStatementAvailable(String sql,Statement ps){
        if(queries==null)
            queries=new HashMap();
        String qn=normalizeQuery(sql,true);
        statementAvailable(qn,ps);
    }

    void statementAvailable(String qn,Statement ps){
        synchronized(queries){
            cleanup();
            QueryContainer statements=(QueryContainer)queries.get(qn);
            if(statements==null){
                if(maxAvailSessions==0){
                    try{
                        ps.close();
                    }catch(SQLException x){
                        x.printStackTrace();
                    }
                    return;
                }
                statements=new QueryContainer(qn,null);
                queries.put(qn,statements);
            }else if(statements.size()>=maxAvailSessions){
                try{
                    ps.close();
                }catch(SQLException x){
                    x.printStackTrace();
                }
                return;
            }
            if(supervise && timer==null){
                timer=new Timer(true);
                timer.schedule(new Cleanup(this),time2live,supPeriod);
            }
            statements.add(new StatementContainer(qn,ps));
        }
    }

    /**
     * The same as CallableStatement.registerOutParameter but java beased
     * @param type the name of one of the fully qualified class names
     * of the java.sql.Types statics such as java.sql.Types.VARCHAR
     * or java.lang primiteve object wrapper classes like java.lang.String
     */
    public void registerOutParameter(CallableStatement ps,int col,String type) throws SQLException{
        ps.registerOutParameter(col,TypeMap.getSqlType(type));
    }

    /**
     * Get a callable statement for the normalized call, reusing an available one
     */
    public CallableStatement getCallableStatement(String sql) throws SQLException{
        if(queries==null)
            queries=new HashMap();
        String nq=normalizeQuery(sql,true);
        return(CallableStatement)getStatement(nq,true);
    }

    PreparedStatement getStatement(String nq,boolean call) throws SQLException{
        synchronized(queries){
            PreparedStatement ps=null;
            QueryContainer statements=(QueryContainer)queries.get(nq);
            if(statements!=null && !statements.isEmpty()){
                StatementContainer sc=(StatementContainer)statements.remove(0);
                ps=sc.getStatement();
            }else if(!call && statements==null){
                queries.put(nq,new QueryContainer(nq,findResultColumn));
            } else if(statements==null) {
                statements=new QueryContainer(nq);
                queries.put(nq,statements);
            }
            if(ps==null){
                if(call){
                    ps = connection.prepareCall(nq);
                    statements.setCall(true);
                }else
                    ps=connection.prepareStatement(nq,ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);
                try{
                    ps.setFetchSize(maxFetchSize);
                }catch(SQLException xfs){
                    System.err.println(xfs.toString()+"="+maxFetchSize);
                }
            }else
                ps.clearParameters();
            if(maxRows>0)
                ps.setMaxRows(maxRows);
            if(queryTimeout>0)
                ps.setQueryTimeout(queryTimeout);
            return ps;
        }
    }

    Object getFindObject(String qn,ResultSet result) throws SQLException{
        Object ret=null;
        Object meta=null;
        QueryContainer qc=(QueryContainer)queries.get(qn);
        if(qc==null || qc.getResultClass()==null){
            meta=getMeta(qn,result);
        }
        if(meta==null){
            if(qc!=null && qc.getResultClass()!=null && result.getMetaData().getColumnCount()==1){
                Integer ct=(Integer)javaMapping.get(qc.getResultClass().getName());
                int type=-1;
                if(ct!=null)
                    type=ct.intValue();
                return getObject(result,type,1);
            }
            meta="";
        }
        if(meta instanceof String)
            ret=getObject(qn,result,(String)meta);
        else{
            Map cols=(Map)meta;
            Class frc=getResultClass(qn);
            if(frc==null){
                HashMap map=new HashMap();
                Iterator it=cols.keySet().iterator();
                while(it.hasNext()){
                    String name=(String)it.next();
                    String cn=(String)cols.get(name);
                    map.put(name,getObject(qn,result,cn));
                }
                ret=map;
            }else {
                PropertyDescriptor[] pd=null;
                Object bean=null;
                try {
                    BeanInfo bi = Introspector.getBeanInfo(frc);
                    pd= bi.getPropertyDescriptors();
                    bean = frc.newInstance();
                }catch(Exception x){
                    x.printStackTrace();
                    throw new SQLException(x.toString());
                }
                for(int i=0;i<pd.length;i++){
                    Method wr = pd[i].getWriteMethod();
                    if(wr!=null){
                        String pname=pd[i].getName();
                        if(pname.equals("primaryKey"))
                            continue;
                        String colname=(String)cols.get(pname);
                        Object[] pa=new Object[1];
                        if(colname==null){
                            // no column mapped to this property
                            System.err.println("write null:"+pname+" COLS:"+cols);
                            pa[0]=null;
                        }else{
                            pa[0]=getObject(qn,result,colname);
                        }
                        try {
                            wr.invoke(bean,pa);
                        }catch(Exception x){
                            x.printStackTrace();
                            throw new SQLException(x.toString());
                        }
                    }
                }
                try{
                    Method rst=frc.getMethod("reset",(Class[])null);
                    rst.invoke(bean,(Object[])null);
                }catch(Throwable th){}
                ret=bean;
            }
        }
        return ret;
    }

    Class getResultClass(String nq){
        Class frc=null;
        synchronized(queries){
            QueryContainer qc=(QueryContainer)queries.get(nq);
            if(qc!=null)
                frc=qc.getResultClass();
        }
        if(frc==null)
            frc=findResultClass;
        return frc;
    }

    Object getObject(String qn,ResultSet result,String name) throws SQLException{
        int type=getColClass(qn,name);
        int idx=result.findColumn(name);
        Object obj=getObject(result,type,idx);
        return obj;
    }

    Object getObject(String qn,CallableStatement result,int idx,String clname) throws SQLException{
        Integer ct=null;
        int type=getColClass(qn,Integer.toString(idx));
        if(type==-1 && clname!=null)
            ct=(Integer)javaMapping.get(clname);
        if(ct!=null)
            type=ct.intValue();
        return getObject(result,type,idx);
    }

    int getJavaClassType(String cn){
        Integer ct=(Integer)javaMapping.get(cn);
        if(ct!=null)
            return ct.intValue();
        return -1;
    }

    /**
     * Get the object of res[i]
     * @return The value of res[i]
     */
    public Object getObject(CallableStatement res,String type,int idx) throws SQLException{
        Integer ct=(Integer)javaMapping.get(type);
        return getObject(res,ct.intValue(),idx);
    }

    Object getObject(Object res,int type,int idx) throws SQLException{
        ResultSet result=null;
        CallableStatement cs=null;
        if(res instanceof ResultSet)
            result=(ResultSet)res;
        else
            cs=(CallableStatement)res;
        switch(type){
            case -1:
            {
                if(result!=null)
                    return result.getObject(idx);
                return cs.getObject(idx);
            }
            case 0:
            {
                byte bval;
                if(result!=null){
                    bval=result.getByte(idx);
                    if(result.wasNull())
                        return null;
                }else{
                    bval=cs.getByte(idx);
                    if(cs.wasNull())
                        return null;
                }
                return new Byte(bval);
            }
            case 1:
            {
                short shval;
                if(result!=null){
                    shval=result.getShort(idx);
                    if(result.wasNull())
                        return null;
                }else{
                    shval=cs.getShort(idx);
                    if(cs.wasNull())
                        return null;
                }
                return new Short(shval);
            }
            case 2:
            {
                int ival;
                if(result!=null){
                    ival=result.getInt(idx);
                    if(result.wasNull())
                        return null;
                }else{
                    ival=cs.getInt(idx);
                    if(cs.wasNull())
                        return null;
                }
                return new Integer(ival);
            }
            case 3:
            {
                long lval;
                if(result!=null){
                    lval=result.getLong(idx);
                    if(result.wasNull())
                        return null;
                }else{
                    lval=cs.getLong(idx);
                    if(cs.wasNull())
                        return null;
                }
                return new Long(lval);
            }
            case 4:
            {
                float fval;
                if(result!=null){
                    fval=result.getFloat(idx);
                    if(result.wasNull())
                        return null;
                }else{
                    fval=cs.getFloat(idx);
                    if(cs.wasNull())
                        return null;
                }
                return new Float(fval);
            }
            case 5:
            {
                double dval;
                if(result!=null){
                    dval=result.getDouble(idx);
                    if(result.wasNull())
                        return null;
                }else{
                    dval=cs.getDouble(idx);
                    if(cs.wasNull())
                        return null;
                }
                return new Double(dval);
            }
            case 6:
            {
                String sval;
                if(result!=null){
                    sval=result.getString(idx);
                    if(result.wasNull() || sval.length()==0)
                        return null;
                }else{
                    sval=cs.getString(idx);
                    if(cs.wasNull() || sval.length()==0)
                        return null;
                }
                return new Character(sval.charAt(0));
            }
            case 7:
            {
                String sval;
                if(result!=null){
                    sval=result.getString(idx);
                }else{
                    sval=cs.getString(idx);
                }
                return sval;
            }
            case 8:
            {
                byte[] barray;
                if(result!=null){
                    barray=result.getBytes(idx);
                }else{
                    barray=cs.getBytes(idx);
                }
                return barray;
            }
            case 9:
            case 10:
            case 11:
            case 12:
            {
                Object oval;
                if(result!=null){
                    oval=result.getArray(idx).getArray();
                }else{
                    oval=cs.getArray(idx).getArray();
                }
                return oval;
            }
            case 13:
            {
                char[] cv;
                String scval;
                if(result!=null){
                    scval=result.getString(idx);
                    if(result.wasNull() || scval.length()==0)
                        return null;
                }else{
                    scval=cs.getString(idx);
                    if(cs.wasNull() || scval.length()==0)
                        return null;
                }
                cv=new char[scval.length()] ;
                scval.getChars(0,cv.length,cv,0);
                return cv;
            }
            case 14:
            {
                Timestamp date;
                if(result!=null)
                    date=result.getTimestamp(idx);
                else
                    date=cs.getTimestamp(idx);
                return date;
            }
            default:break;
        }
        return null;
    }

    Object getMeta(String qn,ResultSet result) throws SQLException{
        synchronized(queries){
            QueryContainer qc=(QueryContainer)queries.get(qn);
            if(qc==null){
                qc=new QueryContainer(qn,findResultColumn);
                queries.put(qn,qc);
            }
            Object meta=qc.getMeta(result);
            if(meta instanceof Map && ((Map)meta).isEmpty())
                meta=propertyNames;
            return meta;
        }
    }

    /**
     * Normilize the query replacing the carriage returns with ' ' and
     * eliminating the duplicated ' ', that is more than one ' '. This replacement
     * is made out of the simple quotas.
     */
    public String normalizeQuery(String query,boolean call){
        return normalizeQuery(query,call,caseDependent);
    }
    /**
     * Normilize the query replacing the carriage returns with ' ' and
     * eliminating the duplicated ' ', that is more than one ' '. This replacement
     * is made out of the simple quote (').
     */
    public static String normalizeQuery(String query,boolean call,boolean cd){
        boolean instr=false,incall=false,space=false;
        StringBuffer normal=new StringBuffer();
        query=query.replace('\n',' ');
        query=query.replace('\r',' ');
        query=query.trim();
        int len=query.length();
        for(int i=0;i<len;i++){
            char ch=query.charAt(i);
            if(ch=='\''){
                if(instr)
                    instr=false;
                else
                    instr=true;
            }
            if(!instr && ch=='(' && call)
                incall=true;
            if(incall && ch==')')
                incall=false;
            if(!instr){
                if(ch==' ' || ch=='\t'){
                    if((call && incall) || space)
                        continue;
                    space=true;
                    normal.append(' ');
                    continue;
                }else{
                    if(!cd)
                        normal.append(Character.toLowerCase(ch));
                    else
                        normal.append(ch);
                    space=false;
                    continue;
                }
            }
            normal.append(ch);
        }
        return normal.toString();
    }

    void cleanup(){
        synchronized(queries){
            Iterator vit=queries.keySet().iterator();
            while(vit.hasNext()){
                String key=(String)vit.next();
                QueryContainer lst=(QueryContainer)queries.get(key);
                Iterator sit=lst.iterator();
                while(sit.hasNext()){
                    StatementContainer sc=(StatementContainer)sit.next();
                    if(sc.cleanup(time2live))
                        sit.remove();
                }
            }
        }
    }

    /**
     * Close al the statement and release all the associated resources
     */
    public void destroy(){
        synchronized(queries){
            Iterator vit=queries.values().iterator();
            while(vit.hasNext()){
                List lst=(List)vit.next();
                Iterator sit=lst.iterator();
                while(sit.hasNext()){
                    StatementContainer sc=(StatementContainer)sit.next();
                    sc.destroy();
                }
                lst.clear();
            }
            queries.clear();
        }
        if(timer!=null)
            timer.cancel();
    }

    /**
     * Get a serialiazable ResultSetMetaData, or null if it cannot be built.
     * @param detail The detail level of the meta data
     */
    public static ResultSetMetaData getResultSetMetaData(ResultSet result,int detail) throws SQLException{
        try{
            return new SerResultSetMetaData(result,detail);
        }catch(SQLException x){
            return null;
        }
    }

    static final char[] badChars=" !@#$%^&*()+|~-=\\`{}[]:;\"'<>?,./".toCharArray();
    static final char[] isoToAscii="___________________________________c______ca___R_o_23_____1o_____AAAAAAACEEEEIIIIDNOOOOOXOUUUUY_Baaaaaaaceeeeiiiionooooo_ouuuuyby".toCharArray();

    /**
     * Convert the column name into acceptable java identifier
     */
    public static String normalizeColName(String name){
        StringBuffer sb=new StringBuffer(name.toLowerCase());
        int len=sb.length();
        l1:
        for(int i=0;i<len;i++){
            char c=sb.charAt(i);
            if(c<32){
                sb.setCharAt(i,'_');
                continue;
            }
            if(c>126){
                sb.setCharAt(i,c>255?'_':isoToAscii[c-127]);
                continue;
            }
            for(int j=0;j<badChars.length;j++){
                if(badChars[j]==c){
                    sb.setCharAt(i,'_');
                    continue l1;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Remove all the resources
     */
    @Override
    protected void finalize(){
        destroy();
    }
}
