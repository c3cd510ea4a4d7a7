/*
 * Serializable bean for one connection definition of a resource adapter: the class names of the
 * managed connection factory, the connection factory and the connection, each interface paired
 * with its implementation, plus its config properties. Accessors store and return the fields
 * directly.
 */
package zenvizo.server.deploy;

/**
 * The <connection-definition> element of the descriptors.
 */
public class ConnectionDefinition implements java.io.Serializable
{
  String managedconnectionfactoryClass;
  /**
   * ConfigProperty.configure can apply these values to an object; the array is returned as stored,
   * so ConfigProperty.arrayClone gives a copy whose entries can change on their own.
   */
  ConfigProperty[] configProperty;
  String connectionfactoryInterface;
  String connectionfactoryImplClass;
  String connectionInterface;
  String connectionImplClass;

  public void setManagedconnectionfactoryClass(String managedconnectionfactoryClass) { this.managedconnectionfactoryClass = managedconnectionfactoryClass; }
  public String getManagedconnectionfactoryClass() { return managedconnectionfactoryClass; }
  public void setConfigProperty(ConfigProperty[] configProperty) { this.configProperty = configProperty; }
  public ConfigProperty[] getConfigProperty() { return configProperty; }
  public void setConnectionfactoryInterface(String connectionfactoryInterface) { this.connectionfactoryInterface = connectionfactoryInterface; }
  public String getConnectionfactoryInterface() { return connectionfactoryInterface; }
  public void setConnectionfactoryImplClass(String connectionfactoryImplClass) { this.connectionfactoryImplClass = connectionfactoryImplClass; }
  public String getConnectionfactoryImplClass() { return connectionfactoryImplClass; }
  public void setConnectionInterface(String connectionInterface) { this.connectionInterface = connectionInterface; }
  public String getConnectionInterface() { return connectionInterface; }
  public void setConnectionImplClass(String connectionImplClass) { this.connectionImplClass = connectionImplClass; }
  public String getConnectionImplClass() { return connectionImplClass; }
}
