/*
 * Command-line tool that creates a user or changes a user's password in the principals.xml file in
 * the conf folder under the zenvizo.base directory, and can also add the user to the system group.
 * main parses the flags, loads Principals through XMLJava, prompts through getPassword, updates
 * the User and the group, and calls save once at the very end, so save is not reached on any early
 * return or exception. getPassword repeats getMaskedPassword until it gets a non-empty line.
 * getMaskedPassword starts a MaskingThread that keeps overwriting echoed characters on the console
 * while it reads one line byte by byte.
 */
package zenvizo.util;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.util.Arrays;

import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.runtime.Group;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.User;

public class Passwd
{
  public static void main(String[] args) throws Exception
  {
    String cmd = null;
    String user = null;
    boolean admin = false;
    // -c selects create mode; without it the user must already exist and the password is changed.
    // -u takes the next argument as the user name only when one follows, so a trailing -u is
    // ignored. -a asks for membership in the system group, and unknown arguments are skipped.
    for (int i=0; i<args.length; i++)
    {
      if ("-c".equals(args[i]))
      {
        cmd = "create";
      }
      else if ("-u".equals(args[i]) && (i<(args.length-1)))
      {
        user = args[++i];
      }
      else if ("-a".equals(args[i]))
      {
        admin = true;
      }
    }
    // Without a user name nothing is done and the program exits silently.
    if (user == null)
    {
      return;
    }
    Passwd passwd = new Passwd();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    Principals principals = new Principals();
    XMLJava x2j = new XMLJava();
    // new StringBuilder throws NullPointerException when the zenvizo.base system property is
    // unset.
    StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
    sb.append(File.separatorChar).append("conf");
    sb.append(File.separatorChar).append("principals.xml");
    File file = new File(sb.toString());
    principals = (Principals)x2j.convert(FileContent.getContent(file),principals);
    principals.setPath(file.getAbsolutePath());
    User jbuser = null;
    if ("create".equals(cmd))
    {
      if (principals.getUser(user) != null)
      {
        System.out.println("user "+user+" already exists");
        return;
      }
      jbuser = new User();
      jbuser.setName(user);
      // The user is added before any password is read; an EOFException from a prompt propagates
      // out of main before save.
      principals.add(jbuser);
      String pass1 = null;
      String pass2 = null;
      // Both prompts repeat until the two entries match; a non-null pass1 marks a retry, so the
      // mismatch message appears from the second round on.
      do
      {
        if (pass1 != null)
        {
          System.out.println("passwords differs...");
        }
        pass1 = passwd.getPassword(in,"Password");
        pass2 = passwd.getPassword(in,"Re-type");
      }
      while (!pass1.equals(pass2));
      jbuser.setEncryptedPassword(Cipher.crypt("WL",pass1));
      // Only the Cipher.crypt result is kept, and the plain password field is cleared.
      jbuser.setPassword(null);
    }
    else
    {
      jbuser = principals.getUser(user);
      if (jbuser == null)
      {
        System.out.println("user "+user+" does not exists");
        return;
      }
      String pass1 = null;
      String pass2 = passwd.getPassword(in,"Old password");
      String pass;
      // The old password is checked against the stored one: the encrypted form goes through
      // Cipher.decrypt with the same key passed to crypt, otherwise the plain password field is
      // used.
      if (jbuser.getEncryptedPassword() != null)
      {
        pass = Cipher.decrypt("WL",jbuser.getEncryptedPassword());
      }
      else
      {
        pass = jbuser.getPassword();
      }
      if (!pass.equals(pass2))
      {
        System.out.println("Bad password - bye");
        return;
      }
      do
      {
        if (pass1 != null)
        {
          System.out.println("passwords differs...");
        }
        pass1 = passwd.getPassword(in,"New password");
        pass2 = passwd.getPassword(in,"Re-type");
      }
      while (!pass1.equals(pass2));
      jbuser.setEncryptedPassword(Cipher.crypt("WL",pass1));
      jbuser.setPassword(null);
    }
    if (admin)
    {
      Group system = principals.getGroup("system");
      boolean found = false;
      // Membership is a plain array of names, and the loop stops at the first exact match.
      for (int i=0; i<system.getMember().length; i++)
      {
        if (user.equals(system.getMember()[i]))
        {
          found = true;
          break;
        }
      }
      if (!found)
      {
        // add the users to the system
        String[] grp = new String[system.getMember().length+1];
        // The array grows by one; for example, members {"a","b"} and user "c" give {"a","b","c"}.
        System.arraycopy(system.getMember(), 0, grp, 0, system.getMember().length);
        grp[system.getMember().length] = user;
        system.setMember(grp);
      }
    }
    principals.save();
  }

