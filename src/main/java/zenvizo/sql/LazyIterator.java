/*
 * Iterator returned by LazyCollection.iterator: it walks the batch that was already read, then
 * reads more batches of up to fetchSize rows from the shared result whenever hasNext runs out.
 * When a batch comes back short or a read fails, it closes the result, drops the statement and
 * marks the collection consumed, so a later read runs the query again.
 */
package zenvizo.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Supports iterations and size calculations
 * It also handle the lazyness mechanism
 *
 *
 * at the moment we just know if there are more or not
 * and offer the possibility to close the query
 *
 */
public class LazyIterator implements Iterator {

	Iterator elements;
	PreparedStatement statement;
	ResultSetContainer result;
	SmartQuery smartQuery;
	LazyCollection lazyCollection;

	boolean hasMore=true;
	ArrayList next;
	int size=0;
	String query;
	int fetchSize;

	LazyIterator(Collection fc, LazyCollection qc){
		fetchSize = qc.fetchSize;
		result = qc.getResultSet();
		elements = fc.iterator();
		size = fc.size();
		statement = qc.getStatement();
		lazyCollection = qc;
		query = qc.getQuery();
		smartQuery = qc.getSmartQuery();

		next = new ArrayList();
	}

	public boolean hasNext(){
		if(elements.hasNext()) return true;
		if(hasMore)
		try{
			next.clear();
			int i = 0;
			// fetchSize is checked before next is called, so a full batch leaves the following row
			// unread. Example with fetchSize 10 and 20 rows after the first batch: two full
			// batches return true, then a batch of 0 closes the cursor and returns false.
			for(i=0; i<fetchSize && result.getResultSet().next(); i++){
				Object nextObj = smartQuery.getFindObject(query, result.getResultSet());
				next.add(nextObj);
				size++;
			}// for i
			if(i>0) elements = next.iterator();
			if(i>=fetchSize) return true;
			result.close();
			hasMore=false; lazyCollection.consumed=true;
			statement=null;
			if(i==0) return false;
			return true;
		}catch(SQLException x){
			x.printStackTrace();
			hasMore=false; result.close();
			lazyCollection.consumed=true; statement=null;
		}catch(Throwable th){
			th.printStackTrace();
			return true;
		}
		return false;
	}

	public Object next(){
		if(!hasNext()) throw new NoSuchElementException();
		Object ret = elements.next();
		return ret;
	}

	public void remove(){
		throw new UnsupportedOperationException();
	}

	/**
	 * Does nothing once the rows are fully read or after a failure, because statement is null by
	 * then.
	 */
	public void close(){
		if(statement!=null){
			result.close(); lazyCollection.consumed=true;
			statement=null;
		}
	}

	protected void finalize(){
		close();
	}
}
