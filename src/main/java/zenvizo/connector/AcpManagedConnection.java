package zenvizo.connector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.Socket;
import java.util.StringTokenizer;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;
import javax.resource.spi.CommException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.EISSystemException;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;

import zenvizo.connector.cci.AcpInteractionSpec;
import zenvizo.connector.cci.BaseInteractionSpec;
import zenvizo.util.DebugTrace;
import zenvizo.util.LogRecord;
import zenvizo.util.URLParser;

/**
 * Managed connection implementing the ACP version 2 communication protocol,
 * either over a plain socket or through HTTP tunneling.
 * 
 * @see AcpConnection
 */
public class AcpManagedConnection extends AbstractManagedConnection implements AcpProtocol {

	static final String EISProductName = "Acp Server";
	static final String EISProductVersion = "4.0.0";

	final static String[] verbNames = { "SYNC_SEND", "SYNC_SEND_RECEIVE", "SYNC_RECEIVE" };
	static String inaddr = null;
	static Integer osId = new Integer(976371520);
	static Integer callFlags = new Integer(8192);

	final static AcpMetaData metaEnd = new AcpMetaData();// for the end record

	static {
		metaEnd.setName("end");
		metaEnd.setAcpDataDescription(0, "code", new Integer(0), 0, null);
	}

	/* transaction specific attributes */
	String service; // service invoked (with all parameters)
	String user; // account user
	String pass; // account pass
	String sessionId; // server instance running under
	AcpHttpTunneling httpSession;

	/* session specific attributes */
	String server; // name of the server signed on the socket
	String executionId;
	boolean zip = false;

	// acp protocol state:
	// 0 idle; 1 receive; 2 send; 3 confirm
	int acpState;

	// meta data cached from the last service description; cleared when a new
	// service is started
	AcpMetaData metaIn;
	AcpMetaData metaOut;

	AcpIndexedRecord lastRecord;
	int defaultReadTo;

	ByteArrayOutputStream byteStream = null;
	DataOutputStream byteDataStream = null;
	DataInputStream inp;
	DataOutputStream out;
	Socket socket;
	boolean startService = false;
	boolean firstIO = true;

	/**
	 * Constructs a managed connection handler and allocates the output buffer.
	 */
	AcpManagedConnection() {
		super();

		// allocate the work for the output
		byteStream = new ByteArrayOutputStream(); // initially 32 bytes
		byteDataStream = new DataOutputStream(byteStream);
	}

	/**
	 * Returns a new connection handle bound to this managed connection.
	 * 
	 * @param subject not used
	 * @param crinf
	 *            not used
	 * @throws ResourceException
	 *             if the handle cannot be activated
	 * 
	 * 
	 * @return a new connection communication handler.
	 */
	public Object getConnection(Subject subject,
			ConnectionRequestInfo crinf) throws ResourceException {
		DebugTrace.method();
		// connection is not requested yet; resources are already available in
		// this class local structures
		AcpConnection con = new AcpConnection(this);
		setActive(con);
		return con;
	}

	/**
	 * Checks whether the managed connection is idle.
	 * 
	 * @return true if the data channel for Interaction is in an useable state.
	 */
	public boolean isIdle() {
		return state == 0 || state == 1;
	}

	void checkState(Connection c) throws ResourceException {
		if (state == 3) {
			throw new javax.resource.spi.IllegalStateException(LogRecord.getConnectorString("connector.io-broken"));
		}
		if (state == 4) {
			throw new javax.resource.spi.IllegalStateException(LogRecord.getConnectorString("connector.io-destroyed"));
		}
		if (c != null && !((AcpConnection) c).isActive()) { // null: internal protocol reset
			throw new javax.resource.spi.IllegalStateException(LogRecord.getConnectorString("connector.io-inactive"));
		}
	}

	AcpMetaData getAcpMetaData(String which) {
		try {
			if ("send".equals(which)) {
				return (AcpMetaData) metaOut.clone();
			} else if (!"receive".equals(which)) {
				return null;
			} else {
				return (AcpMetaData) metaIn.clone();
			}
		} catch (NullPointerException x) {
			return null;
		}
	}

