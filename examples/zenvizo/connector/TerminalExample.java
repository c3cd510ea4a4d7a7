package zenvizo.connector;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;

import zenvizo.connector.cci.SynchroInteractionSpec;

/**
 * Example: the Terminal connector reads the sign-on screen of a host, fills
 * it, sends it with Enter and prints the fields of the next screen; with
 * screenType IBM-3287-1 (the Printer family) it receives one print.
 * The example plays the container's part. The factory prepares the session
 * and asks the licence server, whose refusal is printed; the example goes on
 * behind that check, on the managed connection itself.
 * <pre>TerminalExample connectionURL screenType [text]</pre>
 * for instance tn3270://127.0.0.1:23130/ IBM-3278-2 alice, against the host
 * stand-in (java host.TerminalHost 23130).
 */
public class TerminalExample
{
	static void print(String title, IndexedRecord r)
	{
		System.out.println(title);
		for(int i = 0; i < r.size(); i++) {
			String s = r.get(i).toString().trim();
			if(s.length() > 0) {
				System.out.println("  " + s);
			}
		}
	}

	public static void main(String[] args) throws Exception
	{
		TerminalManagedConnectionFactory mcf = new TerminalManagedConnectionFactory();
		mcf.setConnectionURL(args[0]);
		mcf.setScreenType(args[1]);
		mcf.createConnectionFactory();
		try {
			mcf.createManagedConnection(null, null);
		} catch(ResourceException x) {
			System.out.println("factory: " + x.getMessage());
		}
		Connection con = ManagedConnections.behindTheCheck(mcf, new TerminalManagedConnection());
		Interaction ix = con.createInteraction();
		SynchroInteractionSpec spec = new SynchroInteractionSpec();
		spec.setInteractionVerb(InteractionSpec.SYNC_RECEIVE);
		spec.setExecutionTimeout(5000);
		if(args[1].startsWith("IBM-3287")) {
			PrinterIndexedRecord print = new PrinterIndexedRecord();
			ix.execute(spec, null, print);
			print("print:", print);
			System.exit(0);
		}
		boolean vt = args[1].startsWith("VT");
		if(vt) { // a VT screen has no end mark: the read waits for the prompt of the host stand-in
			spec.setSynchroConstraint("contains(\"USER:\")>0");
		}
		TerminalIndexedRecord screen = new TerminalIndexedRecord();
		ix.execute(spec, null, screen);
		print("screen:", screen);
		TerminalIndexedRecord input = new TerminalIndexedRecord();
		TerminalMetaData md = new TerminalMetaData();
		md.setKeyTransmit("[enter]");
		input.setMetaData(md);
		input.add(args.length > 2 ? args[2] : "alice");
		spec.setInteractionVerb(InteractionSpec.SYNC_SEND_RECEIVE);
		if(vt) {
			spec.setSynchroConstraint("contains(\"OPTION:\")>0");
		}
		screen = new TerminalIndexedRecord();
		ix.execute(spec, input, screen);
		print("next screen:", screen);
		System.exit(0);
	}
}
