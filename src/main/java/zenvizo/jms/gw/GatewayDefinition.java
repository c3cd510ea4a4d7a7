package zenvizo.jms.gw;

import java.io.Serializable;

/**
 * A gateway of the JMS server: it reads the messages of one end (an FTP,
 * CIFS or HTTP location, a mail box) into a queue, or writes them out to it.
 */
public class GatewayDefinition implements Serializable
{
  String name;
  MailEndpointDefinition readFrom;
  MailEndpointDefinition writeTo;

  public void setName(String s) { name = s; }
  public String getName() { return name; }
  public void setReadFrom(MailEndpointDefinition e) { readFrom = e; }
  public MailEndpointDefinition getReadFrom() { return readFrom; }
  public void setWriteTo(MailEndpointDefinition e) { writeTo = e; }
  public MailEndpointDefinition getWriteTo() { return writeTo; }
}
