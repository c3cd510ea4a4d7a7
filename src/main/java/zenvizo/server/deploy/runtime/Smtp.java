/*
 * Holds SMTP connection settings: host, user, password and port. port is a primitive and reads 0
 * until set, so a missing port cannot be told apart from port 0.
 */
package zenvizo.server.deploy.runtime;

/**
 * The <smtp> element of the descriptors.
 */
public class Smtp implements java.io.Serializable
{
  String host;
  int port;
  String user;
  String password;

  public void setHost(String host) { this.host = host; }
  public String getHost() { return host; }
  public void setPort(int port) { this.port = port; }
  public int getPort() { return port; }
  public void setUser(String user) { this.user = user; }
  public String getUser() { return user; }
  public void setPassword(String password) { this.password = password; }
  public String getPassword() { return password; }
}
