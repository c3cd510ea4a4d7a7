package zenvizo.connector.cci;

/**
 * A valued node of an XML record.
 */
public interface XmlNode extends XmlElement
{
  public String getName();
  public void setName(String n);
  public Object getValue();
  public Object setValue(Object d);
}
