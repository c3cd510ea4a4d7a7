/*
 * Serializable bean holding only the service endpoint interface name of a port component
 * reference, stored and returned as given.
 */
package zenvizo.server.deploy;

/**
 * The <port-component-ref> element of the descriptors.
 */
public class PortComponentRef implements java.io.Serializable
{
  String serviceEndpointInterface;

  public void setServiceEndpointInterface(String serviceEndpointInterface) { this.serviceEndpointInterface = serviceEndpointInterface; }
  public String getServiceEndpointInterface() { return serviceEndpointInterface; }
}
