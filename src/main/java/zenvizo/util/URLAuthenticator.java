/*
 * Authenticator that answers every credential request with the same user name and password given
 * at construction.
 */
package zenvizo.util;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class URLAuthenticator extends Authenticator {
	String user;
	char[] password;

public URLAuthenticator(String username, String pass) {
	user = username;
	if (pass != null)
		password = pass.toCharArray();
}

protected PasswordAuthentication getPasswordAuthentication() {
	return new PasswordAuthentication(user, password);
}
}
