/*
 * Serializable bean for one environment entry: name, type name and value, all kept as text. Unlike
 * ConfigProperty it does no conversion, so a caller must turn the value into the named type
 * itself.
 */
package zenvizo.server.deploy;

/**
 * The <env-entry> element of the descriptors.
 */
public class EnvEntry implements java.io.Serializable
{
  String envEntryName;
  String envEntryType;
  String envEntryValue;

  public void setEnvEntryName(String envEntryName) { this.envEntryName = envEntryName; }
  public String getEnvEntryName() { return envEntryName; }
  public void setEnvEntryType(String envEntryType) { this.envEntryType = envEntryType; }
  public String getEnvEntryType() { return envEntryType; }
  public void setEnvEntryValue(String envEntryValue) { this.envEntryValue = envEntryValue; }
  public String getEnvEntryValue() { return envEntryValue; }
}
