/*
 * Serializable name and value pair of text, as listed in ServletConf; both fields are stored and
 * returned unchanged, with no type conversion.
 */
package zenvizo.server.deploy;

/**
 * The <init-param> element of the descriptors.
 */
public class InitParam implements java.io.Serializable
{
  String paramName;
  String paramValue;

  public void setParamName(String paramName) { this.paramName = paramName; }
  public String getParamName() { return paramName; }
  public void setParamValue(String paramValue) { this.paramValue = paramValue; }
  public String getParamValue() { return paramValue; }
}
