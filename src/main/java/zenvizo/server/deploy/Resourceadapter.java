/*
 * Serializable bean for the resourceadapter part of a connector: the adapter class name, its
 * config properties and the optional outbound and inbound parts. ConfigProperty.configure can
 * apply the config properties to an adapter instance, calling its setters by name.
 */
package zenvizo.server.deploy;

/**
 * The <resourceadapter> element of the descriptors.
 */
public class Resourceadapter implements java.io.Serializable
{
  String resourceadapterClass;
  ConfigProperty[] configProperty;
  /**
   * Either part may be null when it was never set.
   */
  OutboundResourceadapter outboundResourceadapter;
  InboundResourceadapter inboundResourceadapter;

  public void setResourceadapterClass(String resourceadapterClass) { this.resourceadapterClass = resourceadapterClass; }
  public String getResourceadapterClass() { return resourceadapterClass; }
  public void setConfigProperty(ConfigProperty[] configProperty) { this.configProperty = configProperty; }
  public ConfigProperty[] getConfigProperty() { return configProperty; }
  public void setOutboundResourceadapter(OutboundResourceadapter outboundResourceadapter) { this.outboundResourceadapter = outboundResourceadapter; }
  public OutboundResourceadapter getOutboundResourceadapter() { return outboundResourceadapter; }
  public void setInboundResourceadapter(InboundResourceadapter inboundResourceadapter) { this.inboundResourceadapter = inboundResourceadapter; }
  public InboundResourceadapter getInboundResourceadapter() { return inboundResourceadapter; }
}
