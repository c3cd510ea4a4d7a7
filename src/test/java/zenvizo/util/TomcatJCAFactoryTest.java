package zenvizo.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.naming.StringRefAddr;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;

import org.apache.naming.ResourceRef;
import org.junit.Test;

import zenvizo.connector.ExternalManager;

public class TomcatJCAFactoryTest
{
  static String property(String name, String value)
  {
    return "<config-property><config-property-name>" + name + "</config-property-name>"
      + "<config-property-type>java.lang.String</config-property-type>"
      + "<config-property-value>" + value + "</config-property-value></config-property>";
  }

  @Test
  public void theRaXmlOfTheConnectorConfiguresItsFactory() throws Exception
  {
    int port = TestPorts.free();
    ExternalManager mgr = new ExternalManager();
    mgr.setPort(port);
    mgr.setPath("stubs/bin");
    mgr.setDaemon(true);
    mgr.start();
    zenvizo.connector.ExternalManagerTest.request(port, "request=sessions\n\n");

    File base = Files.createTempDirectory("base").toFile();
    File metainf = new File(base, "connectors/native/META-INF");
    metainf.mkdirs();
    Files.write(new File(metainf, "ra.xml").toPath(), ("<connector><resourceadapter>"
      + property("executable", "native-echo")
      + "<outbound-resourceadapter><connection-definition>"
      + "<managedconnectionfactory-class>zenvizo.connector.NativeManagedConnectionFactory</managedconnectionfactory-class>"
      + property("connectionURL", "tcp://127.0.0.1:" + port + "/")
      + property("path", new File("stubs/bin").getAbsolutePath())
      + "</connection-definition></outbound-resourceadapter></resourceadapter></connector>").getBytes());
    String old = System.setProperty("zenvizo.base", base.getPath());
    ResourceRef ref = new ResourceRef("javax.resource.cci.ConnectionFactory", null, null, null);
    ref.add(new StringRefAddr("connector-location", "connectors/native"));
    ConnectionFactory cf = (ConnectionFactory)new TomcatJCAFactory().getObjectInstance(ref, null, null, null);
    if (old == null) System.clearProperty("zenvizo.base"); else System.setProperty("zenvizo.base", old);
    Connection con = cf.getConnection();
    assertNotNull("connected through the ExternalManager to the configured program", con);
    con.close();
    mgr.shutDown();
  }
}
