package zenvizo.connector.cci;

import javax.resource.cci.IndexedRecord;

/**
 * An indexed message record (fixed length, separated or HPRIM).
 */
public interface MsgIndexedRecord extends IndexedRecord
{
  public MsgMetaData getMetaData();
  public boolean hasMetaData();
  public Object getRawData();
  public Object clone();
}
