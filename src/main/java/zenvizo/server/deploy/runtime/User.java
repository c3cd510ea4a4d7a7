/*
 * Describes one user: a name, a password in plain and encrypted form, and a list of parameter
 * strings. Principals finds users through getName() and appends them with add(User), so the name
 * is what identifies a user.
 */
package zenvizo.server.deploy.runtime;

/**
 * The <user> element of the descriptors.
 */
public class User implements java.io.Serializable
{
  String name;
  String password;
  String encryptedPassword;
  String[] parameters;

  public void setName(String name) { this.name = name; }
  public String getName() { return name; }
  public void setPassword(String password) { this.password = password; }
  public String getPassword() { return password; }
  public void setEncryptedPassword(String encryptedPassword) { this.encryptedPassword = encryptedPassword; }
  public String getEncryptedPassword() { return encryptedPassword; }
  public void setParameters(String[] parameters) { this.parameters = parameters; }
  public String[] getParameters() { return parameters; }
}
