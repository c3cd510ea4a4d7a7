/*
 * Holds the webservices root: a description, a display name and an array of WebserviceDescription
 * entries, each carrying its own port components. Nothing here validates or copies values, and an
 * unset field reads as null.
 */
package zenvizo.server.deploy;

/**
 * The <webservices> root of webservices.xml.
 */
public class Webservices implements java.io.Serializable
{
  String description;
  WebserviceDescription[] webserviceDescription;
  String displayName;

  public void setDescription(String description) { this.description = description; }
  public String getDescription() { return description; }
  public void setWebserviceDescription(WebserviceDescription[] webserviceDescription) { this.webserviceDescription = webserviceDescription; }
  public WebserviceDescription[] getWebserviceDescription() { return webserviceDescription; }
  public void setDisplayName(String displayName) { this.displayName = displayName; }
  public String getDisplayName() { return displayName; }
}
