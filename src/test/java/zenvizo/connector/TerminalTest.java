package zenvizo.connector;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;

import javax.resource.ResourceException;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import host.TerminalHost;
import zenvizo.connector.cci.SynchroInteractionSpec;

/**
 * The Terminal and Printer connectors against the host stand-in, behind the
 * licence check: the factory prepares the session and is refused, the test
 * goes on with the managed connection itself.
 */
public class TerminalTest
{
  static TerminalHost host;

  @BeforeClass
  public static void startHost() throws Exception
  {
    host = new TerminalHost(0);
    host.start();
  }

  @AfterClass
  public static void stopHost() throws Exception
  {
    host.close();
  }

  static Interaction session(String protocol, String screenType) throws Exception
  {
    TerminalManagedConnectionFactory mcf = new TerminalManagedConnectionFactory();
    mcf.setConnectionURL(protocol + "://127.0.0.1:" + host.getPort() + "/");
    mcf.setScreenType(screenType);
    mcf.createConnectionFactory();
    try
    {
      mcf.createManagedConnection(null, null);
      fail("licence granted");
    }
    catch (ResourceException x)
    {
      assertTrue(x.getMessage(), x.getMessage().startsWith("the licence server could not be asked"));
    }
    return ManagedConnections.behindTheCheck(mcf, new TerminalManagedConnection()).createInteraction();
  }

  static SynchroInteractionSpec spec(int verb)
  {
    SynchroInteractionSpec spec = new SynchroInteractionSpec();
    spec.setInteractionVerb(verb);
    spec.setExecutionTimeout(5000);
    return spec;
  }

  static String receive(Interaction ix, String constraint) throws Exception
  {
    TerminalIndexedRecord screen = new TerminalIndexedRecord();
    SynchroInteractionSpec spec = spec(InteractionSpec.SYNC_RECEIVE);
    spec.setSynchroConstraint(constraint);
    assertTrue(ix.execute(spec, null, screen));
    return screen.toString();
  }

  static String send(Interaction ix, String text, String constraint) throws Exception
  {
    TerminalIndexedRecord input = new TerminalIndexedRecord();
    TerminalMetaData md = new TerminalMetaData();
    md.setKeyTransmit("[enter]");
    input.setMetaData(md);
    input.add(text);
    TerminalIndexedRecord screen = new TerminalIndexedRecord();
    SynchroInteractionSpec spec = spec(InteractionSpec.SYNC_SEND_RECEIVE);
    spec.setSynchroConstraint(constraint);
    assertTrue(ix.execute(spec, input, screen));
    return screen.toString();
  }

  @Test
  public void tn3270SignsOnAndAProtectedFieldRefusesInput() throws Exception
  {
    Interaction ix = session("tn3270", "IBM-3278-2");
    String signOn = receive(ix, null);
    assertTrue(signOn, signOn.contains("<field-1>ZENVIZO HOST - SIGN ON"));
    assertTrue(signOn, signOn.contains("<field-2>USER: </field-2>"));
    String menu = send(ix, "alice", null);
    assertTrue("the host read the user from its field: " + menu, menu.contains("<field-1>MENU - USER alice "));
    String data = send(ix, "1", null);
    assertTrue(data, data.contains("ACC-001  DUPONT     1250.00"));

    SynchroInteractionSpec keys = spec(InteractionSpec.SYNC_SEND_RECEIVE);
    keys.setFunctionName("keys=x[enter]");
    assertFalse(ix.execute(keys, null, new TerminalIndexedRecord()));
    assertTrue(ix.getWarnings().getMessage(), ix.getWarnings().getMessage().startsWith("Protected field"));
  }

  @Test
  public void vtReadsAScreenAndSendsOne() throws Exception
  {
    Interaction ix = session("telnet", "VT100");
    // a VT screen has no end mark: the reads wait for the prompt of the screen
    String signOn = receive(ix, "contains(\"USER:\")>0");
    assertTrue(signOn, signOn.contains("ZENVIZO HOST - SIGN ON") && signOn.contains("USER:"));
    String menu = send(ix, "bob", "contains(\"OPTION:\")>0");
    assertTrue(menu, menu.contains("MENU - USER bob") && menu.contains("1 ACCOUNTS"));
  }

