package zenvizo.connector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.spi.ManagedConnectionMetaData;

import zenvizo.acp.client.AplkException;
import zenvizo.acp.client.AplkMess;
import zenvizo.acp.client.AplkService;
import zenvizo.acp.client.AplkSession;
import zenvizo.connector.cci.SessInteractionSpec;
import zenvizo.connector.data.Recognizer;
import zenvizo.util.DebugTrace;
import zenvizo.util.URLParser;
import zenvizo.web2host.AbstractTerminalGW;

/**
 * Managed connection of the TerminalGateway family (3 Tiers Screen adapter):
 * its screens come from a terminal gateway (web2host.TerminalGWEJB, behind
 * the ACP gateway of the server) instead of a terminal session.
 * The connection runs the gateway service eam_access on its APLink session
 * (the channel at item 0) and each interaction sends the service the
 * commands that the gateway reads, from item 5 on: a record is sent as a
 * TRANSMIT_FKEY of the values of its transmittable fields, a screen is read
 * with WAIT_MESSAGE, GET_HAMS and GET_PATTERN and filled by
 * TerminalGatewayRecordDescription. DISCONNECT ends the service.
 */
public class TerminalGatewayManagedConnection
	extends AbstractTerminalManagedConnection
{
	static final String EISProductName = "Terminal Gateway";
	static final String EISProductVersion = "";

	TerminalGatewayRecordDescription description;
	AplkSession session;
	AplkService service;
	TerminalMetaData terminalMetaData;
	String screen;

	TerminalGatewayManagedConnection()
	{
	}

	/** Opens the APLink session on the URL of the factory and starts the
	 * terminal session of the gateway.
	 **/
	void connect() throws ResourceException
	{
		DebugTrace.method();
		String url = conInfo.getProperty("connectionURL");
		URLParser parsed = (URLParser)conInfo.getExtraProperty("parsedURL");
		try {
			defaultReadTo = ((Integer)conInfo.getExtraProperty("defaultReadTo")).intValue();
		} catch(Exception toe) {}
		if(parsed.getProtocol().equals("acp")) {
			description = new TerminalGatewayRecordDescription(url);
		} else { // through the AcpConverter servlet, the last name of the URL is its ACP host
			String user = parsed.getUser();
			try {
				if(user == null || user.equals(""))
					session = new AplkSession(url, "anonymous", "");
				else
					session = new AplkSession(url, user, parsed.getPassword());
			} catch(Exception ex) {
				throw failure(ex);
			}
			description = new TerminalGatewayRecordDescription(session);
		}
		session = description.aplkSess;
		try {
			service = new AplkService(session, "eam_access");
		} catch(AplkException ex) {
			throw failure(ex);
		}
		call(new String[] {"GET_HAMS"});
		state = 1;
	}

	/** Sends the commands to the gateway service (its call the first time).
	 * @return the answer, whose item 5 + i is the status of the command i
	 **/
	AplkMess call(String[] commands) throws ResourceException
	{
		try {
			AplkMess msg = new AplkMess(session);
			msg.putData(description.channel == null ? "" : description.channel, 0);
			for(int i = 0; i < commands.length; i++)
				msg.putData(commands[i], 5 + i);
			service.sendMessage(msg);
			msg.reset();
			service.receiveMessage(msg);
			return msg;
		} catch(IOException ex) {
			state = 3;
			throw failure(ex);
		} catch(AplkException ex) {
			throw failure(ex);
		}
	}

	static ResourceException failure(Exception ex)
	{
		String code = "-500";
		if(ex instanceof AplkException)
			code = Integer.toString(((AplkException)ex).getAplkErrno());
		ResourceException rex = new ResourceException(ex.getMessage(), code);
		rex.setLinkedException(ex);
		return rex;
	}

	/** The gateway command that sends a record: the values of its
	 * transmittable fields (all of them when it has no field description)
	 * and its transmit key, [enter] by default, in the HLL code of the
	 * gateway (@E).
	 **/
	static String transmit(TerminalIndexedRecord record)
	{
		TerminalMetaData md = (TerminalMetaData)record.getMetaData();
		String key = md.getKeyTransmit() == null ? "[enter]" : md.getKeyTransmit();
		Iterator it = AbstractTerminalGW.hll2key.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry e = (Map.Entry)it.next();
			if(e.getValue().equals(key)) {
				key = (String)e.getKey();
				break;
			}
		}
		StringBuffer sb = new StringBuffer("TRANSMIT_FKEY ");
		sb.append(key).append("|0:0");
		for(int i = 0; i < record.size(); i++) {
			if(md.size() != record.size() || md.isTransmitable(i))
				sb.append('|').append(record.get(i));
		}
		return sb.toString();
	}

	public synchronized boolean execute(Connection conn, InteractionSpec interactionSpec, Record inRecord, Record outRecord)
		throws ResourceException
	{
		if(conn != null)
			checkState(conn);
		SessInteractionSpec sis = (SessInteractionSpec)interactionSpec;
		int verb = sis.getInteractionVerb();
		int timeout = sis.getExecutionTimeout() > 0 ? sis.getExecutionTimeout() : defaultReadTo;
		ArrayList commands = new ArrayList();
		if(verb != InteractionSpec.SYNC_RECEIVE && inRecord != null)
			commands.add(transmit((TerminalIndexedRecord)inRecord));
		if(verb != InteractionSpec.SYNC_SEND) {
			commands.add("WAIT_MESSAGE " + (timeout + 999) / 1000);
			commands.add("GET_HAMS");
			commands.add("GET_PATTERN");
		}
		try {
			AplkMess msg = call((String[])commands.toArray(new String[0]));
			for(int i = 0; i < commands.size(); i++) {
				String status = (String)msg.Value(5 + i);
				if("TOC".equals(status)) // nothing came from the host in time
					return false;
				if(!"OKS".equals(status) && !(i == commands.size() - 1 && "NOP".equals(status)))
					throw new ResourceException(commands.get(i) + " returned " + status, "-500");
			}
			if(verb == InteractionSpec.SYNC_SEND)
				return true;
			screen = (String)msg.Value(0);
			TerminalIndexedRecord record = (TerminalIndexedRecord)outRecord;
			// GET_PATTERN answers NOP for a screen that has no field
			String mode = "OKS".equals(msg.Value(4 + commands.size())) ? "1" : "0";
			TerminalGatewayRecordDescription.fillRecord(screen, (String)msg.Value(2),
				((Integer)msg.Value(3)).intValue(), mode, false, record);
			terminalMetaData = (TerminalMetaData)record.getMetaData();
			return true;
		} finally {
			if(state == 2)
				state = 1;
		}
	}

	public synchronized Record execute(Connection conn, InteractionSpec interactionSpec, Record inRecord)
		throws ResourceException
	{
		TerminalIndexedRecord out = null;
		if(((SessInteractionSpec)interactionSpec).getInteractionVerb() != InteractionSpec.SYNC_SEND)
			out = new TerminalIndexedRecord(this);
		if(!execute(conn, interactionSpec, inRecord, out))
			return null;
		return out;
	}

	public boolean needsCleanup()
	{
		return false;
	}

	public void destroy() throws ResourceException
	{
		try {
			if(service.getState() == AplkService.AplkDataRequest)
				call(new String[] {"DISCONNECT"});
		} catch(Exception x) {}
		try {
			session.end();
		} catch(Exception x) {}
		super.destroy();
		state = 4;
	}

	public TerminalMetaData getTerminalMetaData()
	{
		return terminalMetaData;
	}

	public int verifyScreen(String formula)
	{
		return new Recognizer().verify(formula, screen);
	}

	public ManagedConnectionMetaData getMetaData() throws ResourceException
	{
		if(mcmd == null) {
			mcmd = new ManagedConnectionMetaDataImpl();
			mcmd.setEISProductName(EISProductName);
			mcmd.setEISProductVersion(EISProductVersion);
		}
		mcmd.setUserName(logUser);
		return mcmd;
	}

	ConnectionMetaData getConnectionMetaData()
	{
		if(comd == null)
			comd = new ConnectionMetaDataImpl(EISProductName, EISProductVersion, this);
		comd.setUserName(logUser);
		return comd;
	}
}
