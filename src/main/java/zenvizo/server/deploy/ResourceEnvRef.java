/*
 * Serializable bean for one resource environment reference: its name and the type name of the
 * referenced object, both strings stored and returned unchanged by their accessors.
 */
package zenvizo.server.deploy;

/**
 * The <resource-env-ref> element of the descriptors.
 */
public class ResourceEnvRef implements java.io.Serializable
{
  String resourceEnvRefName;
  String resourceEnvRefType;

  public void setResourceEnvRefName(String resourceEnvRefName) { this.resourceEnvRefName = resourceEnvRefName; }
  public String getResourceEnvRefName() { return resourceEnvRefName; }
  public void setResourceEnvRefType(String resourceEnvRefType) { this.resourceEnvRefType = resourceEnvRefType; }
  public String getResourceEnvRefType() { return resourceEnvRefType; }
}
