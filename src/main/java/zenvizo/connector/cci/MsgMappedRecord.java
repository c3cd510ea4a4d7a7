package zenvizo.connector.cci;

import javax.resource.cci.MappedRecord;

/**
 * A mapped message record, over its indexed record.
 */
public interface MsgMappedRecord extends MappedRecord
{
  public MsgMetaData getMetaData();
  public MsgIndexedRecord getIndexedRecord();
  public Object clone();
}
