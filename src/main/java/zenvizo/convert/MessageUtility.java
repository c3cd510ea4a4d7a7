package zenvizo.convert;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Record;

import zenvizo.connector.cci.MsgField;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMappedRecord;
import zenvizo.connector.cci.MsgMetaData;
import zenvizo.connector.cci.PropertyIndexedRecord;
import zenvizo.connector.cci.PropertyMappedRecord;
import zenvizo.connector.cci.XmlElement;
import zenvizo.connector.cci.XmlIndexedRecord;
import zenvizo.connector.cci.XmlMappedRecord;
import zenvizo.connector.cci.XmlNode;
import zenvizo.server.deploy.ConfigProperty;

/**
 * Miscellaneous utilities for use with MessageRecords, including conversions to
 * and from external representations. <p/> These routines are rather complex
 * because they handle converting messages in different formats to and from
 * messages of different types. The complexity is both in running without error
 * and in anticipating the different combinations. So anticipates that: <UL> <LI>
 * Messages may be plain XML, mapped, indexed or MsgXXX. All should be handled if
 * possible and these formats may be intermixed.
 * <LI>
 * External data may be XML, formatted fields, byte arrays or encoded String.All
 * should be handled if possible even though there are separate methods for
 * converting from external to internal and vice versa.
 * <LI>
 * External data may be coded in a number of &quot;character sets&quot; which is
 * actually a little more than just the set of valid characters. The code should
 * work with all character set coders that satisfy the coder or decoder interface.
 * </UL>
 */
public class MessageUtility
{
	/**
	 * Extracts message fields from external data as in
	 * <code>extract(Object, Record, Properties)</code>. This is a variant of
	 * the routine with the same name and where all setup properties are just the
	 * ConfigProperties included in the record metadata.
	 * 
	 * @param data
	 * the data to be extracted - usually a byte[] or String.
	 * @param rec
	 * the MessageRecord that is being filled - MsgXXX, MsgIndexed or
	 * MsgMapped.
	 */
	public static Record extract(Object data, Record rec) throws MissingResourceException, ParseException,
			UnsupportedEncodingException
	{
		return extract(data, rec, null);
	}

