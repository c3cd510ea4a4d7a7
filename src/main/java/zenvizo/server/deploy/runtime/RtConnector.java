/*
 * Describes one deployed connection factory: names, version, pool limits, int settings for
 * persistence and direction, two switches, its own config properties and a separate
 * OutboundConfigProperty holder. Only getConfigPropertyValue(String) does more than store and
 * return a field: it reads one named value out of configProperty.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.ConfigProperty;

/**
 * The <rt-connector> element of zenvizo-ra.xml: a deployed connection factory.
 */
public class RtConnector implements java.io.Serializable
{
  String name;
  String jndiName;
  String version;
  ConfigProperty[] configProperty;
  /**
   * The four int settings read 0 until their setters are called, and nothing here checks their
   * range.
   */
  int maxConnections;
  int waitConnection;
  int persistence;
  int direction;
  boolean autoEnable;
  boolean asyncTransition;
  OutboundConfigProperty outboundConfigProperty;

  public void setName(String name) { this.name = name; }
  public String getName() { return name; }
  public void setJndiName(String jndiName) { this.jndiName = jndiName; }
  public String getJndiName() { return jndiName; }
  public void setVersion(String version) { this.version = version; }
  public String getVersion() { return version; }
  public void setConfigProperty(ConfigProperty[] configProperty) { this.configProperty = configProperty; }
  public ConfigProperty[] getConfigProperty() { return configProperty; }
  public void setMaxConnections(int maxConnections) { this.maxConnections = maxConnections; }
  public int getMaxConnections() { return maxConnections; }
  public void setWaitConnection(int waitConnection) { this.waitConnection = waitConnection; }
  public int getWaitConnection() { return waitConnection; }
  public void setPersistence(int persistence) { this.persistence = persistence; }
  public int getPersistence() { return persistence; }
  public void setDirection(int direction) { this.direction = direction; }
  public int getDirection() { return direction; }
  public void setAutoEnable(boolean autoEnable) { this.autoEnable = autoEnable; }
  public boolean getAutoEnable() { return autoEnable; }
  public void setAsyncTransition(boolean asyncTransition) { this.asyncTransition = asyncTransition; }
  public boolean getAsyncTransition() { return asyncTransition; }
  public void setOutboundConfigProperty(OutboundConfigProperty outboundConfigProperty) { this.outboundConfigProperty = outboundConfigProperty; }
  public OutboundConfigProperty getOutboundConfigProperty() { return outboundConfigProperty; }

  /**
   * @return the value of the config-property of that name, or null
   */
  public String getConfigPropertyValue(String name)
  {
    // The lookup is left to ConfigProperty.get, and only the top-level configProperty array is
    // searched, not the one inside outboundConfigProperty. A missing property gives null rather
    // than an exception, so a null result can mean either an absent name or a null value.
    ConfigProperty cp = ConfigProperty.get(name, configProperty);
    return cp == null ? null : cp.getConfigPropertyValue();
  }
}