  @Test
  public void aPrinterSessionReceivesAPrint() throws Exception
  {
    Interaction ix = session("tn3270", "IBM-3287-1");
    PrinterIndexedRecord print = new PrinterIndexedRecord();
    ix.execute(spec(InteractionSpec.SYNC_RECEIVE), null, print);
    assertEquals("INVOICE 42", print.get(0).toString().trim());
    assertEquals("TOTAL 1250.00", print.get(1).toString().trim());
  }

  @Test
  public void aSerialLineIsConfiguredAndAKeysRecordHoldsOneSequence() throws Exception
  {
    TerminalManagedConnectionFactory mcf = new TerminalManagedConnectionFactory();
    mcf.setConnectionURL("serial://COM1/");
    assertEquals("VT320", mcf.getScreenType());
    KeysRecord keys = new KeysRecord();
    keys.add("x[enter]");
    try
    {
      keys.add("y[enter]");
      fail("a second sequence");
    }
    catch (IndexOutOfBoundsException x)
    {
      assertEquals(1, keys.size());
    }
  }

  static void write(OutputStream out, String hex) throws Exception
  {
    byte[] b = new BigInteger("1" + hex.replace(" ", ""), 16).toByteArray();
    out.write(b, 1, b.length - 1);
    out.flush();
  }

  @Test
  public void anIacThatEndsAReadIsKeptForTheNext() throws Exception
  {
    // a host whose WILL EOR comes in two reads: the IAC ends the first
    final ServerSocket server = new ServerSocket(0);
    final String[] input = new String[1];
    new Thread() {
      public void run() {
        try (Socket s = server.accept()) {
          InputStream in = s.getInputStream();
          OutputStream out = s.getOutputStream();
          write(out, "FFFD18 FFFA1801FFF0");
          in.read(new byte[100]);
          write(out, "FFFD19 FF");
          Thread.sleep(300);
          write(out, "FB19 FFFD00 FFFB00 F5C3 114040 1DF0 E2C9C7D540D6D5 11C260 1D40 40404040 FFEF");
          StringBuilder sb = new StringBuilder();
          for (int b; !sb.toString().endsWith("ffef") && (b = in.read()) >= 0;)
            sb.append(String.format("%02x", b));
          input[0] = sb.toString();
          write(out, "F5C3 114040 1DF0 D4C5D5E4 FFEF");
          in.read();
        } catch (Exception x) {
        }
      }
    }.start();
    TerminalManagedConnectionFactory mcf = new TerminalManagedConnectionFactory();
    mcf.setConnectionURL("tn3270://127.0.0.1:" + server.getLocalPort() + "/");
    mcf.setScreenType("IBM-3278-2");
    try
    {
      mcf.createManagedConnection(null, null);
    }
    catch (ResourceException refused)
    {
    }
    Interaction ix = ManagedConnections.behindTheCheck(mcf, new TerminalManagedConnection()).createInteraction();
    String signOn = receive(ix, null);
    assertTrue(signOn, signOn.contains("SIGN ON"));
    String menu = send(ix, "eve", null);
    assertTrue("the screen unlocked the keyboard, the input went: " + input[0] + " " + menu, menu.contains("MENU"));
    server.close();
  }

  @Test(timeout = 10000)
  public void aVipHostsCopyRequestIsAnsweredNotAvailable() throws Exception
  {
    // the first VIP header follows a telnet command of the same read
    final ServerSocket server = new ServerSocket(0);
    final StringBuilder reply = new StringBuilder();
    Thread vipHost = new Thread() {
      public void run() {
        try (Socket s = server.accept()) {
          s.setSoTimeout(1000);
          write(s.getOutputStream(), "FFFB19 6947000002 FFEF");
          InputStream in = s.getInputStream();
          for (int b; (b = in.read()) >= 0;)
            reply.append(String.format("%02x", b));
        } catch (Exception x) {
        }
      }
    };
    vipHost.start();
    zenvizo.connector.io.TnClient client = new zenvizo.connector.io.TnClient();
    client.setURL("tnvip://127.0.0.1:" + server.getLocalPort() + "/");
    client.setType("VIP7700");
    client.openConnection();
    client.setReadTo(1000);
    try
    {
      client.getInputStream().read(new byte[100]);
    }
    catch (java.io.IOException timedOut)
    {
    }
    vipHost.join();
    assertTrue(reply.toString(), reply.toString().contains("691effef"));
    client.closeConnection();
    server.close();
  }
}
