/*
 * Serializable bean holding one name and one value as two plain strings, each with its own getter
 * and setter.
 */
package zenvizo.server.deploy;

/**
 * The <activation-config-property> element of the descriptors.
 */
public class ActivationConfigProperty implements java.io.Serializable
{
  /**
   * Both fields stay null until their setters run, and nothing checks that a name is set together
   * with a value.
   */
  String activationConfigPropertyName;
  String activationConfigPropertyValue;

  public void setActivationConfigPropertyName(String activationConfigPropertyName) { this.activationConfigPropertyName = activationConfigPropertyName; }
  public String getActivationConfigPropertyName() { return activationConfigPropertyName; }
  public void setActivationConfigPropertyValue(String activationConfigPropertyValue) { this.activationConfigPropertyValue = activationConfigPropertyValue; }
  public String getActivationConfigPropertyValue() { return activationConfigPropertyValue; }
}