	/**
	 * Clears all resource allocations and sends an end directive to the
	 * server when the connection is not broken.
	 * 
	 * @throws ResourceException
	 *             if the superclass cleanup fails
	 */
	public void cleanup() throws ResourceException {
		state = 5;
		super.cleanup();

		if (stateName == null) { // if not broken we say good bye
			if (httpSession != null) {
				try {
					httpSession.endConnection();
				} catch (Exception ex) {}
				httpSession = null;
			} else {
				try {
					// sends back a close directive to protocol-ROOT;
					// server is expected to be in RECEIVE phase
					int type = 835;// DBC_END
					byte pad[] = { 0, 0 };
					out.writeInt(6);
					out.writeShort(1);
					out.writeShort(5);
					out.writeShort(0);// no flags (like conmpression)
					out.writeShort(0);// zero contents
					out.writeShort(2);// just the 'type'field
					out.writeShort(type);
					out.write(pad, 0, 2);
					out.flush();// force emission
					if (debugWriter != null && debugLevel > 0) {
						debugWriter.println("<cleanup>DBC_END</cleanup>");
						debugWriter.flush();
					}
				} catch (Exception e) {
					IOClose();
				}
			}
		}
		state = 0;
	}

	/**
	 * Always false.
	 * 
	 * @return never true
	 */
	public boolean needsCleanup() {
		return false;
	}

	private void IOClose() {
		try {
			out.close();
		} catch (Exception ox) {}
		out = null;
		try {
			inp.close();
		} catch (Exception ix) {}
		inp = null;
		try {
			socket.close();
		} catch (Exception sx) {}
		socket = null;
	}

	private void reset() throws ResourceException { // drive the protocol back to idle
		AcpInteractionSpec isnd = new AcpInteractionSpec();
		isnd.setInteractionVerb(2);
		// doRecive for input from server
		AcpInteractionSpec ircv = new AcpInteractionSpec();
		ircv.setInteractionVerb(0);
		ircv.setExecutionTimeout(10000);
		AcpIndexedRecord crec = new AcpIndexedRecord();
		crec.setType(8);
		crec.setControl(8);
		crec.add(null);
		do {
			switch (acpState) {
			case 1:
				execute(null, ircv, null);
				break;
			case 2:
				execute(null, isnd, null);
				break;
			case 3:
				execute(null, isnd, crec);
				break;
			}
			// state is IDLE=0;
		} while (acpState != 0);
		state = 1;
	}

	/**
	 * Creates an ACP connection, either through HTTP tunneling or a socket.
	 * 
	 * @throws ResourceException
	 *             IO error or incompatible server poblem
	 */
	void connect() throws ResourceException {
		DebugTrace.method();
		URLParser parsed = (URLParser) conInfo.getExtraProperty("parsedURL");
		if (user == null) {
			user = parsed.getUser();
			if (user == null || user.length() == 0) {
				user = logUser;
			}
			pass = parsed.getPassword();
			if (pass == null || pass.length() == 0) {
				pass = logPassword;
			}
			defaultReadTo = 10000;
			try {
				defaultReadTo = (Integer) conInfo.getExtraProperty("defaultReadTo");
			} catch (Exception toe) {}
		}
		if ("http".equals(parsed.getProtocol()) || "https".equals(parsed.getProtocol())) {
			httpSession = new AcpHttpTunneling(parsed, this);
		} else if (!"acp".equals(parsed.getProtocol())) { // error
			throw new ResourceException(LogRecord.getConnectorString("connector.bad-protocol") + " "
					+ parsed.getProtocol());
		} else {
			openAcpSession(parsed.getHost(), parsed.getPort());
			// setup the final service
			service = parsed.getFile();
			if (service == null || service.length() == 0) {
				service = conInfo.getProperty("service"); // this can be null
			}
		}
		acpState = 0;// IDLE
		state = 1;
	}

