package zenvizo.connector;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Interaction;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import zenvizo.connector.cci.AcpInteractionSpec;

/**
 * Example: the Acp connector calls a service of an ACP host with arguments
 * and prints the row of the reply, the example playing the container's part
 * (the Acp factory checks no licence). With "http", it goes through the
 * AcpConverter servlet (HTTP tunneling), which Jetty hosts here.
 * <pre>AcpExample host:port service argument... [http]</pre>
 * for instance 127.0.0.1:23140 accounts.list dupont 42, against the host
 * stand-in (java zenvizo.connector.AcpHost 23140).
 */
public class AcpExample
{
	/**
	 * Starts Jetty on a free port with the AcpConverter servlet at
	 * /AcpConverter, whose address name "host" is the given ACP host.
	 */
	public static Server startConverter(String host) throws Exception
	{
		Server jetty = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder servlet = context.addServlet("zenvizo.acp.tunneling.AcpConverter", "/AcpConverter");
		servlet.setInitParameter("host", host);
		jetty.setHandler(context);
		jetty.start();
		return jetty;
	}

	public static void main(String[] args) throws Exception
	{
		boolean http = "http".equals(args[args.length - 1]);
		String url = "acp://" + args[0] + "/";
		Server jetty = null;
		if(http) {
			jetty = startConverter(args[0]);
			url = "http://127.0.0.1:" + jetty.getURI().getPort() + "/AcpConverter/host";
		}
		AcpManagedConnectionFactory mcf = new AcpManagedConnectionFactory();
		mcf.setConnectionURL(url);
		ConnectionFactory cf = (ConnectionFactory) mcf.createConnectionFactory();
		Connection con = cf.getConnection();
		Interaction ix = con.createInteraction();
		AcpInteractionSpec spec = new AcpInteractionSpec();
		spec.setFunctionName(args[1]);
		spec.setExecutionTimeout(5000);
		IndexedRecord input = cf.getRecordFactory().createIndexedRecord("input");
		for(int i = 2; i < args.length - (http ? 1 : 0); i++) {
			input.add(args[i]);
		}
		IndexedRecord output = cf.getRecordFactory().createIndexedRecord("output");
		ix.execute(spec, input, output);
		Object row = output.get(0); // the row, a record of the columns
		System.out.println("reply: " + (row instanceof java.util.List ? ((java.util.List) row).get(0) : row));
		con.close();
		if(jetty != null) {
			jetty.stop();
		}
		System.exit(0);
	}
}
