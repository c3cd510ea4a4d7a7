/*
 * Serializable bean for one port component: its name, the handler array, the service endpoint
 * interface and the implementation bean, with each name kept as a string.
 */
package zenvizo.server.deploy;

/**
 * The <port-component> element of the descriptors.
 */
public class PortComponent implements java.io.Serializable
{
  String portComponentName;
  /**
   * Null when no handler was set; the array is shared with the caller.
   */
  Handler[] handler;
  String serviceEndpointInterface;
  String serviceImplBean;

  public void setPortComponentName(String portComponentName) { this.portComponentName = portComponentName; }
  public String getPortComponentName() { return portComponentName; }
  public void setHandler(Handler[] handler) { this.handler = handler; }
  public Handler[] getHandler() { return handler; }
  public void setServiceEndpointInterface(String serviceEndpointInterface) { this.serviceEndpointInterface = serviceEndpointInterface; }
  public String getServiceEndpointInterface() { return serviceEndpointInterface; }
  public void setServiceImplBean(String serviceImplBean) { this.serviceImplBean = serviceImplBean; }
  public String getServiceImplBean() { return serviceImplBean; }
}
