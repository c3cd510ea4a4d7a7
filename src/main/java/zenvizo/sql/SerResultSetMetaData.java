/*
 * Holds a copy of JDBC result-set column metadata in serializable lists, so it can be passed
 * between JVMs after the source ResultSet is gone. One public constructor fills labels, names,
 * tables and sizes from caller arrays. The package constructor reads a live ResultSet's metadata
 * and copies only the groups chosen by the META_ bit flags. Getters take one-based column indexes,
 * check them with validateIndex and read the zero-based list slot; a group that was never filled
 * answers -1 or null. Properties that are not stored, such as precision or writability, return
 * fixed defaults.
 */
package zenvizo.sql;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * JDBC driver agnostic ResultSetMetaData. Purpose is to make complex ResultSet manageable between JVMs, i.e. through RMI/SOAP.
 *
 */

public class SerResultSetMetaData implements ResultSetMetaData, Serializable
{
	/**
	 * Number of columns; validateIndex rejects any index above it.
	 */
	int columnCount;

	/**
	 * Bit flags combined with OR to choose which optional groups the ResultSet constructor copies;
	 * for example META_TYPE | META_TABLE (0x09) copies column types, type names and table names.
	 */
	public static final int META_TYPE	= 0x01;
	public static final int META_SIZE	= 0x02;
	public static final int META_SCHEMA	= 0x04;
	public static final int META_TABLE	= 0x08;
	public static final int META_ATTR	= 0x10;
	public static final int META_CATALOG	= 0x20;

	/**
	 * Parallel per-column lists indexed from zero; each filled list holds columnCount entries,
	 * while an optional list left empty makes its getter return -1 or null.
	 */
	ArrayList labels = new ArrayList();
	ArrayList names = new ArrayList();
	ArrayList types;
	ArrayList typeNames;
	ArrayList sizes = new ArrayList();
	ArrayList schemas;
	ArrayList tables;
	ArrayList catalogs;


	/**
	 * Creates the lists not initialised at their declarations, so getters can test size() instead
	 * of null; both other constructors call it first.
	 */
	SerResultSetMetaData()
	{
		types = new ArrayList();
		typeNames = new ArrayList();
		schemas = new ArrayList();
		tables = new ArrayList();
		catalogs = new ArrayList();
	}

	// use the metadata subset that can be given statically
	public SerResultSetMetaData(String lbl[], String nm[], String tbl[], int sz[])
	{
		this();

		// The column count comes from the label array, so the other three arrays must be at least
		// as long or indexing throws ArrayIndexOutOfBoundsException; schemas, catalogs and types
		// stay empty here.
		columnCount = lbl.length;

		for (int i = 0; i < columnCount; i++)
		{
			labels.add(lbl[i]);
			names.add(nm[i]);
			tables.add(tbl[i]);
			sizes.add(new Integer(sz[i]));
		}
	}

	/**
	 * Labels and names are always copied; each other group is copied only when its bit is set in
	 * type.
	 */
	SerResultSetMetaData(ResultSet result, int type)
		throws java.sql.SQLException
	{
		this();
		java.sql.ResultSetMetaData md = result.getMetaData();

		columnCount = md.getColumnCount();

		for (int i = 0; i < columnCount; i++)
		{
			// JDBC columns are one-based, so list slot i holds column i + 1.
			labels.add(md.getColumnLabel(i + 1));
			names.add(md.getColumnName(i + 1));

			if ((type & META_SIZE) == META_SIZE)
			{
				sizes.add(new Integer(md.getColumnDisplaySize(i + 1)));
			}
			if ((type & META_SCHEMA) == META_SCHEMA)
			{
				schemas.add(md.getSchemaName(i + 1));
			}
			if ((type & META_TABLE) == META_TABLE)
			{
				tables.add(md.getTableName(i + 1));
			}
			if ((type & META_CATALOG) == META_CATALOG)
			{
				catalogs.add(md.getCatalogName(i + 1));
			}
			if ((type & META_TYPE) == META_TYPE)
			{
				// Type codes and type names share the one META_TYPE bit, so both lists always have
				// the same length.
				types.add(new Integer(md.getColumnType(i + 1)));
				typeNames.add(md.getColumnTypeName(i + 1));
			}
		}
	}

