package zenvizo.server.deploy.runtime;

/**
 * The <mail-config> element of the descriptors.
 */
public class MailConfig implements java.io.Serializable
{
  String mailHost;

  public void setMailHost(String mailHost) { this.mailHost = mailHost; }
  public String getMailHost() { return mailHost; }
}
