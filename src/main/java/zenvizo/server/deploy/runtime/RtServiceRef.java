/*
 * Binds one service-ref name to a JNDI name, with both strings null until set; RtEjb and
 * RtMessageDriven hold arrays of these.
 */
package zenvizo.server.deploy.runtime;

/**
 * The <rt-service-ref> element of the descriptors.
 */
public class RtServiceRef implements java.io.Serializable
{
  String serviceRefName;
  String jndiName;

  public void setServiceRefName(String serviceRefName) { this.serviceRefName = serviceRefName; }
  public String getServiceRefName() { return serviceRefName; }
  public void setJndiName(String jndiName) { this.jndiName = jndiName; }
  public String getJndiName() { return jndiName; }
}
