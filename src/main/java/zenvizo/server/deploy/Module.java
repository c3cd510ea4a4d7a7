/*
 * Serializable bean for one module: the ejb and connector entries as strings and the web entry as
 * a Web object; the accessors store and return each field directly.
 */
package zenvizo.server.deploy;

/**
 * The <module> element of the descriptors.
 */
public class Module implements java.io.Serializable
{
  String ejb;
  String connector;
  Web web;

  public void setEjb(String ejb) { this.ejb = ejb; }
  public String getEjb() { return ejb; }
  public void setConnector(String connector) { this.connector = connector; }
  public String getConnector() { return connector; }
  public void setWeb(Web web) { this.web = web; }
  public Web getWeb() { return web; }
}
