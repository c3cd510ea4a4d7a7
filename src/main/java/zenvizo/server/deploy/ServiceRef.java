/*
 * Serializable bean for one service reference: its name, the service interface name, and the port
 * component references, each a PortComponentRef holding one endpoint interface name. Accessors
 * store and return fields unchanged.
 */
package zenvizo.server.deploy;

/**
 * The <service-ref> element of the descriptors.
 */
public class ServiceRef implements java.io.Serializable
{
  String serviceRefName;
  String serviceInterface;
  PortComponentRef[] portComponentRef;

  public void setServiceRefName(String serviceRefName) { this.serviceRefName = serviceRefName; }
  public String getServiceRefName() { return serviceRefName; }
  public void setServiceInterface(String serviceInterface) { this.serviceInterface = serviceInterface; }
  public String getServiceInterface() { return serviceInterface; }
  public void setPortComponentRef(PortComponentRef[] portComponentRef) { this.portComponentRef = portComponentRef; }
  public PortComponentRef[] getPortComponentRef() { return portComponentRef; }
}
