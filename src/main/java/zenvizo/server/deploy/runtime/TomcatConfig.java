package zenvizo.server.deploy.runtime;

/**
 * The <tomcat-config> element of the descriptors.
 */
public class TomcatConfig implements java.io.Serializable
{
  int httpPort;

  public void setHttpPort(int httpPort) { this.httpPort = httpPort; }
  public int getHttpPort() { return httpPort; }
}