	/**
	 * Extracts message fields from external data. The method returns the same
	 * record object so that <code>set()</code> is not necessary. <p/>
	 * <ul>
	 * <em>Character sets</em>
	 * <li>
	 * The data are converted via the coder class named in the
	 * <code>characterSet</code> property or, if that is not defined, in the
	 * records metadata. The class must be a <code>CharacterSetMap</code>.
	 * </ul>
	 * The extractor class is taken from the record metadata.
	 * 
	 * @param rec
	 * the MessageRecord with a metadata which specifies the extractor.
	 */
	public static Record extract(Object data, Record rec, Properties prop) throws MissingResourceException,
			ParseException, UnsupportedEncodingException
	{
		MsgIndexedRecord mrec = null;
		XmlIndexedRecord xrec = null;
		PropertyIndexedRecord prec = null;
		String key = null;
		String csm = null;
		String extract = null;
		ConfigProperty[] cp = null;

		Properties prop2 = null;
		Object dtmp = data;

		if (rec == null)
			return null;
		if (data == null)
			return rec;

		if (rec instanceof MsgIndexedRecord)
		{
			mrec = (MsgIndexedRecord) rec;
			cp = ((MsgIndexedRecord) rec).getMetaData().getConfigProperty();
		}
		else if (rec instanceof MsgMappedRecord)
		{
			mrec = ((MsgMappedRecord) rec).getIndexedRecord();
			cp = ((MsgMappedRecord) rec).getMetaData().getConfigProperty();
		}
		else if (rec instanceof XmlIndexedRecord)
		{
			xrec = (XmlIndexedRecord) rec;
		}
		else if (rec instanceof XmlMappedRecord)
		{
			xrec = ((XmlMappedRecord) rec).getIndexedRecord();
		}
		else if (rec instanceof PropertyIndexedRecord)
		{
			prec = (PropertyIndexedRecord) rec;
		}
		else if (rec instanceof PropertyMappedRecord)
		{
			prec = ((PropertyMappedRecord) rec).getIndexedRecord();
		}
		else
		{
			throw new IllegalArgumentException("unsupported object");
		}
		if (cp != null)
		{
			prop2 = new Properties();
			for (int i = 0; i < cp.length; i++)
			{
				String name = cp[i].getConfigPropertyName();
				Object value = cp[i].getConfigPropertyValue();
				if (value != null)
					prop2.put(name, value.toString());
			}
		}
		// supplied setup properties take precidence over record metadata
		if (prop != null)
		{
			if (prop2 == null)
				prop2 = new Properties();
			Enumeration en = prop.propertyNames();
			while (en.hasMoreElements())
			{
				String name = (String) en.nextElement();
				prop2.put(name, prop.getProperty(name));
			}
		}
		// check record Metadata
		if (mrec != null && mrec.getMetaData() != null)
		{
			key = mrec.getMetaData().getKey();
			extract = mrec.getMetaData().getExtractor();
			if (mrec.getMetaData().getCharacterSetMap() != null)
				csm = mrec.getMetaData().getCharacterSetMap();
		}
		else if (xrec != null)
		{
			key = xrec.getMetaData().getKey();
			extract = "zenvizo.convert.XMLExtractor";
			if (xrec.getMetaData().getCharacterSetMap() != null)
				csm = xrec.getMetaData().getCharacterSetMap();
		}
		// check record Metadata
		else if (prec != null)
		{
			key = prec.getMetaData().getKey();
			extract = prec.getMetaData().getExtractor();
			if (extract == null)
				extract = "zenvizo.convert.PropertyExtractor";
			if (prec.getMetaData().getCharacterSetMap() != null)
				csm = prec.getMetaData().getCharacterSetMap();
		}
		// setup properties take precidence
		if (prop2 != null && prop2.getProperty("characterSet") != null)
		{
			csm = prop2.getProperty("characterSet");
		}

		if (csm != null)
		{
			try
			{
				CharacterSetMap coder = (CharacterSetMap) Class.forName(csm).newInstance();
				dtmp = coder.fromExternal(dtmp);
			}
			catch (ClassNotFoundException e)
			{
				throw new MissingResourceException(e.toString(), csm, key);
			}
			catch (IllegalAccessException e)
			{
				throw new MissingResourceException(e.toString(), csm, key);
			}
			catch (InstantiationException e)
			{
				throw new MissingResourceException(e.toString(), csm, key);
			}
		}

		try
		{
			Extractor extractor = (Extractor) Class.forName(extract).newInstance();
			extractor.extract(dtmp, mrec != null ? (Record) mrec : xrec != null ? (Record) xrec : (Record) prec, prop2);
			return rec;
		}
		catch (ClassNotFoundException e)
		{
			throw new MissingResourceException(e.toString(), extract, key);
		}
		catch (IllegalAccessException e)
		{
			throw new MissingResourceException(e.toString(), extract, key);
		}
		catch (InstantiationException e)
		{
			throw new MissingResourceException(e.toString(), extract, key);
		}
	}

	/**
	 * Returns a String suitable for output to an external device using the
	 * formatter specified in the metadata. Formatted messages are always output
	 * as String, but may need to be converted to some other character set, such
	 * as EBCDIC. If so, then they need to be converted to byte[] with
	 * <code>formatBytes</code>.
	 * 
	 * @param rec
	 * the record to be formatted.
	 * @return a String suitable for output to the external system.
	 * @exception MissingResourceException
	 * if the formatter or character set coder class cannot be loaded.
	 */
	public static String formatString(Record rec) throws MissingResourceException, UnsupportedEncodingException
	{
		if (rec == null)
			return null;
		return formatString(rec, null, true);
	}

	/**
	 * Same as formatString(Record) but with additional formatter properties.
	 */
	public static String formatString(Record mrec, Properties prop) throws MissingResourceException,
			UnsupportedEncodingException
	{
		if (mrec == null)
			return null;
		return formatString(mrec, prop, true);
	}

