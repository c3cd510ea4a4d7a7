/*
 * Declares an indexed record whose fields are described by a PropertyMetaData, plus a clone.
 */
package zenvizo.connector.cci;

import javax.resource.cci.IndexedRecord;

/**
 * An indexed property record.
 */
public interface PropertyIndexedRecord extends IndexedRecord
{
  public PropertyMetaData getMetaData();
  public boolean hasMetaData();
  public Object clone();
}
