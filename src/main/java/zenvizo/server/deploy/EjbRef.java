/*
 * Serializable bean for one EJB reference: its name, its type, the home and remote interface names
 * and the ejb-link text, all plain strings stored and returned as set.
 */
package zenvizo.server.deploy;

/**
 * The <ejb-ref> element of the descriptors.
 */
public class EjbRef implements java.io.Serializable
{
  /**
   * Nothing here checks that the name is unique among a bean's references.
   */
  String ejbRefName;
  String ejbRefType;
  String home;
  String remote;
  String ejbLink;

  public void setEjbRefName(String ejbRefName) { this.ejbRefName = ejbRefName; }
  public String getEjbRefName() { return ejbRefName; }
  public void setEjbRefType(String ejbRefType) { this.ejbRefType = ejbRefType; }
  public String getEjbRefType() { return ejbRefType; }
  public void setHome(String home) { this.home = home; }
  public String getHome() { return home; }
  public void setRemote(String remote) { this.remote = remote; }
  public String getRemote() { return remote; }
  public void setEjbLink(String ejbLink) { this.ejbLink = ejbLink; }
  public String getEjbLink() { return ejbLink; }
}
