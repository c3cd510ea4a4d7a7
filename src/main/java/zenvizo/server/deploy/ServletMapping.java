/*
 * Serializable bean pairing a servlet name with one URL pattern; both are plain strings stored as
 * set, and nothing here checks that the servlet exists.
 */
package zenvizo.server.deploy;

/**
 * The <servlet-mapping> element of the descriptors.
 */
public class ServletMapping implements java.io.Serializable
{
  String servletName;
  String urlPattern;

  public void setServletName(String servletName) { this.servletName = servletName; }
  public String getServletName() { return servletName; }
  public void setUrlPattern(String urlPattern) { this.urlPattern = urlPattern; }
  public String getUrlPattern() { return urlPattern; }
}
