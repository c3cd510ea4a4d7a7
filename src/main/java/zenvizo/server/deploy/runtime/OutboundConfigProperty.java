package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.ConfigProperty;

/**
 * The <outbound-config-property> element of the descriptors.
 */
public class OutboundConfigProperty implements java.io.Serializable
{
  ConfigProperty[] configProperty;

  public void setConfigProperty(ConfigProperty[] configProperty) { this.configProperty = configProperty; }
  public ConfigProperty[] getConfigProperty() { return configProperty; }
}
