package zenvizo.connector.cci;

import javax.resource.cci.IndexedRecord;

/**
 * A print received by the printer connector.
 */
public interface PrtIndexedRecord extends IndexedRecord
{
  public boolean isEndOfJob();
}
