/*
 * Describes one JDBC source: its JNDI name, a module id and its config properties.
 * JdbcResource.getJdbcSource(String) and Resources.getJdbcSource(String) find a source by
 * comparing against getJndiName(), so a source whose jndiName is null is never found.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.ConfigProperty;

/**
 * The <jdbc-source> element of the descriptors.
 */
public class JdbcSource implements java.io.Serializable
{
  String jndiName;
  String moduleId;
  ConfigProperty[] configProperty;

  public void setJndiName(String jndiName) { this.jndiName = jndiName; }
  public String getJndiName() { return jndiName; }
  public void setModuleId(String moduleId) { this.moduleId = moduleId; }
  public String getModuleId() { return moduleId; }
  public void setConfigProperty(ConfigProperty[] configProperty) { this.configProperty = configProperty; }
  public ConfigProperty[] getConfigProperty() { return configProperty; }
}
