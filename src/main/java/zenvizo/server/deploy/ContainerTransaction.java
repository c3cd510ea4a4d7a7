/*
 * Serializable bean tying one transaction attribute string to the array of EjbMethod entries it
 * applies to; both fields are stored and returned unchanged by their accessors.
 */
package zenvizo.server.deploy;

/**
 * The <container-transaction> element of the descriptors.
 */
public class ContainerTransaction implements java.io.Serializable
{
  EjbMethod[] method;
  String transAttribute;

  public void setMethod(EjbMethod[] method) { this.method = method; }
  public EjbMethod[] getMethod() { return method; }
  public void setTransAttribute(String transAttribute) { this.transAttribute = transAttribute; }
  public String getTransAttribute() { return transAttribute; }
}
