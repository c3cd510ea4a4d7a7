package zenvizo.server.resource;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Answers the mail server's authentication with the user and password of
 * the server's SMTP resource.
 */
public class ContainerAuthenticator extends Authenticator
{
  String user;
  String password;

  public ContainerAuthenticator(String user, String password)
  {
    this.user = user;
    this.password = password;
  }

  protected PasswordAuthentication getPasswordAuthentication()
  {
    return new PasswordAuthentication(user, password);
  }
}
