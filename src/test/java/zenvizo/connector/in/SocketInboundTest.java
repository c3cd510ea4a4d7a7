/*
 * Checks the inbound socket connector in two ways. The first test drives a SocketInboundProcessor
 * directly over a loopback socket pair. The second activates an endpoint through
 * SocketResourceAdapter and connects to it as an ordinary client. In both tests the example
 * container from SocketInboundExample is both the work manager the adapter starts on and the
 * source of endpoints. The first test ends by releasing its listener and the second by stopping
 * the adapter.
 */
package zenvizo.connector.in;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;

import org.junit.Test;

import zenvizo.util.TestPorts;

public class SocketInboundTest
{
  @Test
  public void eachMessageGoesToOnRequestAndItsReplyBack() throws Exception
  {
    SocketInboundExample.Container container = new SocketInboundExample.Container();
    SocketResourceAdapter ra = new SocketResourceAdapter();
    ra.start(container);
    SocketActivationSpec spec = new SocketActivationSpec();
    spec.setPortNumber(Integer.toString(TestPorts.free()));
    // &#10; is the XML character reference for a newline. The assertion below expects the input
    // "one\ntwo\n" to arrive as two separate messages, "one" and "two".
    spec.setReadyCondition("delimiter=&#10;");
    SocketListener listener = new SocketListener(ra, container, spec);
    // A server channel bound to port 0 on loopback gets a free ephemeral port. The accepted end
    // goes to the processor and the client end stays with the test, so no listener thread is
    // needed.
    ServerSocketChannel server = ServerSocketChannel.open();
    server.bind(new InetSocketAddress("127.0.0.1", 0));
    Socket client = new Socket("127.0.0.1", server.socket().getLocalPort());
    SocketInboundProcessor processor = new SocketInboundProcessor(listener, server.accept(), container.createEndpoint(null), spec);
    processor.licenseString = "granted"; // behind the licence check
    container.scheduleWork(processor);

    client.getOutputStream().write("one\ntwo\n".getBytes());
    // The buffer is exactly the length of both expected replies together, so readFully blocks
    // until each reply has arrived instead of returning after the first.
    byte[] b = new byte["3 characters: one3 characters: two".length()];
    new java.io.DataInputStream(client.getInputStream()).readFully(b);
    assertEquals("the bytes after the first message make the next one",
      "3 characters: one3 characters: two", new String(b));
    client.close();
    listener.release();
  }

  @Test
  public void aClientOfTheAdapterIsRefusedWithoutLicence() throws Exception
  {
    SocketInboundExample.Container container = new SocketInboundExample.Container();
    SocketResourceAdapter ra = new SocketResourceAdapter();
    ra.start(container);
    SocketActivationSpec spec = new SocketActivationSpec();
    int port = TestPorts.free();
    spec.setPortNumber(Integer.toString(port));
    spec.setReadyCondition("end=&#10;");
    // Here the adapter's own activation creates the processor and no licence string is assigned,
    // unlike the first test.
    ra.endpointActivation(container, spec);
    Socket client = null;
    // The listener comes up after activation returns, so the connection is retried every 100 ms. A
    // ConnectException is rethrown only once i exceeds 50, which is about five seconds of retries.
    for (int i = 0; client == null; i++)
    {
      try { client = new Socket("127.0.0.1", port); }
      catch (java.net.ConnectException x) { if (i > 50) throw x; Thread.sleep(100); }
    }
    client.getOutputStream().write("one\n".getBytes());
    // read returns -1 at end of stream, which means the server closed the connection without
    // writing a single byte.
    assertEquals("closed without reply", -1, client.getInputStream().read());
    ra.stop();
  }
}
