/*
 * Wraps only an array of ConfigProperty entries for the COS object registry; the array is kept by
 * reference and is null until set.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.ConfigProperty;

/**
 * The <cos-object-registry> element of the descriptors.
 */
public class CosObjectRegistry implements java.io.Serializable
{
  ConfigProperty[] configProperty;

  public void setConfigProperty(ConfigProperty[] configProperty) { this.configProperty = configProperty; }
  public ConfigProperty[] getConfigProperty() { return configProperty; }
}
