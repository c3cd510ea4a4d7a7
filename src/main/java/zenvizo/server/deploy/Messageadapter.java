/*
 * Serializable holder of the messagelistener array of an inbound adapter; the array is stored and
 * returned as given, null when unset.
 */
package zenvizo.server.deploy;

/**
 * The <messageadapter> element of the descriptors.
 */
public class Messageadapter implements java.io.Serializable
{
  Messagelistener[] messagelistener;

  public void setMessagelistener(Messagelistener[] messagelistener) { this.messagelistener = messagelistener; }
  public Messagelistener[] getMessagelistener() { return messagelistener; }
}
