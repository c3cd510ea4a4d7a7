/*
 * Serializable wrapper around the single Messageadapter of the inbound part of a resource adapter,
 * null when none was set.
 */
package zenvizo.server.deploy;

/**
 * The <inbound-resourceadapter> element of the descriptors.
 */
public class InboundResourceadapter implements java.io.Serializable
{
  Messageadapter messageadapter;

  public void setMessageadapter(Messageadapter messageadapter) { this.messageadapter = messageadapter; }
  public Messageadapter getMessageadapter() { return messageadapter; }
}
