package zenvizo.connector.cci;

import javax.resource.cci.IndexedRecord;

/**
 * An indexed object record: the arguments or result of a Java call.
 */
public interface ObjectIndexedRecord extends IndexedRecord
{
  public ObjectMetaData getMetaData();
  public Object clone();
}
