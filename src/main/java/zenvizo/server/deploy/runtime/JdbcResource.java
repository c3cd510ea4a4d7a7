package zenvizo.server.deploy.runtime;

/**
 * A JDBC driver or DataSource class and its sources (resources.xml, the descriptors of the sql tools).
 */
public class JdbcResource implements Cloneable, java.io.Serializable
{
  String driver;
  String moduleId;
  JdbcSource[] jdbcSource;

  public void setDriver(String driver) { this.driver = driver; }
  public String getDriver() { return driver; }
  public void setModuleId(String moduleId) { this.moduleId = moduleId; }
  public String getModuleId() { return moduleId; }
  public void setJdbcSource(JdbcSource[] jdbcSource) { this.jdbcSource = jdbcSource; }
  public JdbcSource[] getJdbcSource() { return jdbcSource; }

  /**
   * @return the source whose jndiName is name, or null
   */
  public JdbcSource getJdbcSource(String name)
  {
    for (int i = 0; jdbcSource != null && i < jdbcSource.length; i++)
    {
      if (name.equals(jdbcSource[i].getJndiName()))
      {
        return jdbcSource[i];
      }
    }
    return null;
  }

  public Object clone()
    throws CloneNotSupportedException
  {
    return super.clone();
  }
}
