/*
 * Describes one EJB jar at runtime: its name, its display name and an ejb type string, with bean
 * settings in rtEjb and message-driven bean settings in rtMessageDriven. EnterpriseApplication
 * holds an array of these.
 */
package zenvizo.server.deploy.runtime;

/**
 * The <rt-ejb-jar> element of the descriptors.
 */
public class RtEjbJar implements java.io.Serializable
{
  String name;
  String displayName;
  String ejbType;
  RtEjb[] rtEjb;
  RtMessageDriven[] rtMessageDriven;

  public void setName(String name) { this.name = name; }
  public String getName() { return name; }
  public void setDisplayName(String displayName) { this.displayName = displayName; }
  public String getDisplayName() { return displayName; }
  public void setEjbType(String ejbType) { this.ejbType = ejbType; }
  public String getEjbType() { return ejbType; }
  public void setRtEjb(RtEjb[] rtEjb) { this.rtEjb = rtEjb; }
  public RtEjb[] getRtEjb() { return rtEjb; }
  public void setRtMessageDriven(RtMessageDriven[] rtMessageDriven) { this.rtMessageDriven = rtMessageDriven; }
  public RtMessageDriven[] getRtMessageDriven() { return rtMessageDriven; }
}
