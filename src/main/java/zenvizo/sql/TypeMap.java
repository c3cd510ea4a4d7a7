/*
 * Maps JDBC type codes to Java class names and back, using lookup tables that the static
 * initializer fills from parallel arrays. getJavaType checks the standard code table first and
 * uses the vendor table keyed by type name only when the code is unknown. Every result then passes
 * through getJavaClassName, which narrows BigDecimal by precision and scale. getSqlType maps the
 * other way over a smaller set.
 */
package zenvizo.sql;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility for sql -> java class type transfer and mainly to find
 * out which Java class corresponds to a certain handle.
 *
 */

public class TypeMap
{
	/**
	 * Type code to class name, filled from types and java by index.
	 */
	static HashMap maps = new HashMap();
	/**
	 * Used as a set: each name maps to itself and only the presence of a key is checked.
	 */
	static HashMap okClasses = new HashMap();

	/**
	 * Vendor name to a map from type name to class; only the key "Oracle" is filled, and the match
	 * is exact.
	 */
	static HashMap specific = null;
	static HashMap java2sqlMap = new HashMap();

	/**
	 * Must match java entry for entry in length and order, since index i in one pairs with index i
	 * in the other.
	 */
	static final int types[] =
	{
		Types.CHAR,
		Types.VARCHAR,
		Types.LONGVARCHAR,

		Types.NUMERIC,
		Types.DECIMAL,
		Types.BIT,
		Types.TINYINT,
		Types.SMALLINT,
		Types.INTEGER,
		Types.BIGINT,
		Types.REAL,
		Types.FLOAT,
		Types.DOUBLE,
		Types.BINARY,
		Types.VARBINARY,
		Types.LONGVARBINARY,
		Types.DATE,
		Types.TIME,
		Types.TIMESTAMP,
		Types.BLOB, // do not use
		Types.CLOB, // do not use
		Types.BOOLEAN
	};

	public static final String java[] =
	{
		"java.lang.String",
		"java.lang.String",
		"java.lang.String",

		"java.math.BigDecimal",
		"java.math.BigDecimal",
		"java.lang.Boolean",
		"java.lang.Byte",
		"java.lang.Short",
		"java.lang.Integer",
		"java.lang.Long",
		"java.lang.Float",
		"java.lang.Double",
		"java.lang.Double",
		"byte[]",
		"byte[]",
		"byte[]",
		"java.util.Date",
		"java.util.Date",
		"java.util.Date",
		"byte[]", // Types.BLOB
		"java.lang.String", // Types.CLOB
		"java.lang.Boolean"
	};

	public static final String java2sql[] =
	{
		"java.lang.String",
		"java.math.BigDecimal",
		"java.lang.Boolean",
		"java.lang.Byte",
		"java.lang.Short",
		"java.lang.Integer",
		"java.lang.Long",
		"java.lang.Float",
		"java.lang.Double",
		"byte[]",
		"java.util.Date"
	};


	/**
	 * Pairs by index with java2sql, for example String to VARCHAR, BigDecimal to NUMERIC, byte[]
	 * to BINARY and Date to DATE.
	 */
	static final int typesFromJava[] =
	{
		Types.VARCHAR,
		Types.NUMERIC,
		Types.BIT,
		Types.TINYINT,
		Types.SMALLINT,
		Types.INTEGER,
		Types.BIGINT,
		Types.FLOAT,
		Types.DOUBLE,
		Types.BINARY,
		Types.DATE
	};

	/**
	 * Pairs by index with oracleJava; it is reached only for codes absent from types, so names
	 * such as TIMESTAMP matter only when the driver reports a nonstandard code.
	 */
	static final String[] oracle =
	{
		"CLOB",
		"PL/SQL BOOLEAN",
		"OBJECT",
		"BINARY_INTEGER",
		"BLOB",
		"TIMESTAMP",
		"TIMESTAMP WITH TIME ZONE",
		"TIME",
		"TIME WITH TIME ZONE",
		"INTERVAL YEAR TO MONTH",
		"INTERVAL DAY TO SECOND",
		"FLOAT",
	};

