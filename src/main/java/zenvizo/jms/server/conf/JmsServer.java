package zenvizo.jms.server.conf;

import java.io.Serializable;

import zenvizo.jms.gw.GatewayDefinition;

/**
 * The configuration of the product's JMS server (jeefs.xml): its queues and
 * its gateways.
 */
public class JmsServer implements Serializable
{
  QueueDefinition[] queueDefinition;
  GatewayDefinition[] gatewayDefinition;

  public void setQueueDefinition(QueueDefinition[] q) { queueDefinition = q; }
  public QueueDefinition[] getQueueDefinition() { return queueDefinition; }
  public void setGatewayDefinition(GatewayDefinition[] g) { gatewayDefinition = g; }
  public GatewayDefinition[] getGatewayDefinition() { return gatewayDefinition; }

  /**
   * @return the queue of that name, or null
   */
  public QueueDefinition getQueueDefinition(String name)
  {
    for (int i = 0; queueDefinition != null && i < queueDefinition.length; i++)
      if (name.equals(queueDefinition[i].getName()))
        return queueDefinition[i];
    return null;
  }

  /**
   * @return the gateway of that name, or null
   */
  public GatewayDefinition getGatewayDefinition(String name)
  {
    for (int i = 0; gatewayDefinition != null && i < gatewayDefinition.length; i++)
      if (name.equals(gatewayDefinition[i].getName()))
        return gatewayDefinition[i];
    return null;
  }
}
