/*
 * Serializable bean for one authentication mechanism: the mechanism type and the credential
 * interface name, both kept as plain strings exactly as set, null until a setter runs.
 */
package zenvizo.server.deploy;

/**
 * The <authentication-mechanism> element of the descriptors.
 */
public class AuthenticationMechanism implements java.io.Serializable
{
  String authenticationMechanismType;
  String credentialInterface;

  public void setAuthenticationMechanismType(String authenticationMechanismType) { this.authenticationMechanismType = authenticationMechanismType; }
  public String getAuthenticationMechanismType() { return authenticationMechanismType; }
  public void setCredentialInterface(String credentialInterface) { this.credentialInterface = credentialInterface; }
  public String getCredentialInterface() { return credentialInterface; }
}
