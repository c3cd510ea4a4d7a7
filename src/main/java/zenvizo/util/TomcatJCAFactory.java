/*
 * Builds a JCA connection factory for a JNDI lookup from a resource adapter unpacked on disk.
 * getObjectInstance takes the connector-location and jndi-name addresses from the reference and
 * finds the adapter directory under the zenvizo.base system property. It parses META-INF/ra.xml,
 * instantiates the managed connection factory class of the first connection definition and
 * configures it. An optional META-INF/zenvizo-ra.xml can then add settings for the named connector
 * before the factory is created. Errors after the path is built are printed and give a null
 * result. view separately dumps a naming context, recursively, to standard error.
 */
package zenvizo.util;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.directory.DirContext;
import javax.naming.spi.ObjectFactory;
import javax.resource.cci.ConnectionFactory;
import javax.resource.spi.ManagedConnectionFactory;

import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.ConnectionDefinition;
import zenvizo.server.deploy.Connector;
import zenvizo.server.deploy.OutboundResourceadapter;
import zenvizo.server.deploy.Resourceadapter;
import zenvizo.server.deploy.runtime.ZenvizoRa;
import zenvizo.server.deploy.runtime.RtConnector;

public class TomcatJCAFactory implements ObjectFactory {

public TomcatJCAFactory() {
}

public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception {
	ConnectionFactory connectionFactory = null;
	// The ResourceRef class is resolved through the loader of the incoming object, so the check
	// below compares against the class that object was built from; any other reference type yields
	// null.
	Class resourceRefClass = obj.getClass().getClassLoader().loadClass("org.apache.naming.ResourceRef");
	if (resourceRefClass.isAssignableFrom(obj.getClass())) {
		String mcfClass = null;
		String location = null;
		String jndiName = null;
		Enumeration addresses = ((Reference)obj).getAll();
		while (addresses.hasMoreElements()) {
			RefAddr refAddr = (RefAddr)addresses.nextElement();
			// Addresses of any other type are ignored.
			if ("connector-location".equals(refAddr.getType())) {
				location = refAddr.getContent().toString();
				continue;
			}
			if ("jndi-name".equals(refAddr.getType())) {
				jndiName = refAddr.getContent().toString();
				continue;
			}
		}
		String zenvizoBase = System.getProperty("zenvizo.base");
		StringBuffer sb = new StringBuffer(zenvizoBase);
		sb.append('/').append(location);
		// Example: base /opt/zv and location adapters/db give /opt/zv/adapters/db, with every '/'
		// turned into the platform separator.
		File dir = new File(sb.toString().replace('/', File.separatorChar));
		File metainf = new File(dir, "META-INF");
		try {
			String xml = new String(FileContent.getContent(new File(metainf, "ra.xml")));
			XMLJava x2j = new XMLJava();
			Connector conn = (Connector)x2j.convert(xml, new Connector());
			Resourceadapter ra = conn.getResourceadapter();
			OutboundResourceadapter ora = ra.getOutboundResourceadapter();
			// only the first connection definition is used
			ConnectionDefinition cd = ora.getConnectionDefinition()[0];
			mcfClass = cd.getManagedconnectionfactoryClass();
			ManagedConnectionFactory mcf = (ManagedConnectionFactory)Class.forName(mcfClass).newInstance();
			if (ra.getConfigProperty() != null) {
				// Adapter-wide properties go first and the definition's own properties after, so
				// for a property named in both, the definition's value is the last one applied.
				ConfigProperty.configure(mcf, ra.getConfigProperty(), false);
			}
			ConfigProperty.configure(mcf, cd.getConfigProperty(), false);
			File jraf = new File(metainf, "zenvizo-ra.xml");
			if (jraf.exists() && jndiName != null) {
				try {
					xml = new String(FileContent.getContent(jraf));
					// The standalone flag is in the live system properties only while
					// zenvizo-ra.xml is parsed; the clone taken beforehand is put back right
					// after.
					Properties old = (Properties)System.getProperties().clone();
					Properties p = System.getProperties();
					p.put("zenvizo.connector.standalone", "true");
					System.setProperties(p);
					ZenvizoRa jra = (ZenvizoRa)x2j.convert(xml, new ZenvizoRa());
					System.setProperties(old);
					RtConnector rtc = jra.getRtConnector(jndiName);
					ConfigProperty.configure(mcf, rtc.getConfigProperty(), false);
				}
				catch (Exception e) {
					// A failure here only loses the zenvizo-ra.xml settings; the factory is still
					// created from the ra.xml configuration.
					e.printStackTrace();
				}
			}
			connectionFactory = (ConnectionFactory)mcf.createConnectionFactory();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	return connectionFactory;
}

void view(DirContext srcDir) {
	try {
		NamingEnumeration enumeration = srcDir.list("");
		while (enumeration.hasMoreElements()) {
			NameClassPair ncPair = (NameClassPair)enumeration.nextElement();
			String name = ncPair.getName();
			Object object = srcDir.lookup(name);
			System.err.println("### Name=" + name + " object=" + object);
			if (object instanceof DirContext)
				view((DirContext)object);
		}
	}
	catch (Exception e) {
		e.printStackTrace();
	}
}
}
