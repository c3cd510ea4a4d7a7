/*
 * Serializable root bean of a connector descriptor: descriptive text, the EIS type and the adapter
 * version as strings, and the single Resourceadapter that holds the adapter class, its config
 * properties and the inbound and outbound parts. Accessors are plain field access.
 */
package zenvizo.server.deploy;

/**
 * The <connector> root of ra.xml.
 */
public class Connector implements java.io.Serializable
{
  String description;
  String displayName;
  String eisType;
  /**
   * Kept as text; nothing here parses or compares it.
   */
  String resourceadapterVersion;
  Resourceadapter resourceadapter;

  public void setDescription(String description) { this.description = description; }
  public String getDescription() { return description; }
  public void setDisplayName(String displayName) { this.displayName = displayName; }
  public String getDisplayName() { return displayName; }
  public void setEisType(String eisType) { this.eisType = eisType; }
  public String getEisType() { return eisType; }
  public void setResourceadapterVersion(String resourceadapterVersion) { this.resourceadapterVersion = resourceadapterVersion; }
  public String getResourceadapterVersion() { return resourceadapterVersion; }
  public void setResourceadapter(Resourceadapter resourceadapter) { this.resourceadapter = resourceadapter; }
  public Resourceadapter getResourceadapter() { return resourceadapter; }
}
