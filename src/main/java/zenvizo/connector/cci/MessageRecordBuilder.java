package zenvizo.connector.cci;

/**
 * Creates the records of the message families and holds the raw message.
 */
public interface MessageRecordBuilder
{
  public MsgIndexedRecord newMsgIndexed();
  public MsgMappedRecord newMsgMapped();
  public XmlIndexedRecord newXmlIndexed();
  public XmlMappedRecord newXmlMapped();
  public PropertyIndexedRecord newPropertyIndexed();
  public PropertyMappedRecord newPropertyMapped();
  public void setRaw(Object r);
  public Object getRaw();
}
