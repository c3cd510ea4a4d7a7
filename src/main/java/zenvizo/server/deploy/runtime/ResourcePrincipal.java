/*
 * Names the user under which a resource is accessed and carries a password in two fields, plain
 * and encrypted. Nothing here derives one from the other or checks that either is set.
 */
package zenvizo.server.deploy.runtime;

/**
 * The <resource-principal> element of the descriptors.
 */
public class ResourcePrincipal implements java.io.Serializable
{
  String user;
  String password;
  String encryptedPassword;

  public void setUser(String user) { this.user = user; }
  public String getUser() { return user; }
  public void setPassword(String password) { this.password = password; }
  public String getPassword() { return password; }
  public void setEncryptedPassword(String encryptedPassword) { this.encryptedPassword = encryptedPassword; }
  public String getEncryptedPassword() { return encryptedPassword; }
}