	private void openAcpSession(String host, int port) throws ResourceException {
		// begin SOCKET DIO code
		if (port <= 0) {
			throw new ResourceException(LogRecord.getConnectorString("connector.no-parameter") + " port");
		}
		try {
			socket = new Socket(host, port);
			inp = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			socket.setSoTimeout(defaultReadTo);
			// Now wait for the server sign on socket
			byte sign[] = new byte[6];
			inp.readFully(sign);
			String val = new String(sign);
			if (val.equals(new String("APL20\u007F"))) {
				server = new String("solvd2");
			} else if (val.equals(new String("ADM20\u007F"))) {
				server = new String("api_adm");
			} else if (val.equals(new String("CUS20\u007F"))) {
				server = new String("custom");
			} else if (val.equals(new String("EAM20\u007F"))) {
				server = new String("eam_solvd");
			} else if (val.equals(new String("JBP20\u007F"))) {
				server = new String("zenvizo");
			} else if (val.equals(new String("ID\u0000\u0000\u0000\u007F"))) {
				IOClose();
				throw new ResourceException(LogRecord.getConnectorString("connector.bad-server"));
			}
		} catch (IOException iox) {
			CommException cox = new CommException("");
			cox.setLinkedException(iox);
			throw cox;
		}
	}

	/**
	 * Forces a close of the transport connection
	 * 
	 * @throws ResourceException
	 *             if the cleanup or the superclass destroy fails
	 */
	public void destroy() throws ResourceException {
		DebugTrace.method();
		int saveState = state;
		cleanup();
		IOClose();
		state = 5;
		super.destroy();
		// restore the saved state, then mark as destroyed unless broken
		state = saveState;
		if (state != 3) {
			state = 4;
		}
	}

	/**
	 * Performs an execution of a ACP interaction using the indicated spec and
	 * the given record as input and or output.
	 * 
	 * @param c
	 *            - current connection
	 * @param is
	 *            - interaction spec. The function name is used as the service
	 *            name; if none is given the current service is used.
	 * @param ir
	 *            - input record(always a sequence of data)
	 * @param or
	 *            - output record filled with the reply; it may be null when
	 *            nothing is to be received
	 * @return false if no output record is given, otherwise the result of the
	 *         execution
	 * @throws ResourceException
	 *             if the transport layer is not established or is not
	 *             responding (still open by not responding)
	 * @see #execute(javax.resource.cci.Connection, InteractionSpec,
	 *      Record)
	 * @see AcpInteractionSpec
	 */
	public boolean execute(Connection c,
			InteractionSpec is, Record ir, Record or) throws ResourceException {
		// begin SOCKET DIO code
		int retry = 0;
		while (retry < 2) {
			try {
				boolean ret = exec(c, is, ir, or);
				// adjust the *info*
				if (or != null) {
					AcpIndexedRecord oir = null;
					try {
						oir = (AcpIndexedRecord) or;
					} catch (ClassCastException ccx) {
						try {
							oir = ((AcpMappedRecord) or).indexed;
						} catch (ClassCastException ccx2) {}
					}

					if (oir != null && oir.getRecordType().equals("info")) {
						Long code = (Long) oir.get(0);
						if (code.intValue() == -230789) { // set the proper
															// exceprion
							ResourceException rex = null;
							String except = (String) oir.get(1);
							StringTokenizer st = new StringTokenizer(except, "|");
							Exception lx = null; // provide a user exception
							String clxName = st.nextToken();
							String msg = null;
							try { // try to remap the user client defined error
								// class
								Class clx = Class.forName(clxName, false, AcpManagedConnection.class.getClassLoader());
								if (!Exception.class.isAssignableFrom(clx)) {
									throw new ClassCastException(clxName);
								}
								if (st.hasMoreTokens()) {
									msg = st.nextToken();
								} else {
									msg = "";
								}
								Class cp[] = new Class[1];
								cp[0] = String.class;
								Constructor xc = clx.getConstructor(cp);
								Object args[] = new Object[1];
								args[0] = msg;
								lx = (Exception) xc.newInstance(args);
							} catch (Exception ex) {
							// use resource exception
							}
							if (lx != null) {
								if (!(lx instanceof ResourceException)) {
									rex = new ResourceException(msg);
									rex.setLinkedException(lx);
								} else {
									rex = (ResourceException) lx;
								}
							} else {
								rex = new ResourceException(except);
							}
							throw rex;
						}
					}
				}
				if (debugWriter != null && debugLevel > 0) {
					debugWriter.println("\t<out>");
					debugWriter.print(or);
					debugWriter.println("\t</out>");
					debugWriter.print("\t<new-state>");
					debugWriter.print(Integer.toString(state));
					debugWriter.println("</new-state>");
					debugWriter.println("</execute>");
					debugWriter.flush();
				}
				return or != null ? ret : false;
			} catch (IOException iox) {
				if (firstIO && retry == 0) {
					connect(); // try to restore the session
					retry++;
				} else {
					state = 3;
					dispatchEvent(new ConnectionEvent(this, ConnectionEvent.CONNECTION_ERROR_OCCURRED));
					CommException cex = new CommException("");
					cex.setLinkedException(iox);
					if (debugWriter != null && debugLevel > 0) {
						debugWriter.println("\t<exception>" + cex + "</exception>");
						debugWriter.print("\t<new-state>");
						debugWriter.print(Integer.toString(state));
						debugWriter.println("</new-state>");
						debugWriter.println("</execute>");
						debugWriter.flush();
					}
					throw cex;
				}
			} catch (ResourceException rex) {
				if (debugWriter != null && debugLevel > 0) {
					debugWriter.println("\t<exception>" + rex + "</exception>");
					debugWriter.print("\t<new-state>");
					debugWriter.print(Integer.toString(state));
					debugWriter.println("</new-state>");
					debugWriter.println("</execute>");
					debugWriter.flush();
				}
				throw rex;
			}
		}
		return false;
	}

