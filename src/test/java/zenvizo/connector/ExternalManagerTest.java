package zenvizo.connector;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.Test;

import zenvizo.util.TestPorts;

public class ExternalManagerTest
{
  /** sends a request to the ExternalManager of the port, once it listens */
  public static String request(int port, String header) throws Exception
  {
    for (int i = 0; ; i++)
    {
      try (Socket s = new Socket("127.0.0.1", port))
      {
        OutputStream out = s.getOutputStream();
        out.write(header.getBytes());
        out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        StringBuilder sb = new StringBuilder();
        for (String l; (l = in.readLine()) != null; ) sb.append(l).append('\n');
        return sb.toString();
      }
      catch (java.net.ConnectException x)
      {
        if (i > 50) throw x;
        Thread.sleep(100);
      }
    }
  }

  @Test(timeout = 10000)
  public void answersSessionsRequest() throws Exception
  {
    int port = TestPorts.free();
    ExternalManager mgr = new ExternalManager();
    mgr.setPort(port);
    mgr.setDaemon(true);
    mgr.start();
    String reply = request(port, "request=sessions\n\n");
    assertTrue(reply, reply.matches("(?s)Thread-\\d+\tsessions\t127\\.0\\.0\\.1\t\\d+\n"));
    reply = request(port, "request=sessions\nreason=" + "x".repeat(300) + "\n\n");
    assertTrue("a header line of 300 bytes: " + reply, reply.contains("\tsessions\t127.0.0.1\t"));
    mgr.shutDown();
  }

  @Test(timeout = 10000)
  public void runsOnlyTheProgramsOfItsOwnFolder() throws Exception
  {
    java.nio.file.Path other = java.nio.file.Files.createTempDirectory("natif");
    java.nio.file.Files.copy(java.nio.file.Paths.get("stubs/bin/native-echo.linux.xxx"), other.resolve("native-echo.linux.xxx"),
      java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
    ExternalManager mgr = MessageConnectorTest.externalManager();
    String reply = request(mgr.port, "request=open\nprotocol=native-echo\npath=" + other + "\n\n");
    assertTrue(reply, reply.contains("request=fatal-error") && reply.contains("is not in"));
    mgr.shutDown();
  }

  @Test(expected = IllegalArgumentException.class)
  public void refusesPrivilegedPort()
  {
    new ExternalManager().setPort(80);
  }
}