	/**
	 * The worker routine for generating a formatted string.
	 */
	private static String formatString(Record rec, Properties p, boolean encode)
			throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException
	{
		MsgIndexedRecord mrec = null;
		XmlIndexedRecord xrec = null;
		PropertyIndexedRecord prec = null;

		String key = null;
		String csm = null;
		String format = null;
		String str = null;
		CharacterSetMap coder = null;
		ConfigProperty[] cp = null;

		Properties prop2 = null;
		Object dtmp;

		if (rec instanceof MsgIndexedRecord)
		{
			mrec = (MsgIndexedRecord) rec;
			cp = ((MsgIndexedRecord) rec).getMetaData().getConfigProperty();
		}
		else if (rec instanceof MsgMappedRecord)
		{
			mrec = ((MsgMappedRecord) rec).getIndexedRecord();
			cp = ((MsgMappedRecord) rec).getMetaData().getConfigProperty();
		}
		else if (rec instanceof XmlIndexedRecord)
		{
			xrec = (XmlIndexedRecord) rec;
		}
		else if (rec instanceof XmlMappedRecord)
		{
			xrec = ((XmlMappedRecord) rec).getIndexedRecord();
		}
		else if (rec instanceof PropertyIndexedRecord)
		{
			prec = (PropertyIndexedRecord) rec;
		}
		else if (rec instanceof PropertyMappedRecord)
		{
			prec = ((PropertyMappedRecord) rec).getIndexedRecord();
		}
		else
		{
			throw new IllegalArgumentException("unsupported object");
		}
		if (cp != null)
		{
			prop2 = new Properties();
			for (int i = 0; i < cp.length; i++)
			{
				String name = cp[i].getConfigPropertyName();
				Object value = cp[i].getConfigPropertyValue();
				if (value != null)
					prop2.put(name, value.toString());
			}
		}
		// supplied setup properties take precidence over record metadata
		if (p != null)
		{
			if (prop2 == null)
				prop2 = new Properties();
			Enumeration en = p.propertyNames();
			while (en.hasMoreElements())
			{
				String name = (String) en.nextElement();
				prop2.put(name, p.getProperty(name));
			}
		}
		// check record Metadata
		if (mrec != null && mrec.getMetaData() != null)
		{
			key = mrec.getMetaData().getKey();
			format = mrec.getMetaData().getFormatter();
			if (mrec.getMetaData().getCharacterSetMap() != null)
				csm = mrec.getMetaData().getCharacterSetMap();
		}
		else if (xrec != null && xrec.getMetaData() != null)
		{
			key = xrec.getMetaData().getKey();
			format = "zenvizo.convert.XMLFormatter";
			if (xrec.getMetaData().getCharacterSetMap() != null)
				csm = xrec.getMetaData().getCharacterSetMap();
		}
		// check record Metadata
		else if (prec != null && prec.getMetaData() != null)
		{
			key = prec.getMetaData().getKey();
			format = prec.getMetaData().getFormatter();
			if (format == null)
				format = "zenvizo.convert.PropertyFormatter";
			if (prec.getMetaData().getCharacterSetMap() != null)
				csm = prec.getMetaData().getCharacterSetMap();
		}
		if (csm != null)
		{
			try
			{
				coder = (CharacterSetMap) Class.forName(csm).newInstance();
			}
			catch (ClassNotFoundException e)
			{
				if (xrec == null)
					throw new MissingResourceException(e.toString(), csm, key);
			}
			catch (IllegalAccessException e)
			{
				throw new MissingResourceException(e.toString(), csm, key);
			}
			catch (InstantiationException e)
			{
				throw new MissingResourceException(e.toString(), csm, key);
			}
		}
		Object output = null;
		try
		{
			Formatter formatter = (Formatter) Class.forName(format).newInstance();
			dtmp = formatter.format(mrec != null ? (Record) mrec : xrec != null ? (Record) xrec : (Record) prec, prop2, null);
			if (dtmp instanceof byte[] && coder != null)
			{
				str = new String((byte[]) dtmp, coder.getCharsetName());
			}
			else if (dtmp instanceof byte[] && coder == null)
			{
				str = new String((byte[]) dtmp);
			}
			else
			{
				str = dtmp.toString();
			}
		}
		catch (ClassNotFoundException e)
		{
			throw new MissingResourceException(e.toString(), format, key);
		}
		catch (IllegalAccessException e)
		{
			throw new MissingResourceException(e.toString(), format, key);
		}
		catch (InstantiationException e)
		{
			throw new MissingResourceException(e.toString(), format, key);
		}
		// is String conversions necessary?
		if (encode)
		{
			if (coder != null)
			{
				try
				{
					output = coder.toExternal(str);
					if (output instanceof byte[])
					{
						str = new String((byte[]) output);
					}
					else
						str = (String) output;
				}
				catch (Throwable t)
				{
					System.err.println("MessageUtility.formatString(" + rec + ") -> " + (output == null ? null : output.getClass().getName()));
					t.printStackTrace();
				}
			}
		}
		return str;
	}