	/**
	 * Performs the real execution.
	 * 
	 * @throws IOException
	 *             underlying
	 * @throws ResourceException
	 *             user level
	 */
	public boolean exec(Connection c,
			InteractionSpec is, Record ir, Record or) throws IOException,
			ResourceException {
		boolean outMap = false;
		if (state == 0) {
			connect(); // allow transparent connect on first service execution in
						// a transaction
		}
		DebugTrace.method();
		checkState(c);
		if (localSend(is, ir)) {
			return true;
		}
		if (localReceive(is, or)) {
			return true;
		}

		if (describeRecord(is, ir)) {
			return true;
		}
		if (describeRecord(is, or)) {
			return true;
		}
		// now we can try with sending 'something'
		AcpIndexedRecord ar = null;
		if (ir != null) {
			if (ir instanceof AcpIndexedRecord) {
				ar = (AcpIndexedRecord) ir;
				if (ar.getMetaData() == null) {
					ar.setMetaData(getAcpMetaData("send"));
				}
			} else { // mapped
				ar = ((AcpMappedRecord) ir).indexed;
				if (ar == null) {
					ar = new AcpIndexedRecord();
					ar.setType(((AcpMappedRecord) ir).localType);
					ar.setMetaData(getAcpMetaData("send"));
					AcpMappedRecord bar = new AcpMappedRecord(ar);
					bar.putAll((AcpMappedRecord) ir);
				} else if (ar.getMetaData() == null) {
					ar.setMetaData(getAcpMetaData("send"));
				}
			}
		}
		AcpIndexedRecord ar1 = null;
		if (or != null) {
			if (or instanceof AcpIndexedRecord) {
				ar1 = (AcpIndexedRecord) or;
				if (ar1.getMetaData() == null) {
					ar1.setMetaData(getAcpMetaData("receive"));
				}
			} else { // mapped
				ar1 = ((AcpMappedRecord) or).indexed;
				if (ar1 == null) {
					ar1 = new AcpIndexedRecord();
					ar1.setMetaData(getAcpMetaData("receive"));
					((AcpMappedRecord) or).setAcpIndexedRecord(ar1);
				} else if (ar1.getMetaData() == null) {
					ar1.setMetaData(getAcpMetaData("receive"));
				}
				outMap = true;
			}
		}
		ResourceWarning warning = null;
		startService = false;
		AcpInteractionSpec ais = (AcpInteractionSpec) is;
		// decide if deal with a service name
		String newService = ais.getFunctionName();
		try {
			if (state == 1) {
				startService = true;
				if (newService == null) { // request the same
					newService = service;
				}
			} else if (!service.equals(newService)) {
				if (state != 1) { // already opened and changing service
					if (newService != null) {
						warning = new ResourceWarning(service + " still active, aborted.");
						reset(); // reset the connection
						startService = true;
					}
				} else {
					startService = true;
				}
			}
		} catch (NullPointerException npx) {
			startService = true;
		}
		int verb = ais.getInteractionVerb();

		if (debugWriter != null && debugLevel > 0) {
			debugWriter.println("<execute>");
			debugWriter.println("\t<start-service>" + startService + "</start-service>");
			debugWriter.println("\t<service>" + (newService != null ? newService : service)
					+ "</service>");
			debugWriter.println("\t<state>" + state + "</state>");
			debugWriter.println("\t<acp-state>" + acpState + "</acp-state>");
			debugWriter.println("\t<verb>" + AcpManagedConnection.verbNames[verb] + "</verb>");
		}

		// open the service with a call record
		if (startService) {
			firstIO = true;
			metaIn = null;
			metaOut = null;
			lastRecord = null;
			if (newService == null || newService.length() == 0) {
				throw new ResourceException(LogRecord.getConnectorString("connector.no-parameter")
						+ " service");
			}
			service = newService;
			int cf = callFlags.intValue();
			String userFlags = (String) conInfo.getExtraProperty("callFlags");
			if (userFlags != null) {
				int uf = 0;
				for (int idx = 0; idx < flagNames.length; idx++) {
					if (userFlags.indexOf(flagNames[idx]) != -1) {
						uf += 1 << idx;
					}
				}
				if (uf != 0) {
					cf = uf;
				}// use the obtained flags
			}
			AcpIndexedRecord call = createCallRecord(cf);
			if (debugWriter != null && debugLevel > 0) {
				call.setTraceWriter(debugWriter);
				call.setTraceLevel(debugLevel);
			}
			if (verb == 2) {
				call.setType(10);
				call.setControl(cf);
			} else {
				// input data is appended to the call
				if (ar != null && ar.size() > 0) {
					call.setType(11);
					call.addAll(ar);
					call.setControl(cf + ar.getControl());
				} else {
					call.setType(10);
					call.setControl(cf);
				}
			}
			if (httpSession != null) {
				httpSession.openConnection();
			}
			writeRecord(call); // write the open command and ar
			acpState = 1; // we are in expect receiving state
			state = 2;
			// cleanup the session id if the program was ejbRemove
			if (service.endsWith(".ejbRemove()")) {
				executionId = null;
			}
		} else if (verb != 2) {
			// it is send, send-n, send-0, resend: just send the corresponding
			// record using type code as marker
			int type = 0;
			// handle specials if server is in receive mode
			switch (acpState) {
			case 0:// iddle
			case 1:// receive
				String msg = LogRecord.getConnectorString("connector.io-illegal-state");
				String st = (acpState == 1) ? "RECEIVE" : "IDLE";
				throw new javax.resource.spi.IllegalStateException(msg + " " + st);
			case 2: // REPLY
				if (ar == null || ar.size() == 0 && ar.getType() == 1) {
					ar = new AcpIndexedRecord();
					ar.setType(4);
					ar.add(new Integer(1)); // NEXT
					ar.add("ANU");
				} else {
					switch (ar.getType()) {
					case 4:
						if (ar.size() == 0) {
							ar.add(new Integer(0));
						}
						if (ar.size() == 1) {
							ar.add("");
						}
						break;
					case 8:
						if (ar.size() == 0) {
							ar.add(new Integer(0));
						}
						break;
					case 12:
						if (ar.size() == 0) {
							ar.add(new Integer(0));
						}
						break;

					}
				}
				break;
			case 3: // check the confirm reply
				if (ar != null && ar.getType() == 8) {
					int control = ar.getControl();
					if (control == 4 || control == 8 || control == 256) { // confirmed
						if (ar.size() == 0) {
							ar.add(new Integer(0)); // always use zero
						}
					} else {
						throw new javax.resource.spi.IllegalStateException(LogRecord.getConnectorString("connector.io-illegal-state")
								+ " confirm reply");
					}
				} else
					throw new javax.resource.spi.IllegalStateException(LogRecord.getConnectorString("connector.io-illegal-state")
							+ " confirm");
			default:

			}
			if (httpSession != null) {
				httpSession.openConnection();
			}
			writeRecord(ar);
			acpState = 1; // we are in expect receiving state
		}
		// **************** reply phase
		if (verb != 0) {
			if (acpState != 1) {
				String msg2 = LogRecord.getConnectorString("connector.io-illegal-state");
				throw new javax.resource.spi.IllegalStateException(msg2 + " RECEIVE");
			}
			if (lastRecord != null) {
				ar1.clear();
				// we have a stored tail; give the tail to the user
				ar1.setType(5);
				ar1.add(lastRecord.get(0)); // cookie
				ar1.setMetaData(lastRecord.getMetaData());
				lastRecord = null; // use count
				state = 1;
				acpState = 0;
				if (outMap) {
					((AcpMappedRecord) or).amd = ar1.getMetaData();
				}
				return true;
			}
			// else a real record follows
			if (httpSession == null) {
				int to = ais.getExecutionTimeout();
				if (to > 0) {
					socket.setSoTimeout(to);
				} else {
					socket.setSoTimeout(0);
				}
			}
			int type = 0;
			while (true) {
				ar1.clear(); // reuse the same record (errors,warnings)
				if (httpSession != null) {
					httpSession.prepareConnection();
					if (!httpSession.isOk()) {
						String error = httpSession.getMessage();
						httpSession.endConnection();
						throw new IOException(error); // wrapped by execute
					}
				}
				if (debugWriter != null && debugLevel > 0) {
					ar1.setTraceWriter(debugWriter);
					ar1.setTraceLevel(debugLevel);
				}
				if (debugLevel > 0 && debugWriter != null) {
					debugWriter.println("<read-record>");
					debugWriter.flush();
				}
				ar1.readHeader(inp);
				firstIO = false; // successed at least one transaction
				type = ar1.getType();
				if (type == 9 || type == 2) { // meta data for send or receive
					AcpMetaData md = new AcpMetaData();
					if (debugWriter != null && debugLevel > 0) {
						md.setTraceWriter(debugWriter);
						md.setTraceLevel(debugLevel);
					}
					md.read(inp, ar1.getUnits(), ar1.getControl());
					if (md.sessionId != null) {
						sessionId = md.sessionId; // cache the reply session id
						computeExecutionId(sessionId);
					}
					if (type == 9) {
						metaOut = md; // remember it
					} else {
						metaIn = md; // remember it
					}
					if (debugLevel > 0 && debugWriter != null) {
						debugWriter.println("</read-record>");
						debugWriter.flush();
					}
					if (ar1.getNextAction() == 1) {
						ar1.clear();
						type = 8;
						ar1.setType(8);
						ar1.setNext(1);
						break;
					} else {
						continue;
					}
				}
				if ((type == 3 || type == 6) && ar1.getMetaData() == null) {
					ar1.setMetaData(metaIn);
				}
				ar1.readContent(inp, 0); // read the record flags follows
				if (ar1.sessionId != null) {
					sessionId = ar1.sessionId; // cache the reply session id
					computeExecutionId(sessionId);
				}
				if (debugLevel > 0 && debugWriter != null) {
					debugWriter.println("</read-record>");
					debugWriter.flush();
				}
				if (type == 8 && ar1.getControl() == 512) {
					continue; // skip this record and read the next one
				} else {
					break;
				}
			}
			switch (type) {
			case 3:
				ar1.setMetaData(metaIn);
			case 12:
				if (startService && type == 12) { // error from server
					String msg = (String) ar1.get(1);
					int code = ((Long) ar1.get(0)).intValue();
					String scode = Integer.toString(code);
					EISSystemException eisx = new EISSystemException(msg, scode);
					switch (code) {
					case -56:
					case -53:
					case -51:
					case -8:
						eisx.setLinkedException(new SecurityException(msg));
						break;

					}
					throw eisx;
				}
			case 4:
				if (ar1.getNextAction() == 1) {
					ar1.setNext(0);
					acpState = 2; // next set is reply
				} else if (ar1.getNextAction() == 9) {
					ar1.setNext(0);
					acpState = 2; // next set is reply
					AcpIndexedRecord mar = new AcpIndexedRecord();
					if (debugLevel > 0 && debugWriter != null) {
						debugWriter.println("<read-record>");
						debugWriter.flush();
					}
					mar.readHeader(inp);
					AcpMetaData md = new AcpMetaData();
					if (debugWriter != null && debugLevel > 0) {
						md.setTraceWriter(debugWriter);
						md.setTraceLevel(debugLevel);
					}
					md.read(inp, mar.getUnits(), mar.getControl());
					if (md.sessionId != null) {
						sessionId = md.sessionId; // cache the reply session id
						computeExecutionId(sessionId);
					}
					metaOut = md; // remember the send meta data
					if (debugLevel > 0 && debugWriter != null) {
						debugWriter.println("</read-record>");
						debugWriter.flush();
					}
				} else {
					ar1.setNext(2); // we have a continuation
					acpState = 1; // next set is receive
				}
				if (type == 4 || type == 12) {
					ar1.setMetaData((AcpMetaData) AcpRecordFactory.infoMeta.clone());
				}
				break;
			case 5: // end of the service
				ar1.setNext(0);
				ar1.setMetaData((AcpMetaData) metaEnd.clone());
				acpState = 0; // next set is to send (if any)
				state = 1;
				break;
			case 6: // data with the end record appended
				ar1.setType(3);
				ar1.setMetaData(metaIn); // has data description
				ar1.setNext(2);
				acpState = 1;// next set is receive
				lastRecord = getLastRecord(ar1);
				break;
			case 7: // info with the end record appended
				ar1.setType(4);
				ar1.setNext(2);
				ar1.setMetaData((AcpMetaData) AcpRecordFactory.infoMeta.clone());
				lastRecord = getLastRecord(ar1);
				acpState = 1;// next set is receive
				break;
			case 8:
				ar1.setNext(0);
				acpState = 2; // next set is reply
				break;
			case 9:
				ar1.setType(8);
				ar1.setNext(0);
				ar1.setMetaData(metaOut);
				acpState = 2; // next set is reply
				break;
			}
			if (ar1.getControl() == 2) {
				acpState = 3; // next set is confirm
			}
		}
		if (outMap) {
			((AcpMappedRecord) or).amd = ar1.getMetaData();
		}
		interactions++;
		return true;
	}