	public int getColumnCount()
		throws java.sql.SQLException
	{
		return columnCount;
	}

	public boolean isAutoIncrement(int column)
		throws java.sql.SQLException
	{
		return false;
	}

	public boolean isCaseSensitive(int column)
		throws java.sql.SQLException
	{
		validateIndex(column);

		return false;
	}

	public boolean isSearchable(int column)
		throws java.sql.SQLException
	{
		validateIndex(column);
		return false;
	}

	public boolean isCurrency(int column)
		throws java.sql.SQLException
	{
		validateIndex(column);

		return false;
	}

	public int isNullable(int column)
		throws java.sql.SQLException
	{
		validateIndex(column);

		return -1;
	}

	public boolean isSigned(int column)
		throws java.sql.SQLException
	{
		validateIndex(column);

		return false;
	}

	public int getColumnDisplaySize(int column)
		throws java.sql.SQLException
	{
		validateIndex(column);
		// Empty when sizes were not requested; -1 is then returned for the size.
		if (sizes.size() == 0) return -1;
		return ((Integer)sizes.get(column - 1)).intValue();
	}

	public String getColumnLabel(int column)
		throws java.sql.SQLException
	{
		validateIndex(column);
		return (String)labels.get(column - 1);
	}

	public String getColumnName(int column)
		throws java.sql.SQLException
	{
		validateIndex(column);
		return (String)names.get(column - 1);
	}

	public String getSchemaName(int column)
		throws java.sql.SQLException
	{
		validateIndex(column);
		if (schemas.size() == 0) return null;
		return (String)schemas.get(column - 1);
	}

	public int getPrecision(int column)
		throws java.sql.SQLException
	{
		validateIndex(column);
		return -1;
	}

	public int getScale(int column)
		throws java.sql.SQLException
	{
		validateIndex(column);
		return -1;
	}

	public String getTableName(int column)
		throws java.sql.SQLException
	{
		validateIndex(column);
		if (tables.size() == 0) return null;
		return (String)tables.get(column - 1);
	}

	public String getCatalogName(int column)
		throws java.sql.SQLException
	{
		validateIndex(column);
		if (catalogs.size() == 0) return null;
		return (String)catalogs.get(column - 1);
	}

	public int getColumnType(int column)
		throws java.sql.SQLException
	{
		validateIndex(column);
		if (types.size() == 0) return -1;
		return ((Integer)types.get(column - 1)).intValue();
	}

	public String getColumnTypeName(int column)
		throws java.sql.SQLException
	{
		validateIndex(column);
		if (typeNames.size() == 0) return null;
		return (String)typeNames.get(column - 1);
	}

	public boolean isReadOnly(int column)
		throws java.sql.SQLException
	{
		validateIndex(column);
		return false;
	}

	public boolean isWritable(int column)
		throws java.sql.SQLException
	{
		validateIndex(column);
		return false;
	}

	public boolean isDefinitelyWritable(int column)
		throws java.sql.SQLException
	{
		validateIndex(column);
		return false;
	}

	public String getColumnClassName(int column)
		throws java.sql.SQLException
	{
		validateIndex(column);
		return null;
	}

	/**
	 * Only an index above columnCount is rejected here; zero and negative indexes pass this check.
	 */
	private void validateIndex(int column)
		throws java.sql.SQLException
	{
		if (column > columnCount)
		{
			throw new java.sql.SQLException("Invalid column index");
		}
	}

    /**
     * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }

    /**
     * @see java.sql.Wrapper#unwrap(java.lang.Class)
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return null;
    }

	/**
	 * Builds an empty instance and discards it.
	 */
	public static void main(String[] args)
	{
		new SerResultSetMetaData();
	}


}
