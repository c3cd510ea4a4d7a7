/*
 * Keeps a list of StatementContainer entries for one SQL query text, plus cached column metadata
 * for its results. add refuses a second entry wrapping the same PreparedStatement, and contains
 * matches a Statement argument by reference against each entry's wrapped statement. getMeta builds
 * the column-name mapping from the first ResultSet it sees, caches it in meta, and refreshes the
 * activity timestamp that isExpired checks. The list methods are synchronized on the container.
 */
package zenvizo.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

class QueryContainer extends LinkedList
{
	/**
	 * Gives toString an identity that tells apart containers holding the same query text.
	 */
	Object id;

	// (name,column) mapping, or String (result column) if only 1 column
	// or set by findResultColumn
	Object meta;
	boolean call;
	String query;
	long timestamp;
	String findResultColumn;
	Class resultClass;
	HashMap colClass = new HashMap();
	boolean noMeta = false;

	QueryContainer(String q, String frc)
	{
		id = new Object();
		query = q;
		findResultColumn = frc;
		timestamp = System.currentTimeMillis();
	}

	QueryContainer(String q)
	{
		this(q, null);
	}

	// LinkedList contains, add and remove don't work for StatementContainer as intended
	public synchronized boolean contains(Object ent)
	{
		// Every element is cast to StatementContainer here, so the list must hold only those when
		// a Statement is passed in.
		if (ent instanceof Statement)
		{
			Iterator it = iterator();

			while (it.hasNext())
			{
				StatementContainer sc = (StatementContainer)it.next();

				if (ent == sc.getStatement())
				{
					return true;
				}
			}
			return false;
		}
		else
		{
			return super.contains(ent);
		}
	}
	public synchronized boolean add(Object o)
	{
		if (o instanceof StatementContainer)
		{
			PreparedStatement ps = ((StatementContainer)o).getStatement();

			// contains check that works for preparedstatement
			if (this.contains(ps))
			{
				return false;
			}
		}
		return super.add(o);
	}
	public synchronized Object remove(int idx)
	{
		return super.remove(idx);
	}

	public synchronized boolean remove(Object o)
	{
		return super.remove(o);
	}

	// last activity
	void reset()
	{
		timestamp = System.currentTimeMillis();
	}

	// add mapping colid-attr to meta map
	void put(String name, String idx)
	{
		((Map)meta).put(name, idx);
	}

	void setResultClass(Class rc)
	{
		resultClass = rc;
	}

	Class getResultClass()
	{
		return resultClass;
	}

	void setNoMeta()
	{
		noMeta = true;
	}

	public void setFindResultColumn(String rc)
	{
		findResultColumn = rc;
	}

	public void setColClass(String name, String cn)
	{
		if ((name != null) && (cn != null))
		{
			// The class name must be a key of SmartQuery.javaMapping, otherwise this throws; a
			// null name or null class name clears every column class instead.
			Integer ct = (Integer)SmartQuery.javaMapping.get(cn);

			if (ct == null)
			{
				// broken mapping
				throw new IllegalArgumentException(cn);
			}

			colClass.put(name, ct);
		}
		else
		{
			colClass.clear();
		}
	}

	Map getColClass()
	{
		return colClass;
	}

	// return name mapping
	synchronized Object getMeta(ResultSet result)
		throws SQLException
	{
		reset();

		if (noMeta)
		{
			return null;
		}

		// not known yet
		if ((meta == null) && !call)
		{
			ResultSetMetaData rmd = result.getMetaData();
			int ncol = rmd.getColumnCount();

			if (ncol == 1)
			{
				// column name will only not be usable if empty
				meta = rmd.getColumnName(1);

				// An empty column name is treated as no usable name.
				if ((meta != null) && (((String)meta).length() == 0))
				{
					meta = null;
				}
			}
			else if (findResultColumn == null)
			{
				HashMap cols = new HashMap();
				String ft = rmd.getTableName(1);
				boolean compose = false;

				// check if columns come from more than one table
				for (int i = 1; i < ncol; i++)
				{
					if (!ft.equals(rmd.getTableName(i + 1)))
					{
						compose = true;
						break;
					}
				}

				for (int i = 0; i < ncol; i++)
				{
					String colname = rmd.getColumnName(i + 1);

					if (!compose)
					{
						cols.put(SmartQuery.normalizeColName(colname), colname);
					}
					else
					{
						// column was table qualified TABLE.COL maps to TABLE_COL
						StringBuffer sb = new StringBuffer(rmd.getTableName(i + 1));

						sb.append('.').append(colname);

						StringBuffer csb = new StringBuffer(rmd.getTableName(i + 1));

						csb.append('_').append(colname);

						cols.put(SmartQuery.normalizeColName(csb.toString()), sb.toString());
					}
				}
				meta = cols;
			}
			else
			{
				// mapping defines which column to use
				meta = findResultColumn;
			}
			return meta;
		}
		return meta;
	}

	void setCall(boolean how)
	{
		call = how;
	}

	boolean isExpired(long to)
	{
		// True when more than to milliseconds have passed since construction or the last reset;
		// for example, to = 60000 with the last activity 61 seconds ago gives true.
		return (System.currentTimeMillis() - timestamp) > to;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer("QueryContainer");
		sb.append(query);
		sb.append("-").append(colClass.toString());
		sb.append("[").append(size()).append(']');
		sb.append(":").append(id.toString());
		return sb.toString();
	}
}
