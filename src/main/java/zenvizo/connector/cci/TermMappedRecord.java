package zenvizo.connector.cci;

/**
 * A mapped terminal record, over its indexed record.
 */
public interface TermMappedRecord
{
  public TermMetaData getMetaData();
  public TermIndexedRecord getIndexedRecord();
}
