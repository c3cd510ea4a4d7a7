package zenvizo.server.deploy.runtime;

/**
 * The <jms-connection-factory> element of the descriptors.
 */
public class JmsConnectionFactory implements java.io.Serializable
{
  String name;

  public void setName(String name) { this.name = name; }
  public String getName() { return name; }
}
