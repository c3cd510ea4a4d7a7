package zenvizo.connector.cci;

/**
 * Creates the records of the object family.
 */
public interface ObjectRecordBuilder
{
  public ObjectIndexedRecord newObjectIndexed();
  public ObjectMappedRecord newObjectMapped();
}
