package zenvizo.sql;

import java.sql.ResultSet;
import java.sql.Statement;

/**
 * DO NOT STORE THIS OBJECT IN SESSION!
 *
 * Otherwise database connections will be retained and SmartQuery instance and Entities.
 * Also ResultSet and Statement should be closed ASAP.
 *
 * NOT THREADSAFE!!!
 */
public class ResultSetContainer
{
	ResultSet result;
	SmartQuery smartq;
	String query;
	boolean closed;
	String cursor;

	ResultSetContainer(ResultSet res, String q, SmartQuery sq)
	{
		result = res;
		query = q;
		smartq = sq;
	}

	public ResultSet getResultSet()
	{
		return result;
	}

	// WARNING: closing the RSC also closes the underlying JDBC resources.
	void close()
	{
		if (closed) return;

		Statement stmt = null;
		try
		{
			stmt = result.getStatement();
			result.close();
		}
		catch (Throwable th)
		{
			th.printStackTrace();
		}

		// resituate query statement for pool
		try
		{
			smartq.statementAvailable(query, stmt);
		}
		catch (Throwable th) {}

		closed = true;
	}

	public void finalize()
	{
		close();
	}
}
