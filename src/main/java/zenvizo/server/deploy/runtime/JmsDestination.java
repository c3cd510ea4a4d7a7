/*
 * Names a JMS destination and carries its config properties; Jms.getJmsDestination(String) matches
 * on getName(), so a destination without a name is never found.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.ConfigProperty;

/**
 * The <jms-destination> element of the descriptors.
 */
public class JmsDestination implements java.io.Serializable
{
  String name;
  ConfigProperty[] configProperty;

  public void setName(String name) { this.name = name; }
  public String getName() { return name; }
  public void setConfigProperty(ConfigProperty[] configProperty) { this.configProperty = configProperty; }
  public ConfigProperty[] getConfigProperty() { return configProperty; }
}