	/**
	 * Implementation of the execute command returning the output record, which
	 * is allocated unless the verb is 0.
	 * 
	 * @see #execute(javax.resource.cci.Connection, InteractionSpec,
	 *      Record, Record)
	 */
	public Record execute(Connection c,
			InteractionSpec is, Record r) throws ResourceException {
		Record out = null;
		if (((AcpInteractionSpec) is).getInteractionVerb() != 0) {
			out = new AcpIndexedRecord();
		}
		execute(c, is, r, out);
		if (r instanceof AcpMappedRecord && out != null) {
			return new AcpMappedRecord((AcpIndexedRecord) out);
		}
		return out;
	}

	private AcpIndexedRecord createCallRecord(int cf) {
		AcpIndexedRecord call = new AcpIndexedRecord();
		call.add(osId);
		call.add(new Integer(cf));
		String addr = null;
		if (inaddr == null) {
			try {
				byte ia[] = null;
				if (addr == null) {
					ia = InetAddress.getLocalHost().getAddress();
				} else {
					ia = InetAddress.getByName(addr).getAddress();
				}
				int iia = ia[0] & 0xff;
				iia <<= 8;
				iia += ia[1] & 0xff;
				iia <<= 8;
				iia += ia[2] & 0xff;
				iia <<= 8;
				iia += ia[3] & 0xff;
				inaddr = Integer.toHexString(iia);

				StringBuffer sb = new StringBuffer();
				for (int j = (8 - inaddr.length()); j > 0; j--) {
					sb.append('0');
				}
				sb.append(inaddr);
				inaddr = sb.toString();
			} catch (Throwable th) {
				inaddr = "\u0030\u0030\u0030\u0030" + "\u0030\u0030\u0030\u0030";
			}
		}
		call.add(inaddr); // orig host
		call.add(new Long(0));
		call.add(user);
		call.add(pass);
		call.add(service); // service blocks
		for (int i = 0; i < 10; i++) {
			call.add(null);
		}
		call.add(null);
		return call;
	}

