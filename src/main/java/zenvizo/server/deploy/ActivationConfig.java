/*
 * Serializable bean holding an array of ActivationConfigProperty entries, read and written through
 * one getter and setter pair.
 */
package zenvizo.server.deploy;

/**
 * The <activation-config> element of the descriptors.
 */
public class ActivationConfig implements java.io.Serializable
{
  /**
   * Null until set; the setter stores the given array itself, not a copy.
   */
  ActivationConfigProperty[] activationConfigProperty;

  public void setActivationConfigProperty(ActivationConfigProperty[] activationConfigProperty) { this.activationConfigProperty = activationConfigProperty; }
  public ActivationConfigProperty[] getActivationConfigProperty() { return activationConfigProperty; }
}
