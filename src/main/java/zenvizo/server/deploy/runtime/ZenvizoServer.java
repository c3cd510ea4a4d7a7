/*
 * Holds the RMI and CORBA registry settings and the Tomcat settings read from a server.xml file.
 * create builds an empty instance and calls configure. configure reads the whole file as text and
 * passes it, with this object as the target, to an XMLJava converter that fills the fields in
 * place.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.convert.XMLJava;
import zenvizo.util.FileContent;

/**
 * The server configuration of conf/server.xml.
 */
public class ZenvizoServer implements java.io.Serializable
{
  RmiObjectRegistry rmiObjectRegistry;
  CosObjectRegistry cosObjectRegistry;
  TomcatConfig tomcatConfig;

  public void setRmiObjectRegistry(RmiObjectRegistry rmiObjectRegistry) { this.rmiObjectRegistry = rmiObjectRegistry; }
  public RmiObjectRegistry getRmiObjectRegistry() { return rmiObjectRegistry; }
  public void setCosObjectRegistry(CosObjectRegistry cosObjectRegistry) { this.cosObjectRegistry = cosObjectRegistry; }
  public CosObjectRegistry getCosObjectRegistry() { return cosObjectRegistry; }
  public void setTomcatConfig(TomcatConfig tomcatConfig) { this.tomcatConfig = tomcatConfig; }
  public TomcatConfig getTomcatConfig() { return tomcatConfig; }

  /**
   * @return the configuration read from the server.xml file of that path
   */
  public static ZenvizoServer create(String path)
    throws java.io.IOException
  {
    ZenvizoServer server = new ZenvizoServer();
    // An unreadable file makes configure throw an IOException, so create then returns no instance
    // at all.
    server.configure(path);
    return server;
  }

  /**
   * reads the server.xml file of that path into this configuration
   */
  public void configure(String path)
    throws java.io.IOException
  {
    XMLJava conv = new XMLJava();
    // Names this package, the one that also holds the runtime element classes such as RtEjbJar and
    // RtConnector.
    conv.setFormat("package.1=zenvizo.server.deploy.runtime");
    conv.convert(FileContent.getContent(path), this);
  }
}
