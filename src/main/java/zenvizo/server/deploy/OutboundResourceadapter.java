/*
 * Serializable bean for the outbound part of a resource adapter: its connection definitions,
 * authentication mechanisms and reauthentication flag. The arrays are stored and returned as
 * given.
 */
package zenvizo.server.deploy;

/**
 * The <outbound-resourceadapter> element of the descriptors.
 */
public class OutboundResourceadapter implements java.io.Serializable
{
  ConnectionDefinition[] connectionDefinition;
  AuthenticationMechanism[] authenticationMechanism;
  /**
   * Primitive boolean, so it reads false when never set; its getter uses the get prefix, not is.
   */
  boolean reauthenticationSupport;

  public void setConnectionDefinition(ConnectionDefinition[] connectionDefinition) { this.connectionDefinition = connectionDefinition; }
  public ConnectionDefinition[] getConnectionDefinition() { return connectionDefinition; }
  public void setAuthenticationMechanism(AuthenticationMechanism[] authenticationMechanism) { this.authenticationMechanism = authenticationMechanism; }
  public AuthenticationMechanism[] getAuthenticationMechanism() { return authenticationMechanism; }
  public void setReauthenticationSupport(boolean reauthenticationSupport) { this.reauthenticationSupport = reauthenticationSupport; }
  public boolean getReauthenticationSupport() { return reauthenticationSupport; }
}
