/*
 * Carries a session type and a service endpoint as plain strings on top of Bean, each setter
 * storing its argument as given for its getter to return.
 */
package zenvizo.server.deploy;

/**
 * The <session> element of the descriptors.
 */
public class Session extends Bean
{
  String sessionType;
  String serviceEndpoint;

  public void setSessionType(String sessionType) { this.sessionType = sessionType; }
  public String getSessionType() { return sessionType; }
  public void setServiceEndpoint(String serviceEndpoint) { this.serviceEndpoint = serviceEndpoint; }
  public String getServiceEndpoint() { return serviceEndpoint; }
}
