/*
 * Serializable bean listing the EjbMethod entries that a role name or the unchecked marker applies
 * to; unchecked is held as a string rather than a boolean, so callers decide how to read it.
 */
package zenvizo.server.deploy;

/**
 * The <method-permission> element of the descriptors.
 */
public class MethodPermission implements java.io.Serializable
{
  String roleName;
  String unchecked;
  EjbMethod[] method;

  public void setRoleName(String roleName) { this.roleName = roleName; }
  public String getRoleName() { return roleName; }
  public void setUnchecked(String unchecked) { this.unchecked = unchecked; }
  public String getUnchecked() { return unchecked; }
  public void setMethod(EjbMethod[] method) { this.method = method; }
  public EjbMethod[] getMethod() { return method; }
}
