package zenvizo.connector;

import static org.junit.Assert.*;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import host.TerminalHost;
import zenvizo.acp.client.AplkException;
import zenvizo.acp.client.AplkMess;
import zenvizo.acp.client.AplkService;
import zenvizo.acp.client.AplkSession;

/**
 * The TerminalGateway connector through the terminal gateway
 * (web2host.TerminalGWEJB in the ACP host stand-in) to the Terminal
 * connector of the gateway on the host stand-in.
 */
public class TerminalGatewayTest
{
  static TerminalHost host;
  static TerminalManagedConnectionFactory terminal;

  @BeforeClass
  public static void startHost() throws Exception
  {
    host = new TerminalHost(0);
    host.start();
    terminal = new TerminalManagedConnectionFactory();
    terminal.setConnectionURL("tn3270://127.0.0.1:" + host.getPort() + "/");
    terminal.setScreenType("IBM-3278-2");
  }

  @AfterClass
  public static void stopHost() throws Exception
  {
    host.close();
  }

  static String gatewayBehindTheCheck(boolean http) throws Exception
  {
    return TerminalGatewayExample.startGateway((ConnectionFactory) terminal.createConnectionFactory(TerminalGatewayExample.behindTheCheck()), http);
  }

  @Test
  public void aScreenIsReadFilledAndSentThroughTheThreeTiers() throws Exception
  {
    for (boolean http : new boolean[] {false, true})
    {
      Connection con = TerminalGatewayExample.connect(gatewayBehindTheCheck(http));
      Interaction ix = con.createInteraction();
      TerminalIndexedRecord signOn = new TerminalIndexedRecord();
      assertTrue(ix.execute(TerminalTest.spec(InteractionSpec.SYNC_RECEIVE), null, signOn));
      assertEquals("ZENVIZO HOST - SIGN ON", signOn.get(0).toString().trim());
      assertEquals("USER:", signOn.get(1).toString().trim());
      assertTrue("the user field takes input", signOn.getMetaData().getField(2).isTransmitable());
      signOn.set(2, http ? "dave" : "carol");
      TerminalIndexedRecord menu = new TerminalIndexedRecord();
      assertTrue(ix.execute(TerminalTest.spec(InteractionSpec.SYNC_SEND_RECEIVE), signOn, menu));
      assertEquals("MENU - USER " + (http ? "dave" : "carol"), menu.get(0).toString().trim());
      con.close();
    }
  }

  @Test
  public void theLicenceRefusalOfTheGatewaysTerminalFactoryReachesTheConnection() throws Exception
  {
    try
    {
      TerminalGatewayExample.connect(TerminalGatewayExample.startGateway((ConnectionFactory) terminal.createConnectionFactory(), false));
      fail("licence granted");
    }
    catch (ResourceException x)
    {
      assertTrue(x.getMessage(), x.getMessage().startsWith("the licence server") && x.getMessage().contains("the licence ra.Ibm3278"));
      assertEquals("the gateway's connect error", "-5", x.getErrorCode());
    }
  }

  @Test
  public void anUnknownCommandOrAMissingConnectorGetsTheGatewaysAnswer() throws Exception
  {
    String url = gatewayBehindTheCheck(false);
    AplkSession session = new AplkSession(url, "anonymous", "");
    AplkService service = new AplkService(session, "eam_access");
    AplkMess msg = new AplkMess(session);
    msg.putData("", 0);
    msg.putData("NO_SUCH_COMMAND", 5);
    msg.putData("CURSOR", 6);
    service.sendMessage(msg);
    msg.reset();
    service.receiveMessage(msg);
    assertEquals("NOP", msg.Value(5));
    assertNotNull("the next command ran", msg.Value(6));
    assertEquals("the service waits for the next commands", AplkService.AplkDataRequest, service.getState());
    session.end();

    AcpHost bare = new AcpHost(0);
    bare.start();
    try
    {
      TerminalGatewayExample.connect("acp://127.0.0.1:" + bare.getPort() + "/");
      fail("a gateway without a Terminal connector answered");
    }
    catch (ResourceException x)
    {
      assertTrue(x.getMessage(), x.getMessage().contains("not bound"));
      assertTrue(x.getLinkedException() instanceof AplkException);
    }
    bare.close();
  }

  @Test
  public void typedTextReachesTheHostInItsOrder() throws Exception
  {
    AplkSession session = new AplkSession(gatewayBehindTheCheck(false), "anonymous", "");
    AplkService service = new AplkService(session, "eam_access");
    AplkMess msg = new AplkMess(session);
    msg.putData("", 0);
    msg.putData("WAIT_MESSAGE 5", 5);
    msg.putData("TYPE ca@@rol", 6);
    msg.putData("TYPE @E", 7);
    msg.putData("WAIT_MESSAGE 5", 8);
    msg.putData("GET_HAMS", 9);
    service.sendMessage(msg);
    msg.reset();
    service.receiveMessage(msg);
    assertTrue(msg.Value(0).toString().contains("MENU - USER ca@rol "));
    session.end();
  }
}