	/**
	 * Formats the record and returns a byte[] suitable for an external system.
	 * The external representation is formatted by the formatter specified in the
	 * metadata and encoded into a byte buffer by the coder specified in the
	 * metadata.
	 * 
	 * @param rec
	 * the MessageRecord that will become a byte[] for the external data.
	 * @return byte[]
	 */
	public static byte[] formatBytes(Record rec) throws MissingResourceException, IllegalArgumentException,
			UnsupportedEncodingException
	{
		return formatBytes(rec, null);
	}

	/**
	 * Same as formatBytes(Record) but with additional formatter properties.
	 */
	public static byte[] formatBytes(Record rec, Properties prop) throws MissingResourceException,
			IllegalArgumentException, UnsupportedEncodingException
	{
		MsgIndexedRecord mrec = null;
		XmlIndexedRecord xrec = null;

		String key = null;
		String csm = null;
		CharacterSetMap coder = null;
		ConfigProperty[] cp = null;
		byte[] buf;

		Properties prop2 = null;

		if (rec == null)
			return null;

		if (rec instanceof MsgIndexedRecord)
		{
			mrec = (MsgIndexedRecord) rec;
			cp = ((MsgIndexedRecord) rec).getMetaData().getConfigProperty();
		}
		else if (rec instanceof MsgMappedRecord)
		{
			mrec = ((MsgMappedRecord) rec).getIndexedRecord();
			cp = ((MsgMappedRecord) rec).getMetaData().getConfigProperty();
		}
		else if (rec instanceof XmlIndexedRecord)
		{
			xrec = (XmlIndexedRecord) rec;
		}
		else if (rec instanceof XmlMappedRecord)
		{
			xrec = ((XmlMappedRecord) rec).getIndexedRecord();
		}
		else
		{
			throw new IllegalArgumentException("unsupported object");
		}
		if (cp != null)
		{
			prop2 = new Properties();
			for (int i = 0; i < cp.length; i++)
			{
				String name = cp[i].getConfigPropertyName();
				Object value = cp[i].getConfigPropertyValue();
				if (value != null)
					prop2.put(name, value.toString());
			}
		}
		// supplied setup properties take precidence over record metadata
		if (prop != null)
		{
			if (prop2 == null)
				prop2 = new Properties();
			Enumeration en = prop.propertyNames();
			while (en.hasMoreElements())
			{
				String name = (String) en.nextElement();
				prop2.put(name, prop.getProperty(name));
			}
		}
		// check record Metadata
		if (mrec != null && mrec.getMetaData() != null)
		{
			key = mrec.getMetaData().getKey();
			if (mrec.getMetaData().getCharacterSetMap() != null)
				csm = mrec.getMetaData().getCharacterSetMap();
		}
		// check record Metadata
		else if (xrec != null && xrec.getMetaData() != null)
		{
			key = xrec.getMetaData().getKey();
			if (xrec.getMetaData().getCharacterSetMap() != null)
				csm = xrec.getMetaData().getCharacterSetMap();
		}
		if (csm != null)
		{
			try
			{
				coder = (CharacterSetMap) Class.forName(csm).newInstance();
			}
			catch (ClassNotFoundException e)
			{
				throw new MissingResourceException(e.toString(), csm, key);
			}
			catch (IllegalAccessException e)
			{
				throw new MissingResourceException(e.toString(), csm, key);
			}
			catch (InstantiationException e)
			{
				throw new MissingResourceException(e.toString(), csm, key);
			}
		}
		// is byte[] conversions necessary?
		if (coder != null)
		{
			buf = formatString(rec, prop, false).getBytes(coder.getCharsetName());
		}
		else
		{
			buf = formatString(rec, prop, false).getBytes();
		}
		// now apply character set coder on the bytes
		if (coder != null)
		{
			buf = (byte[]) coder.toExternal(buf);
		}
		return buf;
	}

