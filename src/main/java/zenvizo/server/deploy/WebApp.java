/*
 * Holds the web-app root: a display name plus arrays of EJB references, servlet configurations and
 * servlet mappings. Setters keep the caller's array rather than a copy, so later edits to that
 * array show here, and an array that is never set stays null.
 */
package zenvizo.server.deploy;

/**
 * The <web-app> root of web.xml.
 */
public class WebApp implements java.io.Serializable
{
  String displayName;
  EjbRef[] ejbRef;
  ServletConf[] servlet;
  ServletMapping[] servletMapping;

  public void setDisplayName(String displayName) { this.displayName = displayName; }
  public String getDisplayName() { return displayName; }
  public void setEjbRef(EjbRef[] ejbRef) { this.ejbRef = ejbRef; }
  public EjbRef[] getEjbRef() { return ejbRef; }
  public void setServlet(ServletConf[] servlet) { this.servlet = servlet; }
  public ServletConf[] getServlet() { return servlet; }
  public void setServletMapping(ServletMapping[] servletMapping) { this.servletMapping = servletMapping; }
  public ServletMapping[] getServletMapping() { return servletMapping; }
}
