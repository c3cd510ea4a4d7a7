/*
 * Builds a multi-line text report about the running server: date, operating system, Java VM, the
 * zenvizo.home and zenvizo.base properties, each entry of a bundled version properties resource,
 * the host address and name, and an identifier. `main` prints the report for an optional address
 * argument. Each call to the two-argument `preth` first stores its boxed choice in the static
 * `box` field. `format` reads that field, so the flag set at the start of the call decides whether
 * every line is padded and closed with a right-hand border.
 */
package zenvizo.install;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import zenvizo.util.Cipher;
import zenvizo.util.FileContent;

public class Preth {

  /**
   * Every line break in the report uses the platform separator.
   */
  static String nl = System.getProperty ("line.separator");

  /**
   * Shared by `preth` and `format`, and overwritten by each call of the two-argument `preth`.
   */
  static boolean box = true;

  /** Standard main for static preth. */
  public static void main (String[] args) {
    try {
      // With no argument, null is passed on, so the report uses the local host address.
      if (args.length ==0)
        System.out.println(preth(null));
      else
        System.out.println(preth (args[0]));
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static String preth (String addr) throws Exception {
    // The boxed layout is the default.
    return preth (addr, true);
  }

  public static String preth (String addr, boolean boxed) throws Exception {

    box = boxed;

    // Output the current date & time
    Date today = new Date ();
    // The buffer starts with a separator, so the report begins on a fresh line.
    StringBuffer sb = new StringBuffer (nl);
    if (box)
      sb.append("+----------------------------------------------------------------------+").append(nl);
    if (box) sb.append("|  ");
    String s = format ("            *** Zenvizo Server description ***");
    sb.append(s).append(nl);
    if (box)
      sb.append("+----------------------------------------------------------------------+").append(nl);
    if (box) sb.append("|  ");
    s = format ("Date: "+today.toString());
    sb.append(s).append(nl);
    if (box)
      sb.append("+----------------------------------------------------------------------+").append(nl);
    if (box) sb.append("|  ");
    s =format( "OS: "+System.getProperty ("os.name")+" - "+System.getProperty ("os.arch")+" - "+System.getProperty ("os.version"));
    sb.append(s).append(nl);
    if (box)
      sb.append("+----------------------------------------------------------------------+").append(nl);
    if (box) sb.append("|  ");
    s =format( "Java: "+System.getProperty ("java.version"));
    sb.append(s).append(nl);
    if (box) sb.append("|  ");
    s =format( "      "+System.getProperty ("java.vm.name"));
    sb.append(s).append(nl);
    if (box) sb.append("|  ");
    s =format( "      "+System.getProperty ("java.vm.version"));
    sb.append(s).append(nl);
    if (box) sb.append("|  ");
    s =format( "      "+System.getProperty ("java.vm.vendor"));
    sb.append(s).append(nl);
    // Only the address can be supplied; the host name below is always the local one.
    if (addr==null)
      addr = InetAddress.getLocalHost().getHostAddress();
    String host = InetAddress.getLocalHost().getHostName();
    // The timestamp is written in hexadecimal, for example 255 milliseconds gives "ff".
    String time = Long.toString (today.getTime(), 16);
    // The input has the form "time:addr", so it changes from one millisecond to the next.
    String ident= Cipher.crypt ("WL", time+":"+addr);
    // Output home directory
    if (box)
      sb.append("+----------------------------------------------------------------------+").append(nl);
    if (box) sb.append("|  ");
    s =format( "Zenvizo Home: "+System.getProperty ("zenvizo.home"));
    sb.append(s).append(nl);
    if (box) sb.append("|  ");
    s =format( "Zenvizo Base: "+System.getProperty ("zenvizo.base"));
    sb.append(s).append(nl);
    // Any failure while reading or parsing the version resource is swallowed, and its lines are
    // simply left out.
    try {
      byte[] buff = FileContent.getResourceContent (
          "zenvizo/server", "version.properties", null);
      InputStream in = new ByteArrayInputStream (buff);
      Properties prop = new Properties ();
      prop.load (in);
      Enumeration names = prop.propertyNames ();
      while (names.hasMoreElements()) {
        String key = (String) names.nextElement ();
        if (box) sb.append("|  ");
        // The key's first letter is upper-cased, so "version" becomes "Version"; an empty key
        // throws here, and the catch ends the loop.
        String label = Character.toUpperCase (key.charAt (0)) + key.substring (1);
        s =format( label+" : "+prop.getProperty (key));
        sb.append(s).append(nl);
      }
    }
    catch (Throwable t) {}
    if (box) sb.append("|  ");
    s =format( "Inet address: "+addr);
    sb.append(s).append(nl);
    if (box) sb.append("|  ");
    s =format( "Host name: "+host);
    sb.append(s).append(nl);
    if (box) sb.append("|  ");
    // When boxed, the label is padded and closed and the identifier goes on the next bordered
    // line; when unboxed, the identifier follows the label on the same line.
    s =format( "Zenvizo Id: ");
    sb.append(s);
    if (box)
      sb.append(nl).append("|  ");
    s =format(ident);
    sb.append(s).append(nl);
    if (box)
      sb.append ("+----------------------------------------------------------------------+").append(nl);

    return sb.toString();
  }

  /**
   * When boxed, text is padded with spaces to 67 characters and then " |" is added, for example a
   * 20-character line gets 47 spaces; longer text only gets " |".
   */
  private static String format (String s) {
    if (!box)
      return s;
    while (s.length() <67)
      s += " ";
    s+=" |";
    return s;
  }
}
