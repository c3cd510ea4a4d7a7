/*
 * Declares an indexed XML record that also carries attributes, described by an XmlMetaData.
 */
package zenvizo.connector.cci;

import javax.resource.cci.IndexedRecord;

/**
 * An indexed XML record.
 */
public interface XmlIndexedRecord extends IndexedRecord, XmlElement
{
  public XmlMetaData getMetaData();
  public void escape(boolean ascii);
  public Object clone();
}