  public String getPassword(BufferedReader in, String label) throws IOException
  {
    char[] password;
    do
    {
      // Reading is done on System.in; an empty line gives null and the prompt is shown again. The
      // result is trimmed, so surrounding spaces are dropped.
      password = getMaskedPassword(System.in,label+" : ");
    }
    while (password == null);
    String line = new String(password);
    return line.trim();
  }

  public char[] getMaskedPassword(InputStream in, String prompt) throws IOException
  {
    // Constructing the MaskingThread prints the prompt; stopMasking is called before the
    // EOFException and before the normal return.
    MaskingThread maskingthread = new MaskingThread(prompt);
    Thread thread = new Thread(maskingthread);
    thread.start();
    //
    // A CR not followed by LF is kept, and the character read after it is
    // pushed back so that it is not lost.
    //
    char[] lineBuffer;
    char[] buf;
    // lineBuffer keeps the current array so it can be overwritten once its contents are copied
    // into a larger one; room counts the free slots.
    buf = lineBuffer = new char[128];
    int room = buf.length;
    int offset = 0;
    LINE_LOOP:
    for (;;)
    {
      int c;
      switch (c = in.read())
      {
      // End of input with nothing read throws EOFException; with characters already read it falls
      // through to the newline case and ends the line.
      case -1:
        if (offset == 0)
        {
          maskingthread.stopMasking();
          throw new EOFException();
        }
      case '\n':
        break LINE_LOOP;
      case '\r':
        // CR LF and CR at end of input both end the line. Any other byte after CR is pushed back,
        // wrapping the stream in a PushbackInputStream the first time, and the CR itself is
        // stored.
        int c2 = in.read();
        if ((c2 == '\n') || (c2 == -1))
        {
          break LINE_LOOP;
        }
        else
        {
          if (!(in instanceof PushbackInputStream))
          {
            in = new PushbackInputStream(in);
          }
          ((PushbackInputStream)in).unread(c2);
          break;
        }
      default:
        break;
      }
      // Growth example: after 128 characters offset is 128 and room drops to -1, so a 256-char
      // array is made and room becomes 127, one slot already counted for the character stored
      // next. The old array is then overwritten with echochar.
      if (--room < 0)
      {
        buf = new char[offset + 128];
        room = buf.length - offset - 1;
        System.arraycopy(lineBuffer, 0, buf, 0, offset);
        Arrays.fill(lineBuffer, maskingthread.echochar);
        lineBuffer = buf;
      }
      buf[offset++] = (char) c;
    }
    maskingthread.stopMasking();
    if (offset == 0)
    {
      return null;
    }
    // The caller gets an exact-length copy and the working buffer is blanked with spaces.
    char[] ret = new char[offset];
    System.arraycopy(buf, 0, ret, 0, offset);
    Arrays.fill(buf, ' ');
    return ret;
  }

  /**
   * Runs as the Runnable of a separate Thread. The stop flag is true while masking should go on;
   * it is volatile so the loop sees stopMasking called from the reading thread.
   */
  class MaskingThread extends Thread
  {
    private volatile boolean stop;
    char echochar = ' ';
    /**
     *@param prompt The prompt displayed to the user
     */
    public MaskingThread(String prompt)
    {
      System.out.print(prompt);
      stop = true;
    }
    /**
     * Begin masking until asked to stop.
     */
    public void run()
    {
      // The loop runs at maximum priority, restored in finally, and every millisecond prints a
      // backspace and the echo character over what the console echoed. An interrupt ends it and
      // keeps the interrupt status set.
      int priority = Thread.currentThread().getPriority();
      Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
      try
      {
        while(stop)
        {
          System.out.print("\b"+echochar);
          try
          {
            Thread.currentThread().sleep(1);
          }
          catch(InterruptedException iex)
          {
            Thread.currentThread().interrupt();
            return;
          }
        }
        return;
      }
      finally
      {
        Thread.currentThread().setPriority(priority);
      }
    }
    /**
     * Instruct the thread to stop masking.
     */
    public void stopMasking()
    {
      stop = false;
    }
  }
}
