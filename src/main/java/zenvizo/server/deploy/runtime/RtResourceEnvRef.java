/*
 * Binds one resource-env-ref name to a JNDI name; this pair is the only state, and both strings
 * are null until set.
 */
package zenvizo.server.deploy.runtime;

/**
 * The <rt-resource-env-ref> element of the descriptors.
 */
public class RtResourceEnvRef implements java.io.Serializable
{
  String resourceEnvRefName;
  String jndiName;

  public void setResourceEnvRefName(String resourceEnvRefName) { this.resourceEnvRefName = resourceEnvRefName; }
  public String getResourceEnvRefName() { return resourceEnvRefName; }
  public void setJndiName(String jndiName) { this.jndiName = jndiName; }
  public String getJndiName() { return jndiName; }
}
