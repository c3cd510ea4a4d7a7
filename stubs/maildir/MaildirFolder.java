/*
 * Lists the files of cur, then of new, each sorted by name, once at open, and reads message n from
 * file n-1; appends go to tmp and are then renamed into new.
 */
package maildir;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * Stand-in (see MaildirStore): the inbox of a maildir folder. Its messages
 * are the files of new and cur, oldest first, numbered from 1; an appended
 * message is written in tmp and then moved into new.
 */
public class MaildirFolder extends Folder
{
  File dir;
  String name;
  boolean open;
  List files = new ArrayList();

  MaildirFolder(MaildirStore store, String path, String name)
  {
    super(store);
    this.dir = new File(path);
    this.name = name;
  }

  public String getName() { return name; }
  public String getFullName() { return name; }
  public Folder getParent() { return null; }
  public boolean exists() { return new File(dir, "new").isDirectory(); }
  public Folder[] list(String pattern) { return new Folder[0]; }
  public char getSeparator() { return '/'; }
  public int getType() { return HOLDS_MESSAGES; }
  public boolean hasNewMessages() { return exists() && new File(dir, "new").list().length > 0; }
  public Folder getFolder(String n) throws MessagingException { return store.getFolder(n); }
  public boolean delete(boolean recurse) { return false; }
  public boolean renameTo(Folder f) { return false; }
  public boolean isOpen() { return open; }
  public Flags getPermanentFlags() { return new Flags(); }
  /**
   * Removes nothing and returns no messages, unlike a JavaMail folder, whose expunge removes the
   * messages flagged as deleted.
   */
  public Message[] expunge() { return new Message[0]; }

  public boolean create(int type)
  {
    new File(dir, "tmp").mkdirs();
    new File(dir, "cur").mkdirs();
    return new File(dir, "new").mkdirs() || exists();
  }

  public void open(int mode) throws MessagingException
  {
    if (!exists())
      throw new MessagingException(dir + ": not a maildir");
    files.clear();
    for (String sub : new String[] {"cur", "new"})
    {
      File[] f = new File(dir, sub).listFiles();
      Arrays.sort(f);
      files.addAll(Arrays.asList(f));
    }
    open = true;
  }

  public void close(boolean expunge)
  {
    // Throws nothing when the folder is not open, unlike the JavaMail contract, which throws
    // IllegalStateException then.
    open = false;
  }

  public int getMessageCount()
  {
    return files.size();
  }

  public Message getMessage(int n) throws MessagingException
  {
    if (!open)
      throw new IllegalStateException("folder not open");
    if (n < 1 || n > files.size())
      throw new IndexOutOfBoundsException("message " + n + " of " + files.size());
    try (InputStream in = new FileInputStream((File)files.get(n - 1)))
    {
      return new MimeMessage(((MaildirStore)store).session(), in);
    }
    catch (java.io.IOException x)
    {
      throw new MessagingException(x.toString(), x);
    }
  }

  public void appendMessages(Message[] msgs) throws MessagingException
  {
    if (!exists() && !(((MaildirStore)store).autoCreate() && create(HOLDS_MESSAGES)))
      throw new MessagingException(dir + ": not a maildir");
    for (int i = 0; i < msgs.length; i++)
    {
      String unique = System.currentTimeMillis() + "." + System.nanoTime() + ".zenvizo";
      File tmp = new File(dir, "tmp/" + unique);
      try (OutputStream out = new FileOutputStream(tmp))
      {
        msgs[i].writeTo(out);
      }
      catch (java.io.IOException x)
      {
        throw new MessagingException(x.toString(), x);
      }
      tmp.renameTo(new File(dir, "new/" + unique));
    }
  }
}
