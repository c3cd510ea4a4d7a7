/*
 * Maps one role name to the group names and user names it grants, as two string arrays that stay
 * null until set, so an empty map is possible.
 */
package zenvizo.server.deploy.runtime;

/**
 * The <role-map> element of the descriptors.
 */
public class RoleMap implements java.io.Serializable
{
  String roleName;
  String[] group;
  String[] user;

  public void setRoleName(String roleName) { this.roleName = roleName; }
  public String getRoleName() { return roleName; }
  public void setGroup(String[] group) { this.group = group; }
  public String[] getGroup() { return group; }
  public void setUser(String[] user) { this.user = user; }
  public String[] getUser() { return user; }
}
