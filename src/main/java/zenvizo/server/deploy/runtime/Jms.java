/*
 * Groups the connection factories and destinations of one JMS server under a name and a module id.
 * Resources finds a Jms by its name, and getJmsDestination(String) then finds a destination inside
 * it.
 */
package zenvizo.server.deploy.runtime;

/**
 * The <jms> element of the descriptors.
 */
public class Jms implements java.io.Serializable
{
  String name;
  String moduleId;
  JmsConnectionFactory[] jmsConnectionFactory;
  JmsDestination[] jmsDestination;

  public void setName(String name) { this.name = name; }
  public String getName() { return name; }
  public void setModuleId(String moduleId) { this.moduleId = moduleId; }
  public String getModuleId() { return moduleId; }
  public void setJmsConnectionFactory(JmsConnectionFactory[] jmsConnectionFactory) { this.jmsConnectionFactory = jmsConnectionFactory; }
  public JmsConnectionFactory[] getJmsConnectionFactory() { return jmsConnectionFactory; }
  public void setJmsDestination(JmsDestination[] jmsDestination) { this.jmsDestination = jmsDestination; }
  public JmsDestination[] getJmsDestination() { return jmsDestination; }

  /**
   * @return the destination whose name is name, or null
   */
  public JmsDestination getJmsDestination(String name)
  {
    // Linear scan in array order that returns null for a null array. name must be non-null because
    // it is the receiver of equals, and when names are duplicated the first entry wins.
    for (int i = 0; jmsDestination != null && i < jmsDestination.length; i++)
    {
      if (name.equals(jmsDestination[i].getName()))
      {
        return jmsDestination[i];
      }
    }
    return null;
  }
}
