package zenvizo.connector.cci;

import javax.resource.cci.MappedRecord;

/**
 * A mapped object record, over its indexed record.
 */
public interface ObjectMappedRecord extends MappedRecord
{
  public ObjectIndexedRecord getIndexedRecord();
  public Object clone();
}
