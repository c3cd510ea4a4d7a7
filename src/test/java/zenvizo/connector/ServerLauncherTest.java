/*
 * Writes a jb-services XML file with two external services, a TcpProxy with auto-enable false and
 * an ExternalManager with auto-enable true. It runs ServerLauncher.main on that file, then checks
 * the printed log, that the manager answers on its port and that nothing listens on the proxy's
 * port.
 */
package zenvizo.connector;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import zenvizo.util.TestPorts;

public class ServerLauncherTest
{
  @Test
  public void startsTheEnabledServicesWithTheirProperties() throws Exception
  {
    int port = TestPorts.free();
    // A second free port is given to the disabled proxy; it is used only to show that nothing
    // listens there.
    int ignored = TestPorts.free();
    File conf = File.createTempFile("jbsrv", ".xml");
    Files.write(conf.toPath(), ("<jb-services>"
      + "<external-config><implementation>zenvizo.connector.TcpProxy</implementation>"
      + "<auto-enable>false</auto-enable><config-property><config-property-name>localPort</config-property-name>"
      + "<config-property-value>" + ignored + "</config-property-value></config-property></external-config>"
      + "<external-config><implementation>zenvizo.connector.ExternalManager</implementation>"
      + "<auto-enable>true</auto-enable><config-property><config-property-name>port</config-property-name>"
      + "<config-property-value>" + port + "</config-property-value></config-property></external-config>"
      + "</jb-services>").getBytes());
    // capture collects what is printed while the launcher runs. The request inside waits for the
    // manager to listen, so the log already holds the launch lines when capture ends.
    String printed = TestPorts.capture(() -> {
      ServerLauncher.main(new String[] {conf.getPath()});
      ExternalManagerTest.request(port, "request=sessions\n\n");
    });
    // The log prints the class and "launched", then each config property as name=value on its own
    // indented line.
    assertTrue(printed, printed.contains("(zenvizo.connector.ExternalManager) launched\n\tLaunching server zenvizo.connector.ExternalManager with properties:\n\t\tport=" + port));
    assertTrue(printed, printed.contains("(zenvizo.connector.TcpProxy) ignored"));
    assertTrue(ExternalManagerTest.request(port, "request=sessions\n\n").contains("\tsessions\t"));
    try
    {
      // A ConnectException here shows that the disabled proxy never bound its local port.
      new java.net.Socket("127.0.0.1", ignored).close();
      fail("ignored service started");
    }
    catch (java.net.ConnectException x) {}
  }
}
