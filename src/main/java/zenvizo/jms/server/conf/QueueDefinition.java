package zenvizo.jms.server.conf;

import java.io.Serializable;

/**
 * A queue of the JMS server: its name and the folder that keeps its messages.
 */
public class QueueDefinition implements Serializable
{
  String name;
  String path;

  public void setName(String s) { name = s; }
  public String getName() { return name; }
  public void setPath(String s) { path = s; }
  public String getPath() { return path; }
}
