package zenvizo.connector;

import static org.junit.Assert.*;

import java.io.File;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.spi.ResourceAllocationException;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import zenvizo.license.server.LicenseServer;

public class LicenseTest
{
  @Test
  public void aCheckedFactoryGetsTheRefusalOfTheLicenceServer() throws Exception
  {
    HttpServer server = LicenseServer.start(0);
    try
    {
      SocketManagedConnectionFactory mcf = new SocketManagedConnectionFactory();
      mcf.setConnectionURL("tcp://127.0.0.1:1/");
      File repository = java.nio.file.Files.createTempDirectory("repository").toFile();
      new File(repository, "dataManager.properties").createNewFile();
      mcf.setRepository(repository.getPath());
      mcf.setLicenseServer("http://127.0.0.1:" + server.getAddress().getPort() + "/#test");
      ConnectionFactory cf = (ConnectionFactory)mcf.createConnectionFactory();
      cf.getConnection();
      fail("connection granted");
    }
    catch (ResourceAllocationException x)
    {
      assertEquals("the licence server refused the licence ra.socket", x.getMessage());
    }
    finally
    {
      server.stop(0);
    }
  }

  @Test
  public void aCheckedFactoryWithoutLicenceServerIsRefused() throws Exception
  {
    ObjectManagedConnectionFactory mcf = new ObjectManagedConnectionFactory();
    try
    {
      mcf.createManagedConnection(null, null);
      fail("connection granted");
    }
    catch (ResourceAllocationException x)
    {
      assertTrue(x.getMessage(), x.getMessage().startsWith("the licence server could not be asked"));
    }
  }

  @Test
  public void anUncheckedFactoryCreatesItsConnection() throws Exception
  {
    ExternalManager mgr = MessageConnectorTest.externalManager();
    NativeManagedConnectionFactory mcf = new NativeManagedConnectionFactory();
    mcf.setConnectionURL("tcp://127.0.0.1:" + mgr.port + "/");
    mcf.setExecutable("native-echo");
    mcf.setPath(new File("stubs/bin").getAbsolutePath());
    Connection con = ((ConnectionFactory)mcf.createConnectionFactory()).getConnection();
    assertTrue(con instanceof NativeConnection);
    con.close();
    mgr.shutDown();
  }
}
