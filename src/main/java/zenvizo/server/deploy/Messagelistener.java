/*
 * Serializable bean pairing a message listener type name with its Activationspec; it forms one
 * entry of Messageadapter's array, and both fields are stored and returned as given.
 */
package zenvizo.server.deploy;

/**
 * The <messagelistener> element of the descriptors.
 */
public class Messagelistener implements java.io.Serializable
{
  String messagelistenerType;
  Activationspec activationspec;

  public void setMessagelistenerType(String messagelistenerType) { this.messagelistenerType = messagelistenerType; }
  public String getMessagelistenerType() { return messagelistenerType; }
  public void setActivationspec(Activationspec activationspec) { this.activationspec = activationspec; }
  public Activationspec getActivationspec() { return activationspec; }
}
