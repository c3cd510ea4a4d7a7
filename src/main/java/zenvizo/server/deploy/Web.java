package zenvizo.server.deploy;

/**
 * The <web> element of the descriptors.
 */
public class Web implements java.io.Serializable
{
  String webUri;
  String contextRoot;

  public void setWebUri(String webUri) { this.webUri = webUri; }
  public String getWebUri() { return webUri; }
  public void setContextRoot(String contextRoot) { this.contextRoot = contextRoot; }
  public String getContextRoot() { return contextRoot; }
}