	private AcpIndexedRecord getLastRecord(AcpIndexedRecord r) {
		// move the last item into a separate end record
		int sz = r.size();
		AcpIndexedRecord lr = new AcpIndexedRecord();
		lr.setType(5);
		lr.setRecordShortDescription("end");
		lr.add(r.remove(sz - 1));
		lr.setMetaData((AcpMetaData) metaEnd.clone());
		// now compact the array
		r.trimToSize();
		return lr;
	}

	private void writeRecord(AcpIndexedRecord rec) throws IOException {
		// write the 12 byte header followed by the contents
		byteStream.reset();
		if (debugLevel > 0 && debugWriter != null) {
			debugWriter.println("<write-record>");
			debugWriter.flush();
			rec.setTraceWriter(debugWriter);
			rec.setTraceLevel(debugLevel);
		}
		rec.write(byteDataStream);
		int nit = rec.getUnits();
		byteDataStream.flush();
		int sz = byteStream.size();
		out.writeInt(sz);
		out.writeShort(nit);
		out.writeShort(rec.getType());
		out.writeShort(rec.getControl());
		out.writeShort(rec.getDevice());
		if (debugLevel > 0 && debugWriter != null) {
			debugWriter.println("\t<header>");
			debugWriter.println("\t\t<type>" + frameTypes[rec.getType()] + "</type>");
			debugWriter.println("\t\t<flags>" + rec.getControl() + "</flags>");
			debugWriter.println("\t\t<header-size>12</header-size>");
			debugWriter.println("\t\t<mess-size>" + sz + "</mess-size>");
			debugWriter.println("\t\t<items>" + nit + "</items>");
			debugWriter.println("\t</header>");
			debugWriter.println("</write-record>");
			debugWriter.flush();
		}
		byteStream.writeTo(out);
		out.flush();
	}

