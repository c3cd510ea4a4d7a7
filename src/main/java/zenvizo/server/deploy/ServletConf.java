/*
 * Serializable bean for one servlet: its name, its implementation class name and its InitParam
 * array, all stored and returned unchanged; the array is null when no init parameter was set.
 */
package zenvizo.server.deploy;

/**
 * The <servlet> element of web.xml.
 */
public class ServletConf implements java.io.Serializable
{
  String servletName;
  String servletClass;
  InitParam[] initParam;

  public void setServletName(String servletName) { this.servletName = servletName; }
  public String getServletName() { return servletName; }
  public void setServletClass(String servletClass) { this.servletClass = servletClass; }
  public String getServletClass() { return servletClass; }
  public void setInitParam(InitParam[] initParam) { this.initParam = initParam; }
  public InitParam[] getInitParam() { return initParam; }
}
