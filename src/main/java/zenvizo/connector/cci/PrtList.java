package zenvizo.connector.cci;

import javax.resource.cci.Record;

/**
 * A print record and the next one of the same job.
 */
public interface PrtList
{
  public Record getPrintRecord();
  public PrtList getLinkedPrint();
}
