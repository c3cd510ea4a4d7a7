package zenvizo.server.deploy.runtime;

/**
 * The <rt-war> element of the descriptors.
 */
public class RtWar implements java.io.Serializable
{
  RtWeb rtWeb;

  public void setRtWeb(RtWeb rtWeb) { this.rtWeb = rtWeb; }
  public RtWeb getRtWeb() { return rtWeb; }
}
