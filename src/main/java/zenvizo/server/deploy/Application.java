/*
 * Serializable bean for an application: a description, a display name, and arrays of Module and
 * SecurityRole entries, each with a getter and setter.
 */
package zenvizo.server.deploy;

/**
 * The <application> element of the descriptors.
 */
public class Application implements java.io.Serializable
{
  String description;
  String displayName;
  Module[] module;
  SecurityRole[] securityRole;

  public void setDescription(String description) { this.description = description; }
  public String getDescription() { return description; }
  public void setDisplayName(String displayName) { this.displayName = displayName; }
  public String getDisplayName() { return displayName; }
  /**
   * The array setters store the arrays as given, so later changes to a passed array show through
   * the getters; unset fields read as null.
   */
  public void setModule(Module[] module) { this.module = module; }
  public Module[] getModule() { return module; }
  public void setSecurityRole(SecurityRole[] securityRole) { this.securityRole = securityRole; }
  public SecurityRole[] getSecurityRole() { return securityRole; }
}
