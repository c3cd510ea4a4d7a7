package zenvizo.util;

import java.io.IOException;
import java.net.Socket;

/**
 * Helper class to check if a host is listening on a given port
 */
public class NetChecker
{
  String host;
  int    port;

  /**
   * simple main to check a host:port addr
   * @param args the host, the port and the timeout in ms
   */
  public static void main(String[] args)
    throws Exception
  {
    long t0 = System.currentTimeMillis();

    try
    {
      NetChecker test = new NetChecker(args[0], Integer.parseInt(args[1]));

      test.check(Integer.parseInt(args[2]));
      System.out.println("OK in " +
                         (System.currentTimeMillis() - t0) + " ms");
    }
    catch (Exception e)
    {
      System.out.println("KO in " +
                         (System.currentTimeMillis() - t0) + " ms : " +
                         e.toString());
    }
  }

  public NetChecker(String host, int port)
  {
    this.host = host;
    this.port = port;
  }

  /**
   * try and connect to the given host/port in a specific timeout
   * @param timeout the maximum time to try to connect
   * @throws IOException if exception occurs
   * @throws InterruptedException if timeout occurs
   */
  public void check(int timeout)
      throws IOException,
             InterruptedException
  {
    ConnChecker conn = new ConnChecker(host, port, false);

    conn.start();
    int inc = 500;

    if (timeout < inc)
    {
      inc = timeout;
    }
    for (int i = 0; i < timeout; i += inc)
    {
      if (conn.found)
      {
        return;
      }
      if (conn.exception != null)
      {
        throw conn.exception;
      }
      Thread.currentThread().sleep(inc);
    }
    throw new InterruptedException();
  }

  /**
   * try and connect to the given host/port in a specific timeout
   * @param timeout the maximum time to try to connect
   * @throws IOException if exception occurs
   * @throws InterruptedException if timeout occurs
   */
  public Socket getSocket(int timeout)
          throws IOException,
                 InterruptedException
  {
    ConnChecker conn = new ConnChecker(host, port, true);

    conn.start();
    int inc = 500;

    if (timeout < inc)
    {
      inc = timeout;
    }
    for (int i = 0; i < timeout; i += inc)
    {
      if (conn.found)
      {
        return conn.sock;
      }
      if (conn.exception != null)
      {
        throw conn.exception;
      }
      Thread.currentThread().sleep(inc);
    }
    throw new InterruptedException();
  }

  class ConnChecker extends Thread
  {
    String host;
    int    port;
    boolean found, keep;
    IOException exception;
    Socket sock;

    public ConnChecker(String host, int port, boolean keep)
    {
      this.host = host;
      this.port = port;
      this.keep = keep;
    }

    public void run()
    {
      try
      {
        sock = new Socket(host, port);
        if (!keep)
        {
          sock.close();
        }
        found     = true;
        exception = null;
      }
      catch (IOException e)
      {
        exception = e;
      }
    }
  }
}
