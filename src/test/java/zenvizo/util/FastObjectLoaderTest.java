/*
 * Writes a Connector 1.0 ra.xml into a temporary directory and loads it through
 * FastObjectLoader.load on each pass. Each pass checks the same beans: a typed config property on
 * the resource adapter, reauthentication support, and the factory class and port of the first
 * connection definition.
 */
package zenvizo.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.ConnectionDefinition;
import zenvizo.server.deploy.Connector;
import zenvizo.server.deploy.Resourceadapter;

public class FastObjectLoaderTest
{
  @Test
  public void readsAnRaXmlAndCachesIt() throws Exception
  {
    File dir = Files.createTempDirectory("rar").toFile();
    File ra = new File(dir, "ra.xml");
    Files.write(ra.toPath(), ("<?xml version=\"1.0\"?>\n<!DOCTYPE connector PUBLIC \"-//Sun Microsystems, Inc.//DTD Connector 1.0//EN\" "
      + "\"http://java.sun.com/dtd/connector_1_0.dtd\">\n<connector><display-name>Socket</display-name><resourceadapter>"
      + "<config-property><config-property-name>traceLevel</config-property-name><config-property-type>java.lang.Integer</config-property-type>"
      + "<config-property-value>2</config-property-value></config-property><outbound-resourceadapter><connection-definition>"
      + "<managedconnectionfactory-class>zenvizo.connector.SocketManagedConnectionFactory</managedconnectionfactory-class>"
      + "<config-property><config-property-name>portNumber</config-property-name><config-property-value>7000</config-property-value></config-property>"
      + "</connection-definition><reauthentication-support>true</reauthentication-support></outbound-resourceadapter></resourceadapter></connector>").getBytes());
    for (int i = 0; i < 2; i++) // from the XML, then from its cache ra.fld
    {
      Resourceadapter rad = ((Connector)FastObjectLoader.load(ra.getPath())).getResourceadapter();
      // traceLevel declares config-property-type java.lang.Integer, so its value comes back as
      // Integer 2. portNumber at the connection definition declares no type, so its value stays
      // the string "7000".
      assertEquals(Integer.valueOf(2), ConfigProperty.getValue("traceLevel", rad.getConfigProperty()));
      assertTrue(rad.getOutboundResourceadapter().getReauthenticationSupport());
      ConnectionDefinition cd = rad.getOutboundResourceadapter().getConnectionDefinition()[0];
      assertEquals("zenvizo.connector.SocketManagedConnectionFactory", cd.getManagedconnectionfactoryClass());
      assertEquals("7000", ConfigProperty.getValue("portNumber", cd.getConfigProperty()));
      // The check sits inside the loop, so the cache file must exist after the first load and must
      // still be there after the second.
      assertTrue(new File(dir, "ra.fld").exists());
    }
  }
}
