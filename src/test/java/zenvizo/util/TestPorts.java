package zenvizo.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

/**
 * Test helpers: a free loopback port in the range the product's servers accept,
 * and the standard streams of a main captured as text.
 */
public class TestPorts
{
  public static int free() throws Exception
  {
    for (int p = 20000 + (int)(Math.random()*10000); ; p++)
    {
      try (ServerSocket s = new ServerSocket(p))
      {
        return p;
      }
      catch (java.io.IOException x) {}
    }
  }

  public interface Main { void run() throws Exception; }

  /** runs the given code and returns what it printed on stdout and stderr */
  public static String capture(Main m) throws Exception
  {
    PrintStream out = System.out, err = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(buf, true);
    System.setOut(ps);
    System.setErr(ps);
    try
    {
      m.run();
    }
    finally
    {
      System.setOut(out);
      System.setErr(err);
    }
    return buf.toString();
  }
}
