/*
 * Drives one AplkSession through two service calls, first over an acp socket to an AcpHost and
 * then over HTTP through the converter servlet started in Jetty. callTwice checks each reply, the
 * end message, the ended state and the error numbers the library gives for misuse. The test owns
 * the host and the Jetty server and stops both at the end.
 */
package zenvizo.acp.client;

import static org.junit.Assert.*;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

import zenvizo.connector.AcpExample;
import zenvizo.connector.AcpHost;

/**
 * The APLink client library against the ACP host stand-in, on a socket and
 * through the AcpConverter servlet.
 */
public class AplkServiceTest
{
  static void callTwice(AplkSession ses) throws Exception
  {
    // The loop index picks the service name and the second argument, so the second pass expects
    // "ORDERS.GET(DUPONT, 43)" from 42 + 1.
    for (int k = 0; k < 2; k++)
    {
      AplkService srv = new AplkService(ses, k == 0 ? "accounts.list" : "orders.get");
      AplkMess msg = new AplkMess(ses);
      msg.putData("dupont", 0);
      msg.putData(Integer.valueOf(42 + k), 1);
      srv.sendMessage(msg);
      srv.receiveMessage(msg);
      assertEquals(AplkDef.AplkDataMsg, msg.getType());
      assertEquals(k == 0 ? "ACCOUNTS.LIST(DUPONT, 42)" : "ORDERS.GET(DUPONT, 43)", msg.Value(0));
      // A second receive on the same service yields the end message, and after it the service
      // state is AplkServiceEnded.
      srv.receiveMessage(msg);
      assertEquals(AplkDef.AplkEndMsg, msg.getType());
      assertEquals(AplkDef.AplkServiceEnded, srv.getState());
      try
      {
        msg.putData("more", 2);
        fail("put into a received message");
      }
      catch (AplkException x)
      {
        assertEquals(-300, x.getAplkErrno());
      }
      try
      {
        // The message is reset before the send, and the error expected is then -355, which belongs
        // to the ended service rather than to the message.
        msg.reset();
        srv.sendMessage(msg);
        fail("sent to an ended service");
      }
      catch (AplkException x)
      {
        assertEquals(-355, x.getAplkErrno());
      }
    }
  }

  @Test
  public void aSessionCallsServicesOnASocketAndThroughHttp() throws Exception
  {
    // Port 0 lets the host take any free port; getPort reports the port actually bound, which both
    // the socket URL and the converter target use.
    AcpHost host = new AcpHost(0);
    host.start();
    AplkSession ses = new AplkSession("acp://127.0.0.1:" + host.getPort(), "alice", "secret");
    callTwice(ses);
    ses.end();

    Server jetty = AcpExample.startConverter("127.0.0.1:" + host.getPort());
    try
    {
      callTwice(new AplkSession("http://127.0.0.1:" + jetty.getURI().getPort() + "/AcpConverter/host", "alice", "secret"));
    }
    finally
    {
      jetty.stop();
      host.close();
    }
  }
}
