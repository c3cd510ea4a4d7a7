package host;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in part: the loopback server of the host stand-ins (TerminalHost,
 * zenvizo.connector.AcpHost). It listens on a port of this machine and
 * serves each connection on a thread of its own.
 */
public abstract class LoopbackHost extends Thread
{
  ServerSocket server;

  protected LoopbackHost(int port) throws IOException
  {
    server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
    setDaemon(true);
  }

  public int getPort()
  {
    return server.getLocalPort();
  }

  public void close() throws IOException
  {
    server.close();
  }

  /** serves one connection, which is closed afterwards */
  protected abstract void serve(Socket c) throws IOException;

  public void run()
  {
    try {
      while (true) {
        final Socket s = server.accept();
        new Thread() {
          public void run() {
            try (Socket c = s) {
              serve(c);
            } catch (IOException x) {
            }
          }
        }.start();
      }
    } catch (IOException x) {
    }
  }
}
