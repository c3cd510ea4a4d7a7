package zenvizo.jms.gw;

import java.io.Serializable;

/**
 * An end of a gateway of the JMS server: its URL, or for a mail box its
 * protocol, host, port (-1 for the protocol's own) and user, and the address
 * that the gateway writes to.
 */
public class MailEndpointDefinition implements Serializable
{
  String url;
  String proto;
  String host;
  int port = -1;
  String user;
  String to;

  public void setUrl(String s) { url = s; }
  public String getUrl() { return url; }
  public void setProto(String s) { proto = s; }
  public String getProto() { return proto; }
  public void setHost(String s) { host = s; }
  public String getHost() { return host; }
  public void setPort(int p) { port = p; }
  public int getPort() { return port; }
  public void setUser(String s) { user = s; }
  public String getUser() { return user; }
  public void setTo(String s) { to = s; }
  public String getTo() { return to; }
}
