/*
 * Serializable bean holding the single string activationspecClass, which stays null until its
 * setter runs.
 */
package zenvizo.server.deploy;

/**
 * The <activationspec> element of the descriptors.
 */
public class Activationspec implements java.io.Serializable
{
  String activationspecClass;

  public void setActivationspecClass(String activationspecClass) { this.activationspecClass = activationspecClass; }
  public String getActivationspecClass() { return activationspecClass; }
}
