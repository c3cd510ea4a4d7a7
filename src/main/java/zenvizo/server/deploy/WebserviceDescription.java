/*
 * Describes one web service: its name, the path of its WSDL file as a string, and the array of its
 * port components. Fields start null and the array is kept by reference, so callers must check for
 * null before iterating it.
 */
package zenvizo.server.deploy;

/**
 * The <webservice-description> element of the descriptors.
 */
public class WebserviceDescription implements java.io.Serializable
{
  String webserviceDescriptionName;
  String wsdlFile;
  PortComponent[] portComponent;

  public void setWebserviceDescriptionName(String webserviceDescriptionName) { this.webserviceDescriptionName = webserviceDescriptionName; }
  public String getWebserviceDescriptionName() { return webserviceDescriptionName; }
  public void setWsdlFile(String wsdlFile) { this.wsdlFile = wsdlFile; }
  public String getWsdlFile() { return wsdlFile; }
  public void setPortComponent(PortComponent[] portComponent) { this.portComponent = portComponent; }
  public PortComponent[] getPortComponent() { return portComponent; }
}
