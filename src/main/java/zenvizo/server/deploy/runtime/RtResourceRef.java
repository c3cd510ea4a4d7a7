/*
 * Binds one resource-ref name to a JNDI name and may add a MailConfig with a mail host and a
 * ResourcePrincipal with a user and password. Either extra part stays null when not given.
 */
package zenvizo.server.deploy.runtime;

/**
 * The <rt-resource-ref> element of the descriptors.
 */
public class RtResourceRef implements java.io.Serializable
{
  String resRefName;
  String jndiName;
  MailConfig mailConfig;
  ResourcePrincipal resourcePrincipal;

  public void setResRefName(String resRefName) { this.resRefName = resRefName; }
  public String getResRefName() { return resRefName; }
  public void setJndiName(String jndiName) { this.jndiName = jndiName; }
  public String getJndiName() { return jndiName; }
  public void setMailConfig(MailConfig mailConfig) { this.mailConfig = mailConfig; }
  public MailConfig getMailConfig() { return mailConfig; }
  public void setResourcePrincipal(ResourcePrincipal resourcePrincipal) { this.resourcePrincipal = resourcePrincipal; }
  public ResourcePrincipal getResourcePrincipal() { return resourcePrincipal; }
}