	/**
	 * Gets the starting position of a MessageRecord. If the metadata has a
	 * position, that is used; otherwise it is the position of the first contained
	 * field, looking into a contained MessageRecord if the first item is one.
	 * 
	 * @return the starting position or -1 if there are no fields
	 */
	public static int getFirstPosition(MsgIndexedRecord rec)
	{
		MsgMetaData mmd = rec.getMetaData();

		if (mmd.getPosition() >= 0)
			return mmd.getPosition();
		for (int i = 0, n = rec.size(); i < n; i++)
		{
			if (rec.get(i) instanceof MsgIndexedRecord)
			{
				return getFirstPosition((MsgIndexedRecord) rec.get(i));
			}
			else
			{
				return ((MsgField) mmd.get(i)).getPosition();
			}
		}
		return -1;
	}

	/**
	 * This expects that the metadata of the Message contains accurate length
	 * information at least for the fields. If it does not then there can
	 * be no meaningful result and -1 will be returned.
	 * 
	 * @return the total length or -1 if not all fields have lengths available
	 */
	public static int recordLength(MsgIndexedRecord rec)
	{
		MsgMetaData mmd = rec.getMetaData();
		int res = 0;

		if (mmd.getLength() >= 0)
			return mmd.getLength();
		for (int i = 0, n = rec.size(); i < n; i++)
		{
			if (rec.get(i) instanceof MsgIndexedRecord)
			{
				int l = recordLength((MsgIndexedRecord) rec.get(i));
				if (l < 0)
				{
					return -1;
				}
				res += l;
			}
			else
			{
				if (((MsgField) mmd.get(i)).getLength() <= 0)
				{
					return -1;
				}
				else
				{
					res += ((MsgField) mmd.get(i)).getLength();
				}
			}
		}
		return res;
	}

	/**
	 * Returns the first {@link XmlElement} stored under the given name in an
	 * {@link XmlMappedRecord}. Returns <code>null</code> whenever the given
	 * element is not an XmlMappedRecord or the specified key does not exist.
	 * 
	 * @return the first XmlElement value fo given name or null
	 */
	public static XmlElement getFirstElement(XmlElement xml, String key)
	{
		XmlMappedRecord xrec;
		XmlElement[] elem;
		if (xml instanceof XmlMappedRecord)
			xrec = (XmlMappedRecord) xml;
		else
			return null;
		elem = (XmlElement[]) xrec.get(key);
		if (elem == null)
			return null;
		return elem[0];
	}

	// Like getFirstElement but will return null if element is not an XmlNode
	public static XmlNode getFirstNode(XmlElement xml, String key)
	{
		XmlMappedRecord xrec;
		XmlElement[] elem;
		if (xml instanceof XmlMappedRecord)
			xrec = (XmlMappedRecord) xml;
		else
			return null;
		elem = (XmlElement[]) xrec.get(key);
		if (elem == null || !((Object) elem[0] instanceof XmlNode))
			return null;
		return (XmlNode) (Object) elem[0];
	}

	/**
	 * Like getFirstElement but will return null if element is not an
	 * XmlMappedRecord
	 * 
	 * @return the first XmlElement value fo given name or null
	 */
	public static XmlMappedRecord getFirstRecord(XmlElement xml, String key)
	{
		XmlMappedRecord xrec;
		XmlElement[] elem;
		if (xml instanceof XmlMappedRecord)
			xrec = (XmlMappedRecord) xml;
		else
			return null;
		elem = (XmlElement[]) xrec.get(key);
		if (elem == null)
			return null;
		if (!(elem[0] instanceof XmlMappedRecord))
			return null;
		return (XmlMappedRecord) elem[0];
	}

}
