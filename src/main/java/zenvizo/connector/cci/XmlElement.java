package zenvizo.connector.cci;

import java.util.Properties;

/**
 * An element of an XML record, with its attributes.
 */
public interface XmlElement
{
  public void setAttributes(Properties p);
  public Properties getAttributes();
  public void setAttribute(String name, String val);
  public String getAttribute(String name);
}
