/*
 * Names a service resource and its module id; Resources holds these in an array but offers no
 * lookup by name.
 */
package zenvizo.server.deploy.runtime;

/**
 * The <service-resource> element of the descriptors.
 */
public class ServiceResource implements java.io.Serializable
{
  String name;
  String moduleId;

  public void setName(String name) { this.name = name; }
  public String getName() { return name; }
  public void setModuleId(String moduleId) { this.moduleId = moduleId; }
  public String getModuleId() { return moduleId; }
}
