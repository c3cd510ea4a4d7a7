package zenvizo.connector;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

import org.eclipse.jetty.server.Server;

import zenvizo.connector.cci.SynchroInteractionSpec;

/**
 * Example: the TerminalGateway connector (3 tiers) reads the screens of a
 * host through the terminal gateway: the connector calls the service
 * eam_access of the ACP host stand-in, whose gateway bean
 * (web2host.TerminalGWEJB) works the host with a Terminal connector.
 * The example plays the server's part: it starts the ACP host with the
 * Terminal connector of the gateway. With the factory's own connection
 * manager, the Terminal factory asks the licence server, whose refusal comes
 * back through the gateway and is printed; the example then goes on behind
 * that check, its connection manager connecting a Terminal managed
 * connection itself. It reads the sign-on screen, fills the user, sends it
 * with Enter and prints the fields of the next screen; with "http" the
 * connector goes through the AcpConverter servlet.
 * <pre>TerminalGatewayExample connectionURL [user] [http]</pre>
 * for instance tn3270://127.0.0.1:23130/ alice, against the host stand-in
 * (java host.TerminalHost 23130).
 */
public class TerminalGatewayExample
{
	/**
	 * The connection manager of the gateway's Terminal connector: the
	 * factory's own managed connection, or, refused by the licence server,
	 * one that it connects itself behind the check.
	 */
	public static ConnectionManager behindTheCheck()
	{
		return new ConnectionManager() {
			public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo cri) throws ResourceException {
				try {
					return mcf.createManagedConnection(null, cri).getConnection(null, cri);
				} catch(ResourceException refused) {
					try {
						return ManagedConnections.behindTheCheck((AbstractManagedConnectionFactory) mcf, new TerminalManagedConnection());
					} catch(Exception x) {
						ResourceException rx = new ResourceException(x.toString());
						rx.setLinkedException(x);
						throw rx;
					}
				}
			}
		};
	}

	/**
	 * Starts an ACP host stand-in whose gateway works with the Terminal
	 * connector, and the AcpConverter servlet when asked.
	 * @return the URL of the gateway for the TerminalGateway connector
	 */
	public static String startGateway(ConnectionFactory terminal, boolean http) throws Exception
	{
		AcpHost host = new AcpHost(0, terminal);
		host.start();
		if(!http) {
			return "acp://127.0.0.1:" + host.getPort() + "/";
		}
		Server jetty = AcpExample.startConverter("127.0.0.1:" + host.getPort());
		return "http://127.0.0.1:" + jetty.getURI().getPort() + "/AcpConverter/host";
	}

	public static Connection connect(String url) throws ResourceException
	{
		TerminalGatewayManagedConnectionFactory mcf = new TerminalGatewayManagedConnectionFactory();
		mcf.setConnectionURL(url);
		return ((ConnectionFactory) mcf.createConnectionFactory()).getConnection();
	}

	public static void main(String[] args) throws Exception
	{
		boolean http = "http".equals(args[args.length - 1]);
		TerminalManagedConnectionFactory terminal = new TerminalManagedConnectionFactory();
		terminal.setConnectionURL(args[0]);
		terminal.setScreenType("IBM-3278-2");
		try {
			connect(startGateway((ConnectionFactory) terminal.createConnectionFactory(), http));
		} catch(ResourceException x) {
			System.out.println("gateway: " + x.getMessage());
		}
		Connection con = connect(startGateway((ConnectionFactory) terminal.createConnectionFactory(behindTheCheck()), http));
		Interaction ix = con.createInteraction();
		SynchroInteractionSpec spec = new SynchroInteractionSpec();
		spec.setInteractionVerb(InteractionSpec.SYNC_RECEIVE);
		spec.setExecutionTimeout(5000);
		TerminalIndexedRecord screen = new TerminalIndexedRecord();
		ix.execute(spec, null, screen);
		TerminalExample.print("screen:", screen);
		for(int i = 0; i < screen.size(); i++) { // the first field that takes input
			if(screen.getMetaData().getField(i).isTransmitable()) {
				screen.set(i, args.length > 1 && !"http".equals(args[1]) ? args[1] : "alice");
				break;
			}
		}
		spec.setInteractionVerb(InteractionSpec.SYNC_SEND_RECEIVE);
		TerminalIndexedRecord next = new TerminalIndexedRecord();
		ix.execute(spec, screen, next);
		TerminalExample.print("next screen:", next);
		con.close();
		System.exit(0);
	}
}
