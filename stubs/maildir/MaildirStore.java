package maildir;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

/**
 * Stand-in for the maildir JavaMail provider (javamaildir) that
 * util.SimpleMaildir opens as "maildir:path", an outside library that no
 * registry serves. A store over one maildir folder (new, cur and tmp under
 * path), registered by META-INF/javamail.providers.
 */
public class MaildirStore extends Store
{
  String path;

  public MaildirStore(Session session, URLName url)
  {
    super(session, url);
    String s = url.toString();
    path = s.substring(s.indexOf(':') + 1);
  }

  protected boolean protocolConnect(String host, int port, String user, String password)
  {
    return true;
  }

  public Folder getDefaultFolder() throws MessagingException
  {
    return getFolder("INBOX");
  }

  public Folder getFolder(String name) throws MessagingException
  {
    return new MaildirFolder(this, path, name);
  }

  public Folder getFolder(URLName url) throws MessagingException
  {
    return getFolder(url.getFile());
  }

  Session session()
  {
    return session;
  }

  boolean autoCreate()
  {
    return "true".equals(session.getProperty("mail.store.maildir.autocreatedir"));
  }
}
