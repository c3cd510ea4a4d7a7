package zenvizo.server.deploy.runtime;

/**
 * The <rt-war> element of the descriptors.
 */
public class RtWar implements java.io.Serializable
{
  String name;
  String contextRoot;
  RtWeb rtWeb;

  public void setName(String name) { this.name = name; }
  public String getName() { return name; }
  public void setContextRoot(String contextRoot) { this.contextRoot = contextRoot; }
  public String getContextRoot() { return contextRoot; }
  public void setRtWeb(RtWeb rtWeb) { this.rtWeb = rtWeb; }
  public RtWeb getRtWeb() { return rtWeb; }
}
