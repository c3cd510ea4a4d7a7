/*
 * Describes one service's interface by sending an adm_service_descr request and sorting each data
 * reply into input or output lists of AplkDataDescription entries, with nin and nout as their
 * sizes. The convenience constructors open an admin_view session using a password from a system
 * property.
 */
package zenvizo.acp.client;

import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

public final class AplkInterf extends AplkDef {

	String server;
	String service;
	int port;
	int nin;
	Vector describeIn;
	int nout;
	Vector describeOut;

	public AplkInterf(AplkSession ses, String srv) throws AplkException,IOException {
		boolean error=false;
		int stat_num=0;
		String stat_msg=null;

		server = new String(ses.host);
		service = new String(srv);
		describeIn = new Vector();
		describeOut = new Vector();
		AplkService osrv = new AplkService(ses,"adm_service_descr");
		AplkMess msg = new AplkMess(ses);
		msg.putData(srv,0);
		msg.putData("",1);
		osrv.sendMessage(msg);
		AplkData ad=null;
		do {
			Vector sel=null;
			osrv.receiveMessage(msg);
			if(msg.getType() == AplkDataMsg) {
				// Field 0 starting with 'I' marks an input parameter; any other first character
				// counts as output.
				if(((String)msg.Value(0)).charAt(0)=='I') {
					sel=describeIn;
					nin++;
				} else {
					sel=describeOut;
					nout++;
				}
				ad=(AplkData)msg.msg.elementAt(1);
				// The first part pairs field 1's byte value with field 2's first character; fields
				// 3 and 4 are used as received.
				sel.addElement(new AplkDataDescription(
					new AplkData(ad.byteValue(),((String)msg.Value(2)).charAt(0)),
					(AplkData)msg.msg.elementAt(3),
					(AplkData)msg.msg.elementAt(4)));
				// Each reply carrying a port overwrites the previous one, so the last non-null
				// field 5 wins.
				if(msg.Value(5)!=null) port=(Integer)msg.Value(5);
			} else if(msg.getType() == AplkStatusMsg) {
				error=true;
				stat_num=((Integer)msg.Value(0)).intValue();
				stat_msg=((String)msg.Value(1));
			}
		} while(osrv.getState() == AplkReceiveRequest);
		if(error) throw new AplkException(stat_msg,6,stat_num); 
		// A port still 0 after all replies falls back to the session's port.
		if(port==0) port=ses.port;
	}

	public AplkInterf(String host, int aport, String srv, Locale loc) throws AplkException,IOException {
		this(new AplkSession(host,aport,"admin_view",System.getProperty("zenvizo.acp.admin.password"),loc),srv);
	}

	public AplkInterf(String host, int aport, String srv) throws AplkException,IOException {
		this(host,aport,srv,(Locale)null);
		}

	public AplkInterf(String url, String srv) throws AplkException,IOException {
		this(new AplkSession(url,"admin_view",System.getProperty("zenvizo.acp.admin.password")),srv);
	}

	public String getServer() { return server; }

	public String getName() { return service; }

	public int getPort() { return port; }

	public int inputSize() { return nin; }

	public int outputSize() { return nout; }

	public AplkDataDescription getInputDescription(int which) { return (AplkDataDescription)describeIn.elementAt(which);	}

	public AplkDataDescription getOutputDescription(int which) { return (AplkDataDescription)describeOut.elementAt(which);	}
}


//vim:ts=4:sw=4
