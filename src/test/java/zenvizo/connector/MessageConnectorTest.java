package zenvizo.connector;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Interaction;
import javax.resource.cci.RecordFactory;
import javax.resource.spi.CommException;

import org.junit.Test;

import zenvizo.connector.cci.ConstraintInteractionSpec;
import zenvizo.connector.cci.ObjectInteractionSpec;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.TestPorts;

/**
 * The message connectors, each through its own classes; the checked ones
 * begin behind the licence check, on the managed connection itself.
 */
public class MessageConnectorTest
{
  static SocketManagedConnectionFactory socketFactory(int port)
  {
    SocketManagedConnectionFactory mcf = new SocketManagedConnectionFactory();
    mcf.setConnectionURL("tcp://127.0.0.1:" + port + "/");
    mcf.setRepository("repository");
    return mcf;
  }

  @Test
  public void socketSendsARecordAndReadsTheReply() throws Exception
  {
    final ServerSocket peer = new ServerSocket(0);
    new Thread() {
      public void run() {
        try (Socket s = peer.accept()) {
          InputStream in = s.getInputStream();
          byte[] b = new byte[100];
          for (int n; (n = in.read(b)) > 0; )
            s.getOutputStream().write(("got " + new String(b, 0, n)).getBytes());
        } catch (Exception x) {}
      }
    }.start();
    SocketManagedConnectionFactory mcf = socketFactory(peer.getLocalPort());
    mcf.setDefaultReadTo(3000);
    mcf.createConnectionFactory();
    SocketManagedConnection mc = new SocketManagedConnection();
    Connection con = ManagedConnections.behindTheCheck(mcf, mc);
    assertEquals("the read timeout set on the factory reaches the connection", 3000, mc.defaultReadTo);
    assertEquals("got hello", ManagedConnections.sendReceive(con, "hello"));
    // a reply as long as the previous one is checked against the constraint as well
    MessageRecordFactory rf = new MessageRecordFactory();
    IndexedRecord in = rf.createIndexedRecord(null), out = rf.createIndexedRecord(null);
    in.add("world");
    ConstraintInteractionSpec spec = new ConstraintInteractionSpec();
    spec.setExecutionTimeout(3000);
    spec.setSynchroConstraint("contains(\"got world\")>0");
    assertTrue(con.createInteraction().execute(spec, in, out));
    assertEquals(0, spec.getConstraintResult());
    peer.close();
  }

  @Test
  public void aMappedRecordsCloneTakesItsOwnValues() throws Exception
  {
    MessageMappedRecord msg = new MessageMappedRecord();
    msg.put("name", "a");
    MessageMappedRecord msgCopy = (MessageMappedRecord)msg.clone();
    msgCopy.put("name", "b");
    assertEquals("a", msg.get("name"));
    assertEquals("b", msgCopy.get("name"));
    XMLMappedRecord xml = new XMLMappedRecord();
    xml.put("name", "a");
    XMLMappedRecord xmlCopy = (XMLMappedRecord)xml.clone();
    xmlCopy.put("city", "b");
    assertNull(xml.get("city"));
    assertNotNull(xmlCopy.get("city"));
  }

  @Test
  public void socketOnARefusedPeerGivesACommException() throws Exception
  {
    SocketManagedConnectionFactory mcf = socketFactory(TestPorts.free());
    mcf.createConnectionFactory();
    try
    {
      ManagedConnections.behindTheCheck(mcf, new SocketManagedConnection());
      fail("connected");
    }
    catch (CommException x)
    {
      assertTrue(x.getMessage(), x.getMessage().contains("Connection refused"));
    }
  }

  static void objectCalls(ObjectManagedConnectionFactory mcf) throws Exception
  {
    mcf.createConnectionFactory();
    Interaction ix = ManagedConnections.behindTheCheck(mcf, new ObjectManagedConnection()).createInteraction();
    ObjectInteractionSpec spec = new ObjectInteractionSpec();
    ObjectIndexedRecordImpl in = new ObjectIndexedRecordImpl();
    in.add("abc");
    spec.setFunctionName("s = new java.lang.StringBuilder(java.lang.String)");
    ix.execute(spec, in);
    spec.setFunctionName("t = s.reverse()");
    IndexedRecord out = (IndexedRecord)ix.execute(spec, new ObjectIndexedRecordImpl());
    assertEquals("t", out.getRecordName());
    assertEquals("cba", out.get(0).toString());
    spec.setFunctionName("u = nothing.toString()");
    assertNull("an unknown object gives no record", ix.execute(spec, new ObjectIndexedRecordImpl()));
  }

  @Test
  public void objectCallsRunInProcessAndOverRmi() throws Exception
  {
    objectCalls(new ObjectManagedConnectionFactory());

    int port = TestPorts.free();
    ProcessObjectFactoryImpl pof = new ProcessObjectFactoryImpl();
    pof.setPort(port);
    pof.setJndiName("TestObjectFactory");
    pof.start();
    pof.join();
    ObjectManagedConnectionFactory mcf = new ObjectManagedConnectionFactory();
    mcf.setConnectionURL("rmi://127.0.0.1:" + port + "/TestObjectFactory");
    objectCalls(mcf);
  }

  static ExternalManager externalManager() throws Exception
  {
    ExternalManager mgr = new ExternalManager();
    mgr.setPort(TestPorts.free());
    mgr.setPath(new File("stubs/bin").getAbsolutePath());
    mgr.setDaemon(true);
    mgr.start();
    ExternalManagerTest.request(mgr.port, "request=sessions\n\n");
    return mgr;
  }

  @Test
  public void nativeRecognizesTheReplyOfTheNativeProgram() throws Exception
  {
    ExternalManager mgr = externalManager();
    NativeManagedConnectionFactory mcf = new NativeManagedConnectionFactory();
    mcf.setConnectionURL("tcp://127.0.0.1:" + mgr.port + "/");
    mcf.setExecutable("native-echo");
    mcf.setPath(new File("stubs/bin").getAbsolutePath());
    mcf.setRepository("repository");
    mcf.setKey("HL7_MSG");
    ConnectionFactory cf = (ConnectionFactory)mcf.createConnectionFactory();
    Connection con = cf.getConnection();
    RecordFactory rf = cf.getRecordFactory();
    IndexedRecord in = rf.createIndexedRecord("ADT-A00"), out = rf.createIndexedRecord("ADT-A00");
    ((DomRecord)in).parse("MSH|^~\\&|Lab|Hosp\rPID|1|12|Doe^John|Smith^Mary");
    ConstraintInteractionSpec spec = new ConstraintInteractionSpec();
    spec.setExecutionTimeout(5000);
    spec.setSynchroConstraint("doRecognize");
    assertTrue(con.createInteraction().execute(spec, in, out));
    assertEquals("MSH|^~\\&|LAB|HOSP\rPID|1|12|DOE^JOHN|SMITH^MARY", ((DomRecord)out).assemble());
    con.close();
    mgr.shutDown();
  }

  @Test
  public void lu62ReachesTheJcalu62Program() throws Exception
  {
    ExternalManager mgr = externalManager();
    Lu62ManagedConnectionFactory mcf = new Lu62ManagedConnectionFactory();
    mcf.setConnectionURL("tcp://127.0.0.1:" + mgr.port + "/");
    mcf.createConnectionFactory();
    assertEquals("BALANCE 42", ManagedConnections.sendReceive(ManagedConnections.behindTheCheck(mcf, new Lu62ManagedConnection()), "balance 42"));
    mgr.shutDown();
  }
}
