/*
 * Read-only Collection over the rows of a prepared query, each turned into an object by
 * SmartQuery.getFindObject. iterator returns the first batch of fetchSize objects and hands the
 * open result to a LazyIterator. toArray, size, contains and containsAll instead read every row
 * into content, which then answers all later calls. Once the live cursor is used up or given away,
 * consumed is set, and the next read runs the query again with the stored parameters on a
 * statement from SmartQuery.
 */
package zenvizo.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Collection over a query result, read lazily.
 * The main way to access it is to consume the content, which is only possible 
 * sequentially.
 * The easiest is yet to consume it and cast to an array
 */
public class LazyCollection implements Collection
{
    String query;
    PreparedStatement statement;
    ResultSetContainer result;
    SmartQuery smartQuery;

    Object[] parameters;

    ArrayList content;
    /**
     * consumed means the open cursor can no longer serve a fresh read, so the query must run
     * again; empty comes from the first-row check in the constructor.
     */
    boolean consumed;
    boolean empty;

    boolean emptySet;
    /**
     * Cached count; zero means not yet counted, so an empty result is answered through empty
     * instead.
     */
    int size=0;

    int fetchSize;

    LazyCollection(String qn, Object[] pars, PreparedStatement ps, 
    ResultSetContainer rs, SmartQuery sq)
    throws SQLException
    {
        this.query = new String(qn);
        this.statement = ps;
        this.parameters = pars;
        this.result = rs;
        this.smartQuery = sq;
        // Steps onto the first row without reading it; while consumed is false, the cursor rests
        // on a row that is ready to be read.
        this.empty = !result.getResultSet().next();

        fetchSize=statement.getFetchSize();
        // The statement's JDBC fetch size sets the batch size, with 10 used when the driver
        // reports zero or less.
        if(fetchSize<=0) fetchSize=10;

        if(empty) result.close();
    }

    String getQuery(){ return query;}
    PreparedStatement getStatement(){return statement;}
    ResultSetContainer getResultSet(){return result;}
    SmartQuery getSmartQuery(){return smartQuery;}

    protected void finalize()
    {
        // Gives the statement back to SmartQuery if it is still held when the collection is
        // collected; a full read sets statement to null, so nothing is given back then.
        if(statement!=null) smartQuery.statementAvailable(query,statement);
    }

    ////////////////////////////////////////////////////////////////////////////


    public int size(){
            // Counting goes through toArray, which reads every remaining row, so the first size()
            // call on a large result costs a full fetch.
            if(size!=0) return size;
            if(empty) return 0;
            if(content==null) toArray();
            size = content.size();
            return size;
    }

    public boolean isEmpty(){ return empty;}

    public boolean contains(Object o){
            if(content==null) toArray();
            return content.contains(o);
    }

    public boolean containsAll(Collection c){
            if(content==null) toArray();
            return content.containsAll(c);
    }

    public Iterator iterator(){
            if(content!=null) return content.iterator();
            if(empty){
                    content = new ArrayList();
                    return content.iterator();
            }
            ArrayList first = new ArrayList();
            try{
                    if(consumed){
                            // An earlier read used the cursor, so the query runs again with the
                            // saved parameters bound 1-based in order, and the cursor steps onto
                            // the first row.
                            statement = smartQuery.getStatement(query, false);
                            if(parameters!=null) for(int i=0; i<parameters.length;
                                i++) statement.setObject(i+1, parameters[i]);
                            result = new ResultSetContainer(statement.executeQuery(),query,smartQuery);
                            result.getResultSet().next();
                            consumed = false;
                    }
                    // With fetchSize 10 this loop reads at most 9 rows, and the statement after it
                    // reads the 10th, leaving the cursor on that row; LazyIterator calls next
                    // before reading, so no row is read twice.
                    boolean hasNext=false; int i =1;
                    do{
                            first.add(smartQuery.getFindObject(query,
                                result.getResultSet()));
                            hasNext = result.getResultSet().next();
                            i++;
                    }while(hasNext && i<fetchSize);
                    // All rows fit in one batch, e.g. 4 rows with fetchSize 10, so they are cached
                    // in content and the cursor is released.
                    if(!hasNext){
                            content = new ArrayList();
                            content.addAll(first);
                            statement = null;
                            consumed=true;
                            result.close();
                            return content.iterator();
                    }
                    first.add(smartQuery.getFindObject(query, result.getResultSet()));
            }catch(SQLException x){
                    x.printStackTrace();
                    consumed=true;
                    result.close();
                    if(first.size()==0){
                            RuntimeException ix = new IllegalStateException(x.toString());
                            ix.initCause(x);
                            throw ix;
                    }
                    return first.iterator();
            }
            // The cursor now belongs to the LazyIterator, so a later iterator or toArray call
            // starts the query over.
            consumed=true;
            return new LazyIterator(first, this);
    }

    public Object[] toArray(){
            // Reads every row in one pass, running the query again first if an iterator used the
            // cursor; content then serves every later call.
            if(content==null){
                    content = new ArrayList();
                    if(!empty)
                    try{
                            if(consumed){
                                    statement = smartQuery.getStatement(query, false);
                                    if(parameters!=null) for(int i=0; i<parameters.length;
                                        i++) statement.setObject(i+1, parameters[i]);
                                    result = new ResultSetContainer(statement.executeQuery(),query,smartQuery);
                                    result.getResultSet().next();
                            }
                            do{
                                    content.add(smartQuery.getFindObject(query,
                                        result.getResultSet()));
                            }while(result.getResultSet().next());
                            result.close();
                    }catch(SQLException x){}
                    //on error the content keeps what was read so far
                    statement=null;
            }
            return content.toArray();
    }

    public Object[] toArray(Object[] a){
            if(content==null) toArray();
            return content.toArray(a);
    }

    /**
     * All mutators throw, because the collection mirrors a query result.
     */
    public boolean add(Object o){
            throw new UnsupportedOperationException();
    }

    public boolean remove(Object o){
            throw new UnsupportedOperationException();
    }

    public boolean addAll(Collection c){
            throw new UnsupportedOperationException();
    }

    public boolean removeAll(Collection c){
            throw new UnsupportedOperationException();
    }

    public boolean retainAll(Collection c){
            throw new UnsupportedOperationException();
    }

    public void clear(){
            throw new UnsupportedOperationException();
    }

    public boolean equals(Object o){
            return o!=null && o.hashCode()==query.hashCode();
    }

    /**
     * The hash depends only on the query text, so collections over the same query with different
     * parameters hash alike.
     */
    public int hashCode(){
            return query.hashCode();
    }


    public int getFetchSize()
    {return fetchSize;}
}
