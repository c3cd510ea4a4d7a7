package zenvizo.connector.cci;

import java.io.Serializable;

import javax.resource.cci.ConnectionSpec;

/**
 * The connection spec of the connectors: the user, password and allocation
 * timeout (ms) of a connection request.
 */
public class SessConnectionSpec implements ConnectionSpec, Serializable
{
  String userName;
  String password;
  String allocationTimeout;

  public void setUserName(String userName) { this.userName = userName; }
  public String getUserName() { return userName; }

  public void setPassword(String password) { this.password = password; }
  public String getPassword() { return password; }

  public void setAllocationTimeout(int timeout) { allocationTimeout = Integer.toString(timeout); }
  public String getAllocationTimeout() { return allocationTimeout; }
}
