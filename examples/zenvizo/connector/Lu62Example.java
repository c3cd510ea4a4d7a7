package zenvizo.connector;

import javax.resource.cci.Connection;


/**
 * Example: the Sna/Lu62 connector sends a text, through the ExternalManager
 * at the given port, to the jcalu62 program of that manager's path, and reads
 * the reply of the host.
 * The factory asks the licence server for each managed connection; the
 * example begins behind that check, on the managed connection itself.
 * <pre>Lu62Example port text</pre>
 */
public class Lu62Example
{
	public static void main(String[] args) throws Exception
	{
		Lu62ManagedConnectionFactory mcf = new Lu62ManagedConnectionFactory();
		mcf.setConnectionURL("tcp://127.0.0.1:" + args[0] + "/");
		mcf.createConnectionFactory();
		Connection con = ManagedConnections.behindTheCheck(mcf, new Lu62ManagedConnection());
		String reply = ManagedConnections.sendReceive(con, args[1]);
		System.out.println(reply != null ? "reply: " + reply : "no reply");
		con.close();
		System.exit(0);
	}
}
