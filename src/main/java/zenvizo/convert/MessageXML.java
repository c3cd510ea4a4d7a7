/*
 * Turns a message record into an XmlMappedRecord keyed by metadata field names, recursing into
 * fields that are themselves message records.
 */
package zenvizo.convert;

import javax.resource.cci.Record;

import zenvizo.connector.cci.MessageRecordBuilder;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMappedRecord;
import zenvizo.connector.cci.MsgMetaData;
import zenvizo.connector.cci.XmlMappedRecord;

/**
 * Converts a message record (MsgIndexedRecord or MsgMappedRecord) to an
 * XmlMappedRecord, converting contained message records recursively.
 */
public class MessageXML
{

	public static XmlMappedRecord convert(Record src)
	{
		// A null name keeps the source record's own name.
		return convert(src, null);
	}

	public static XmlMappedRecord convert(Record src, String rname)
	{
		MsgIndexedRecord mir;

		if (src == null)
			return null;
		// A mapped record is read through its indexed form, so fields are walked by position.
		if (src instanceof MsgMappedRecord)
		{
			mir = ((MsgMappedRecord) src).getIndexedRecord();
		}
		else if (src instanceof MsgIndexedRecord)
		{
			mir = (MsgIndexedRecord) src;
		}
		else
			throw new IllegalArgumentException();
		
		// The XML record is created by the source record itself, cast as a builder.
		XmlMappedRecord xmr = ((MessageRecordBuilder)src).newXmlMapped();
		if (rname == null)
			xmr.setRecordName(mir.getRecordName());
		else
			xmr.setRecordName(rname);

		MsgMetaData mmd = mir.getMetaData();

		for (int i = 0; i < mir.size(); i++)
		{
			if (mir.get(i) instanceof MsgIndexedRecord)
			{
				// Nested records get no override name, so each keeps its own.
				xmr.put(mmd.getName(i), convert((MsgIndexedRecord) mir.get(i)));
			}
			else if (mir.get(i) instanceof MsgMappedRecord)
			{
				xmr.put(mmd.getName(i), convert(((MsgMappedRecord) mir.get(i)).getIndexedRecord()));
			}
			else
				xmr.put(mmd.getName(i), mir.get(i));
		}

		return xmr;
	}

}
