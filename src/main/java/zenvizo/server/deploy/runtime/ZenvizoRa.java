package zenvizo.server.deploy.runtime;

/**
 * The <zenvizo-ra> root of zenvizo-ra.xml.
 */
public class ZenvizoRa implements java.io.Serializable
{
  RtConnector[] rtConnector;

  public void setRtConnector(RtConnector[] rtConnector) { this.rtConnector = rtConnector; }
  public RtConnector[] getRtConnector() { return rtConnector; }

  /**
   * @return the connector whose jndiName is name, or null
   */
  public RtConnector getRtConnector(String name)
  {
    for (int i = 0; rtConnector != null && i < rtConnector.length; i++)
    {
      if (name.equals(rtConnector[i].getJndiName()))
      {
        return rtConnector[i];
      }
    }
    return null;
  }
}