	static final String[] oracleJava =
	{
		"java.lang.String",
		"java.lang.Boolean",
		"java.lang.Object",
		"java.lang.Integer",
		"byte[]",
		"java.util.Date",
		"java.util.Date",
		"java.util.Date",
		"java.util.Date",
		"java.lang.Integer",
		"java.lang.Long",
		"java.lang.Double"
	};

	// these classes are used as is on the Java side.
	static final String[] ok =
	{
		"java.lang.Byte",
		"java.lang.Character",
		"java.lang.Short",
		"java.lang.Integer",
		"java.lang.Long",
		"java.lang.Float",
		"java.lang.Double",
		"java.lang.String",
		"java.lang.Boolean",
	};

	static
	{
		for (int i = 0; i < types.length; i++)
		{
			maps.put(new Integer(types[i]), java[i]);
		}

		for (int i = 0; i < ok.length; i++)
		{
			okClasses.put(ok[i], ok[i]);
		}

		specific = new HashMap();

		HashMap ora = new HashMap();
		specific.put("Oracle", ora);

		for (int i = 0; i < oracle.length; i++)
		{
			ora.put(oracle[i], oracleJava[i]);
		}

		for (int i = 0; i < java2sql.length; i++)
		{
			java2sqlMap.put(java2sql[i], new Integer(typesFromJava[i]));
		}
	}

	/**
	 * When both tables miss, jt is null and getJavaClassName returns it unchanged, so unknown
	 * types yield null.
	 */
	public static String getJavaType(String vendor, int sqlType, String tname, int prec, int scale)
	{
		String jt = (String)maps.get(new Integer(sqlType));

		if (jt == null)
		{
			Map spec = (Map)specific.get(vendor);

			if (spec != null)
			{
				jt = (String)spec.get(tname);
			}
		}
		String ret = getJavaClassName(jt, prec, scale);

		return ret;
	}

	public static String getJavaClassName(String className, int prec, int scale)
	{
		if (isClassOk(className))
		{
			// as is, non-negotiable
		}
		else if ("java.math.BigDecimal".equals(className))
		{
			// Integral decimals are sized by precision: NUMERIC(4,0) gives Short, (8,0) gives
			// Integer, (12,0) gives Long, and a precision of 0 or less gives Long.
			if (scale == 0)
			{
				// integer without precision: use long
				if (prec <= 0)
				{
					className = "java.lang.Long";
				}
				else if (prec < 5)
				{
					// S = 32767
					className = "java.lang.Short";
				}
				else if (prec < 10)
				{
					// I = 2147483647
					className = "java.lang.Integer";
				}
				else
				{
					className = "java.lang.Long";
				}
			}
			else if (prec < 8)
			{
				//-3.402823e38 to 1.401298e-45
				className = "java.lang.Float";
			}
			else
			{
				// Any non-zero scale, negative included, with precision 8 or more, for example
				// DECIMAL(12,2), becomes Double; smaller precisions become Float.
				className = "java.lang.Double";
			}
		}
		else if ("java.sql.Timestamp".equals(className) ||
			"java.sql.Time".equals(className) ||
			"java.sql.Date".equals(className))
		{
			className = "java.util.Date";
		}
		else if ("[B".equals(className))
		{
			// "[B" and "[C" are the Class.getName forms of byte[] and char[].
			className = "byte[]";
		}
		else if ("[C".equals(className))
		{
			className = "char[]";
		}

		return className;
	}

	public static int getSqlType(String jt)
	{
		// The match is on the exact class name, so "java.util.Date" gives DATE while
		// "java.sql.Timestamp" or "java.lang.Character" falls through to Types.OTHER.
		Integer sqlt = (Integer)java2sqlMap.get(jt);

		if (sqlt != null)
		{
			return sqlt.intValue();
		}
		return Types.OTHER;
	}

	static boolean isClassOk(String name)
	{
		// Character counts as usable as is, although no SQL code maps to it.
		return okClasses.get(name) != null;
	}
}
