package zenvizo.connector.cci;

import javax.resource.cci.MappedRecord;

/**
 * A mapped XML record, over its indexed record.
 */
public interface XmlMappedRecord extends MappedRecord
{
  public XmlMetaData getMetaData();
  public XmlIndexedRecord getIndexedRecord();
  public Object clone();
}
