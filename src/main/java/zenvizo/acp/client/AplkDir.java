/*
 * Lists the services defined for one user by sending an adm_service_list request and collecting
 * each data reply's name and port into two parallel vectors, so index i of getName and getPort
 * names the same service. The convenience constructors open an admin_view session with a password
 * read from a system property.
 */
package zenvizo.acp.client;

import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

public final class AplkDir extends AplkDef {

String server;
Vector names;
Vector ports;
int how_many;

public AplkDir(AplkSession ses, String user) throws AplkException,IOException {
	boolean error=false;
	int stat_num=0;
	String stat_msg=null;

	server = new String(ses.host);
	names = new Vector();
	ports = new Vector();
	AplkService srv = new AplkService(ses,"adm_service_list");
	AplkMess msg = new AplkMess(ses);
	msg.putData(user,0);
	msg.putData("",1);
	msg.putData("",2);
	srv.sendMessage(msg);
	// Replies are read until the service ends; a status reply is recorded, not thrown, so the loop
	// drains the stream first.
	do {
		srv.receiveMessage(msg);
		if(msg.getType() == AplkDataMsg) {
			how_many++;
			names.addElement(msg.Value(1));
			ports.addElement(msg.Value(13));
			}
		else if(msg.getType() == AplkStatusMsg) {
			error=true;
			stat_num=((Integer)msg.Value(0)).intValue();
			stat_msg=((String)msg.Value(1));
			}
		} while(srv.getState() != AplkServiceEnded);
	if(error) throw new AplkException(stat_msg,6,stat_num);
	// Field 0 of the last message received must be zero; otherwise it supplies the exception's
	// text and number.
	if(((Integer)msg.Value(0)).intValue() != 0) 
		throw new AplkException(msg.Value(0).toString(),6,((Integer)msg.Value(0)).intValue());
	if(how_many==0) 
		throw new AplkException(user+" has no defined services.",6,-600);
	}

public AplkDir(String host, int port, String user, Locale loc) throws AplkException,IOException {
	this(new AplkSession(host,port,"admin_view",System.getProperty("zenvizo.acp.admin.password"),loc),user);
	}

public AplkDir(String host, int port, String user) throws AplkException, IOException {
	this(host,port,user,(Locale)null);
	}

public AplkDir(String url, String user) throws AplkException,IOException {
	this(new AplkSession(url,"admin_view",System.getProperty("zenvizo.acp.admin.password")),user);
	}

public int howMany() { return how_many; }

public String getServer() { return server; }

public String getName(int which) { return (String)names.elementAt(which); }

/**
 * A reply with no port in field 13 stores null, which is reported as 0.
 */
public int getPort(int which) {
	if(ports.elementAt(which) == null) return 0;
	else return ((Integer)ports.elementAt(which)).intValue();
	}

}


//vim:ts=4:sw=4
