package zenvizo.connector.cci;

import javax.resource.cci.MappedRecord;

/**
 * A mapped property record, over its indexed record.
 */
public interface PropertyMappedRecord extends MappedRecord
{
  public PropertyIndexedRecord getIndexedRecord();
  public Object clone();
}
