/*
 * Supplies the same user and password to every authentication request that java.net passes to this
 * authenticator.
 */
package zenvizo.tools;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers the HTTP authentication requests with one user and password.
 */
public class HttpAuthenticator extends Authenticator
{
  String user;
  String password;

  public HttpAuthenticator(String user, String password)
  {
    this.user = user;
    this.password = password;
  }

  protected PasswordAuthentication getPasswordAuthentication()
  {
    // A null password is sent as an empty one instead of being converted.
    return new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
  }
}
