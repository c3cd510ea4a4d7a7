package zenvizo.connector.cci;

import javax.resource.cci.IndexedRecord;

/**
 * An indexed terminal record: the fields of a screen.
 */
public interface TermIndexedRecord extends IndexedRecord
{
  public TermMetaData getMetaData();
  public String getRecordAttachment();
}
