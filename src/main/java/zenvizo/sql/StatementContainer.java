/*
 * Wraps a PreparedStatement with its query text, creation time and connection description, so the
 * statement can be closed once it is too old through cleanup, or at once through destroy.
 */
package zenvizo.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

class StatementContainer
{
	String query;
	PreparedStatement statement;
	long timestamp;
	String connection;

	StatementContainer(String q, Statement ps)
	{
		query = new String(q);

		timestamp = System.currentTimeMillis();
		statement = (PreparedStatement)ps;
		try
		{
			connection = statement.getConnection().toString();
		} catch (Exception x)
		{
		}
	}

	/**
	 * to is a maximum age in milliseconds; returns true once the statement is closed or already
	 * gone.
	 */
	boolean cleanup(long to)
	{
		if (statement == null) return true;

		if ((System.currentTimeMillis() - timestamp) > to)
		{
			try
			{
				statement.close();
			}
			catch (SQLException x) {}
			statement = null;
			return true;
		}

		return false;
	}

	PreparedStatement getStatement()
	{
		return statement;
	}

	void destroy()
	{
		if (statement == null) return;

		try
		{
			statement.close();
		}
		catch (SQLException x) {}
		statement = null;
	}

	public String toString()
	{
		return query + "-" + super.toString();
	}
};
