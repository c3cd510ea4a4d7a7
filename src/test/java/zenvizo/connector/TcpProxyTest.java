/*
 * Places a TcpProxy between a client socket and an echo thread that upper-cases five bytes. It
 * checks that the client gets "HELLO" back and then reads the trace file the proxy wrote.
 */
package zenvizo.connector;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

import zenvizo.util.TestPorts;

public class TcpProxyTest
{
  @Test
  public void passesBytesBothWaysAndTracesThem() throws Exception
  {
    ServerSocket peer = new ServerSocket(0);
    Thread echo = new Thread(() -> {
      try (Socket s = peer.accept())
      {
        byte[] b = new byte[5];
        int n = s.getInputStream().read(b);
        s.getOutputStream().write(new String(b, 0, n).toUpperCase().getBytes());
      }
      catch (Exception x) {}
    });
    echo.start();
    int port = TestPorts.free();
    File trace = File.createTempFile("proxy", ".trc");
    TcpProxy proxy = new TcpProxy();
    proxy.setLocalPort(port);
    proxy.setRemoteHost("127.0.0.1");
    proxy.setRemotePort(peer.getLocalPort());
    proxy.setTraceFile(trace.getPath());
    proxy.setMark("|");
    proxy.setDaemon(true);
    proxy.start();
    Socket s = null;
    // Retries every 100 ms until the proxy listens, giving up once i passes 50.
    for (int i = 0; s == null; i++)
    {
      try { s = new Socket("127.0.0.1", port); }
      catch (java.net.ConnectException x) { if (i > 50) throw x; Thread.sleep(100); }
    }
    s.getOutputStream().write("hello".getBytes());
    InputStream in = s.getInputStream();
    byte[] b = new byte[5];
    int n = 0;
    while (n < 5) n += in.read(b, n, 5 - n);
    assertEquals("HELLO", new String(b));
    s.close();
    echo.join(5000);
    // After the echo thread ends, a short pause lets the proxy finish writing the trace before it
    // is read.
    Thread.sleep(200);
    // The bytes of each direction are framed by the mark "|" on both sides: first "hello" as sent,
    // then "HELLO" as received.
    assertEquals("|hello||HELLO|", new String(Files.readAllBytes(trace.toPath())));
  }
}
