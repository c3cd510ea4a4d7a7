package zenvizo.server.deploy;

/**
 * The <web> element of the descriptors.
 */
public class Web implements java.io.Serializable
{
  String webUri;

  public void setWebUri(String webUri) { this.webUri = webUri; }
  public String getWebUri() { return webUri; }
}
