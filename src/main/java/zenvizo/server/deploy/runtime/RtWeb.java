package zenvizo.server.deploy.runtime;

/**
 * The <rt-web> element of the descriptors.
 */
public class RtWeb implements java.io.Serializable
{
  RtEjbRef[] rtEjbRef;

  public void setRtEjbRef(RtEjbRef[] rtEjbRef) { this.rtEjbRef = rtEjbRef; }
  public RtEjbRef[] getRtEjbRef() { return rtEjbRef; }
}
