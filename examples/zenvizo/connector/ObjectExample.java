package zenvizo.connector;

import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;

import zenvizo.connector.cci.ObjectInteractionSpec;

/**
 * Example: the Object connector runs Java calls, in this process or, with an
 * rmi:// URL, in the process of a ProcessObjectFactoryImpl (conf/jbsrv.xml
 * starts one at rmi://localhost:23113/ZenvizoObjectFactory). It builds a
 * StringBuilder of the text, reverses it and reads it back.
 * The factory asks the licence server for each managed connection; the
 * example begins behind that check, on the managed connection itself.
 * <pre>ObjectExample text [rmi://host:port/jndiName]</pre>
 */
public class ObjectExample
{
	public static void main(String[] args) throws Exception
	{
		ObjectManagedConnectionFactory mcf = new ObjectManagedConnectionFactory();
		if(args.length > 1) {
			mcf.setConnectionURL(args[1]);
		}
		mcf.createConnectionFactory();
		Connection con = ManagedConnections.behindTheCheck(mcf, new ObjectManagedConnection());
		Interaction ix = con.createInteraction();
		ObjectInteractionSpec spec = new ObjectInteractionSpec();
		ObjectIndexedRecordImpl input = new ObjectIndexedRecordImpl();
		input.add(args.length > 0 ? args[0] : "hello");
		spec.setFunctionName("s = new java.lang.StringBuilder(java.lang.String)");
		ix.execute(spec, input);
		spec.setFunctionName("s.reverse()");
		ix.execute(spec, new ObjectIndexedRecordImpl());
		spec.setFunctionName("t = s.toString()");
		System.out.println(ix.execute(spec, new ObjectIndexedRecordImpl()));
		con.close();
		System.exit(0);
	}
}
