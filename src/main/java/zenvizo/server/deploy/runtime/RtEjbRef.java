/*
 * Binds one ejb-ref name to a JNDI name; RtEjb, RtMessageDriven and RtWeb each hold arrays of
 * these.
 */
package zenvizo.server.deploy.runtime;

/**
 * The <rt-ejb-ref> element of the descriptors.
 */
public class RtEjbRef implements java.io.Serializable
{
  String ejbRefName;
  String jndiName;

  public void setEjbRefName(String ejbRefName) { this.ejbRefName = ejbRefName; }
  public String getEjbRefName() { return ejbRefName; }
  public void setJndiName(String jndiName) { this.jndiName = jndiName; }
  public String getJndiName() { return jndiName; }
}
