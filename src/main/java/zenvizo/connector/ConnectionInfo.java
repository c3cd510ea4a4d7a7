package zenvizo.connector;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The configuration of a managed connection factory: its type, its
 * properties (strings, as set by the container) and its extra properties
 * (objects built from them: class loader, parsed URL, licence client...).
 * Two factories match when their types and properties are equal; the extra
 * properties do not count.
 */
public class ConnectionInfo implements Serializable
{
  String type;
  TreeMap properties = new TreeMap();
  transient Map extraProperties = new HashMap();

  public ConnectionInfo(String type)
  {
    this.type = type;
  }

  public String getType()
  {
    return type;
  }

  public void putProperty(String name, String value)
  {
    if (value == null)
    {
      properties.remove(name);
    }
    else
    {
      properties.put(name, value);
    }
  }

  public String getProperty(String name)
  {
    return (String)properties.get(name);
  }

  /**
   * @return the names of the properties
   */
  public Set keySet()
  {
    return properties.keySet();
  }

  public void putExtraProperty(String name, Object value)
  {
    if (extraProperties == null)
    {
      extraProperties = new HashMap();
    }
    extraProperties.put(name, value);
  }

  public Object getExtraProperty(String name)
  {
    return extraProperties == null ? null : extraProperties.get(name);
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof ConnectionInfo))
    {
      return false;
    }
    ConnectionInfo ci = (ConnectionInfo)o;
    return type.equals(ci.type) && properties.equals(ci.properties);
  }

  public int hashCode()
  {
    return type.hashCode() ^ properties.hashCode();
  }

  public String toString()
  {
    Map shown = new TreeMap(properties);
    if (shown.containsKey("password"))
    {
      shown.put("password", "****");
    }
    return type + shown + " ";
  }
}
