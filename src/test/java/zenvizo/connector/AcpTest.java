/*
 * Runs the Acp connector's CCI path against an AcpHost on an ephemeral port, once with an acp URL
 * and once through the AcpConverter servlet in Jetty. call makes one send-receive execute for a
 * service, takes the first reply, then reuses the same spec with a receive-only verb to read the
 * end record. The tunnel test reuses one interaction for two calls and checks that an unknown path
 * under the servlet fails with a ResourceException whose linked exception says "Not Found".
 */
package zenvizo.connector;

import static org.junit.Assert.*;

import java.util.List;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

import zenvizo.connector.cci.AcpInteractionSpec;

/**
 * The Acp connector against the ACP host stand-in, directly and through the
 * AcpConverter servlet (HTTP tunneling) in Jetty.
 */
public class AcpTest
{
  /**
   * Each argument is added to the input record in order, so its index in the record matches its
   * position in args.
   */
  static String call(ConnectionFactory cf, Interaction ix, String service, Object... args) throws Exception
  {
    AcpInteractionSpec spec = new AcpInteractionSpec();
    spec.setFunctionName(service);
    // Each execute made with this spec is bounded to 5000 ms.
    spec.setExecutionTimeout(5000);
    IndexedRecord in = cf.getRecordFactory().createIndexedRecord("in");
    for (Object a : args)
      in.add(a);
    IndexedRecord out = cf.getRecordFactory().createIndexedRecord("out");
    assertTrue(ix.execute(spec, in, out));
    Object row = out.get(0); // the row, or its column
    // The first element is either the value itself or a List whose first column is taken; toString
    // gives the text that is compared.
    String reply = (row instanceof List ? ((List)row).get(0) : row).toString();
    // The spec is changed in place. With SYNC_RECEIVE and a null input, the second execute only
    // reads, and the record it fills must have the type "end".
    spec.setInteractionVerb(InteractionSpec.SYNC_RECEIVE);
    assertTrue(ix.execute(spec, null, out));
    assertEquals("then the end of the service", "end", ((AcpIndexedRecord)out).getRecordType());
    return reply;
  }

  static ConnectionFactory factory(String url) throws Exception
  {
    AcpManagedConnectionFactory mcf = new AcpManagedConnectionFactory();
    mcf.setConnectionURL(url);
    // The cast relies on createConnectionFactory of this factory returning a CCI
    // ConnectionFactory.
    return (ConnectionFactory)mcf.createConnectionFactory();
  }

  @Test
  public void aServiceIsCalledWithItsArguments() throws Exception
  {
    AcpHost host = new AcpHost(0);
    host.start();
    ConnectionFactory cf = factory("acp://127.0.0.1:" + host.getPort() + "/");
    Interaction ix = cf.getConnection().createInteraction();
    assertEquals("ACCOUNTS.LIST(DUPONT, 42)", call(cf, ix, "accounts.list", "dupont", Integer.valueOf(42)));
    host.close();
  }

  @Test
  public void theServletTunnelsASessionThroughHttp() throws Exception
  {
    AcpHost host = new AcpHost(0);
    host.start();
    Server jetty = AcpExample.startConverter("127.0.0.1:" + host.getPort());
    try
    {
      String base = "http://127.0.0.1:" + jetty.getURI().getPort() + "/AcpConverter/";
      ConnectionFactory cf = factory(base + "host");
      Interaction ix = cf.getConnection().createInteraction();
      assertEquals("ORDERS.GET(7)", call(cf, ix, "orders.get", "7"));
      // The second call reuses the same interaction, and so the same connection.
      assertEquals("the same session goes on", "ORDERS.CLOSE(7)", call(cf, ix, "orders.close", "7"));

      ConnectionFactory unknown = factory(base + "nohost");
      try
      {
        call(unknown, unknown.getConnection().createInteraction(), "orders.get", "7");
        fail("an address that the servlet does not know was reached");
      }
      catch (ResourceException x)
      {
        // The linked exception carries the HTTP failure, and the assertion prints it if its text
        // does not match.
        assertTrue(x.getLinkedException().toString(), x.getLinkedException().getMessage().contains("Not Found"));
      }
    }
    finally
    {
      jetty.stop();
      host.close();
    }
  }
}
