package zenvizo.connector;

import javax.resource.cci.Connection;
import javax.resource.cci.IndexedRecord;

import zenvizo.connector.cci.SessInteractionSpec;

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
		Lu62ManagedConnection mc = new Lu62ManagedConnection();
		mc.setManagedConnectionFactory(mcf);
		mc.setConnectionInfo(mcf.conInfo);
		mc.connect();
		Connection con = (Connection) mc.getConnection(null, null);
		MessageRecordFactory rf = new MessageRecordFactory();
		IndexedRecord input = rf.createIndexedRecord(null);
		input.add(args[1]);
		IndexedRecord output = rf.createIndexedRecord(null);
		SessInteractionSpec spec = new SessInteractionSpec();
		spec.setExecutionTimeout(5000);
		if(con.createInteraction().execute(spec, input, output)) {
			System.out.println("reply: " + new String((byte[]) output.get(0)));
		} else {
			System.out.println("no reply");
		}
		con.close();
		System.exit(0);
	}
}