	public ManagedConnectionMetaData getMetaData() throws ResourceException {
		// connection wide
		if (mcmd == null) {
			mcmd = new ManagedConnectionMetaDataImpl();
			mcmd.setEISProductName(EISProductName);
			mcmd.setEISProductVersion(EISProductVersion);
		}
		try {
			int max = (Integer) conInfo.getExtraProperty("maxConnections");
			mcmd.setMaxConnections(max);
		} catch (Exception x) {}
		if (user == null) {
			URLParser parsed = (URLParser) conInfo.getExtraProperty("parsedURL");
			user = parsed.getUser();
			if (user == null || user.length() == 0) {
				user = logUser;
			}
		}
		mcmd.setUserName(logUser);
		return mcmd;
	}

	ConnectionMetaData getConnectionMetaData() {
		if (comd == null) {
			comd = new ConnectionMetaDataImpl(EISProductName, EISProductVersion, this);
		}
		if (user == null) {
			URLParser parsed = (URLParser) conInfo.getExtraProperty("parsedURL");
			user = parsed.getUser();
			if (user == null || user.length() == 0) {
				user = logUser;
			}
		}
		comd.setUserName(logUser);
		return comd;
	}

	boolean describeRecord(InteractionSpec is, Record or) {
		BaseInteractionSpec sis = (BaseInteractionSpec) is;
		if (sis.getInteractionVerb() != 2) {
			return false;
		}
		String functionName = sis.getFunctionName();
		if (!"describe-record".equals(functionName)) {
			return false;
		}
		if (or == null) {
			return false;
		}
		AcpIndexedRecord ir = null;
		boolean setIndexed = false;
		if (or instanceof AcpIndexedRecord) {
			ir = (AcpIndexedRecord) or;
		} else if (or instanceof AcpMappedRecord) {
			ir = ((AcpMappedRecord) or).indexed;
			if (ir == null) {
				ir = new AcpIndexedRecord();
				ir.setType(((AcpMappedRecord) or).getType());
				setIndexed = true;
			}
		}
		int type = ir.getType();
		switch (type) {
		default:
			return false;
		case 8:
		case 4:
			break;
			// delete all other records keep metadata
		case 1:
			ir.clear();
			try {
				ir.setMetaData(getAcpMetaData("send"));
			} catch (Exception npx) {
				return false;
			}
			break;
		case 3:
			ir.clear();
			try {
				ir.setMetaData(getAcpMetaData("receive"));
			} catch (Exception npx) {
				return false;
			}
			break;
		}
		if (setIndexed) {
			((AcpMappedRecord) or).setAcpIndexedRecord(ir);
		}
		return true;
	}

	private void computeExecutionId(String sid) {
		if (executionId != null) {
			return; // done
		}
		executionId = sid;
	}

}
