/*
 * Runs NetChecker.main with host, port and 2000 twice. On a port held by an open ServerSocket it
 * must report OK. On the same port once the socket is closed it must report KO with a
 * ConnectException.
 */
package zenvizo.util;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.Test;

public class NetCheckerTest
{
  @Test
  public void reportsListeningAndClosedPorts() throws Exception
  {
    int closed;
    try (ServerSocket s = new ServerSocket(0))
    {
      String ok = TestPorts.capture(() -> NetChecker.main(new String[] {"127.0.0.1", ""+s.getLocalPort(), "2000"}));
      assertTrue(ok, ok.startsWith("OK in "));
      closed = s.getLocalPort();
    }
    String ko = TestPorts.capture(() -> NetChecker.main(new String[] {"127.0.0.1", ""+closed, "2000"}));
    assertTrue(ko, ko.startsWith("KO in ") && ko.contains("ConnectException"));
  }
}
