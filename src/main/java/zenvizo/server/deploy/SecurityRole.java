package zenvizo.server.deploy;

/**
 * The <security-role> element of the descriptors.
 */
public class SecurityRole implements java.io.Serializable
{
  String roleName;

  public void setRoleName(String roleName) { this.roleName = roleName; }
  public String getRoleName() { return roleName; }
}
