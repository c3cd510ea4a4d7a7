/*
 * Describes one enterprise application: its name, its description and two switches, plus schemas
 * to exclude, role maps, and the runtime settings of its EJB jars and web archives. ZenvizoEa
 * holds an array of these. Each array here is stored exactly as passed and stays null until set.
 */
package zenvizo.server.deploy.runtime;

/**
 * The <enterprise-application> element of the descriptors.
 */
public class EnterpriseApplication implements java.io.Serializable
{
  String applicationName;
  String description;
  boolean autoEnable;
  /**
   * This is a plain boolean flag, unlike the field of the same name in ZenvizoEa, which holds a
   * full BusinessProcess element with its own flags.
   */
  boolean businessProcess;
  String[] excludeBiSchema;
  RoleMap[] roleMap;
  RtEjbJar[] rtEjbJar;
  RtWar[] rtWar;

  public void setApplicationName(String applicationName) { this.applicationName = applicationName; }
  public String getApplicationName() { return applicationName; }
  public void setDescription(String description) { this.description = description; }
  public String getDescription() { return description; }
  public void setAutoEnable(boolean autoEnable) { this.autoEnable = autoEnable; }
  public boolean getAutoEnable() { return autoEnable; }
  public void setBusinessProcess(boolean businessProcess) { this.businessProcess = businessProcess; }
  public boolean getBusinessProcess() { return businessProcess; }
  public void setExcludeBiSchema(String[] excludeBiSchema) { this.excludeBiSchema = excludeBiSchema; }
  public String[] getExcludeBiSchema() { return excludeBiSchema; }
  public void setRoleMap(RoleMap[] roleMap) { this.roleMap = roleMap; }
  public RoleMap[] getRoleMap() { return roleMap; }
  public void setRtEjbJar(RtEjbJar[] rtEjbJar) { this.rtEjbJar = rtEjbJar; }
  public RtEjbJar[] getRtEjbJar() { return rtEjbJar; }
  public void setRtWar(RtWar[] rtWar) { this.rtWar = rtWar; }
  public RtWar[] getRtWar() { return rtWar; }
}
