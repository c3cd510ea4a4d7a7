/*
 * Collects the resources of resources.xml by kind: plain and XA JDBC resources, JMS servers,
 * service resources and SMTP settings. getJms(String) matches on the JMS name, while
 * getJdbcSource(String) searches the sources of every JDBC resource by JNDI name.
 */
package zenvizo.server.deploy.runtime;

/**
 * The resources of resources.xml.
 */
public class Resources implements java.io.Serializable
{
  JdbcResource[] jdbcResource;
  JdbcResource[] jdbcXaResource;
  Jms[] jms;
  ServiceResource[] serviceResource;
  Smtp[] smtp;

  public void setJdbcResource(JdbcResource[] jdbcResource) { this.jdbcResource = jdbcResource; }
  public JdbcResource[] getJdbcResource() { return jdbcResource; }
  public void setJdbcXaResource(JdbcResource[] jdbcXaResource) { this.jdbcXaResource = jdbcXaResource; }
  public JdbcResource[] getJdbcXaResource() { return jdbcXaResource; }
  public void setJms(Jms[] jms) { this.jms = jms; }
  public Jms[] getJms() { return jms; }
  public void setServiceResource(ServiceResource[] serviceResource) { this.serviceResource = serviceResource; }
  public ServiceResource[] getServiceResource() { return serviceResource; }
  public void setSmtp(Smtp[] smtp) { this.smtp = smtp; }
  public Smtp[] getSmtp() { return smtp; }

  /**
   * @return the JMS server whose name is name, or null
   */
  public Jms getJms(String name)
  {
    // A null jms array gives null, and when names are duplicated the first match wins.
    for (int i = 0; jms != null && i < jms.length; i++)
    {
      if (name.equals(jms[i].getName()))
      {
        return jms[i];
      }
    }
    return null;
  }

  /**
   * @return the source of that jndi-name among all the JDBC resources, or null
   */
  public JdbcSource getJdbcSource(String name)
  {
    // Plain resources are searched before XA ones, so if both declare the same jndi-name the plain
    // source wins. A null array on either side is skipped by the inner loop's guard.
    JdbcResource[][] res = {jdbcResource, jdbcXaResource};
    for (int i = 0; i < res.length; i++)
    {
      for (int j = 0; res[i] != null && j < res[i].length; j++)
      {
        JdbcSource src = res[i][j].getJdbcSource(name);
        if (src != null)
        {
          return src;
        }
      }
    }
    return null;
  }
}
