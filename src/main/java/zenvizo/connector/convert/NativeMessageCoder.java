package zenvizo.connector.convert;

import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;

import zenvizo.record.cci.DomRecord;

/**
 * The default coder of the native connectors: a message is the assembled
 * form of a DOM record (by the assembler its metadata names), and a reply is
 * parsed into the DOM record (by its parser).
 */
public class NativeMessageCoder extends NativeStreamCoder
{
  public byte[] format(Object in, String outFormat)
    throws ResourceException
  {
    Object o = ((DomRecord)in).assemble();
    if (o instanceof byte[])
      return (byte[])o;
    return bytes(o == null ? "" : o.toString());
  }

  public IndexedRecord extract(IndexedRecord rec)
  {
    if (rawData != null)
    {
      ((DomRecord)rec).parse(rawData);
    }
    return rec;
  }
}
