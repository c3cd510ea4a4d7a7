/*
 * Serializable root bean of ejb-jar.xml holding the description texts, the enterprise beans and
 * the assembly descriptor. getEjb searches the session beans first, then the entity beans, by
 * ejb-name; message-driven beans are not searched because MessageDriven does not extend Bean.
 */
package zenvizo.server.deploy;

/**
 * The <ejb-jar> root of ejb-jar.xml.
 */
public class EjbJar implements java.io.Serializable
{
  String description;
  String displayName;
  EnterpriseBeans enterpriseBeans;
  AssemblyDescriptor assemblyDescriptor;

  public void setDescription(String description) { this.description = description; }
  public String getDescription() { return description; }
  public void setDisplayName(String displayName) { this.displayName = displayName; }
  public String getDisplayName() { return displayName; }
  public void setEnterpriseBeans(EnterpriseBeans enterpriseBeans) { this.enterpriseBeans = enterpriseBeans; }
  public EnterpriseBeans getEnterpriseBeans() { return enterpriseBeans; }
  public void setAssemblyDescriptor(AssemblyDescriptor assemblyDescriptor) { this.assemblyDescriptor = assemblyDescriptor; }
  public AssemblyDescriptor getAssemblyDescriptor() { return assemblyDescriptor; }

  /**
   * @return the session or entity bean of that ejb-name, or null
   */
  public Bean getEjb(String name)
  {
    // Missing enterprise beans or missing lists become null rows, which the inner loop skips.
    Bean[][] beans = {enterpriseBeans == null ? null : enterpriseBeans.getSession(),
                      enterpriseBeans == null ? null : enterpriseBeans.getEntity()};
    for (int i = 0; i < beans.length; i++)
    {
      for (int j = 0; beans[i] != null && j < beans[i].length; j++)
      {
        // The first match wins, so a session bean hides an entity bean of the same name.
        if (name.equals(beans[i][j].getEjbName()))
        {
          return beans[i][j];
        }
      }
    }
    return null;
  }
}
