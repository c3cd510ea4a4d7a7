/*
 * Adapts an external application reached through a stream client to a JCA managed connection.
 * connect builds a coder and a client from classes held in the connection info, merges security
 * and configuration attributes into the client's properties, opens the link and hands its streams
 * to the coder. Each execute call reads the interaction spec's verb, function name and
 * synchronization constraint, answers local functions without a round trip, and otherwise encodes
 * the input record, decodes a reply within the spec's timeout and can match it against the
 * factory's message manager. The state and lifeCycle integers, shared with the base class, gate
 * execute through checkState and pick the read timeouts.
 */
package zenvizo.connector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;
import javax.resource.spi.CommException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.resource.spi.ResourceAllocationException;
import javax.security.auth.Subject;

import zenvizo.connector.cci.ConstraintInteractionSpec;
import zenvizo.connector.convert.NativeStreamCoder;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.connector.io.ExternalClient;
import zenvizo.connector.manager.AbstractResourceSecurity;
import zenvizo.connector.manager.SubjectClonage;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.DebugTrace;
import zenvizo.util.LogRecord;
import zenvizo.util.Tracer;
import zenvizo.util.URLParser;

public class NativeManagedConnection extends AbstractManagedConnection implements DebugLevel {
	
	static final String EISProductName = "External Applications";
	
	static final String EISProductVersion = "X.X.X";

	/**
	 * Formats the call time in debug output; the kk pattern prints hours as 1 to 24 rather than 0
	 * to 23.
	 */
	static SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd kk:mm:ss:SSS");
	
	static Map functionNames = new HashMap();
	static
	{
		functionNames.put("format-message", "");
		functionNames.put("next-mq", "");
		functionNames.put("extract-mq", "");
		functionNames.put("extract", "");
	}
	
	/**
	 * Client created in connect from the accessClass extra property; it owns the streams, both
	 * timeouts, the link state code and any acknowledgement data read by get-state.
	 */
	ExternalClient access;
	
	InputStream inStream;
	
	OutputStream outStream;
	
	/**
	 * Created in connect from the coderClass extra property; it encodes requests, decodes replies
	 * into records and keeps the last raw data that the message manager verifies and that extract
	 * works on.
	 */
	public NativeStreamCoder coder;
	
	/**
	 * Set in connect from bit 1 of debugLevel; together with a non-null debugWriter it enables the
	 * per-call debug blocks.
	 */
	boolean _debug_ = false;
	
	/**
	 * Replaced by a new empty list each time a doRecognize or tryRecognize constraint arrives.
	 */
	public ArrayList usedMQ;
	
	/**
	 * Read from the key property in connect; passed to every message manager verify call and
	 * reported as the device name in the metadata.
	 */
	String key = null;
	
	/**
	 * Milliseconds written into the spec when its timeout is -1 while lifeCycle is 4 (set by
	 * cleanup) or 2 (set by destroy).
	 */
	int cleanupTimeout = 60000;
	int destroyTimeout = 60000;
	
	
	/**
	 * Only printed in the extraction debug line.
	 */
	boolean stepByStep = false;
	
	public int forcedCycle = 0;

	/**
	 * Read and write timeouts in milliseconds; connect may replace them from extra properties and
	 * only passes positive values on to the client. defaultReadTo also becomes the spec timeout
	 * when that timeout is -1 outside cleanup and destroy.
	 */
	int defaultReadTo = 10000;
	int defaultWriteTo = 10000;
	int readSpacing;
	
	/**
	 * Built in connect and given to the client as its properties; getRuntimeValue also reads it to
	 * resolve $name placeholders.
	 */
	Properties connectionAttributes; 

	/**
	 * Taken from the last matched message qualifier's getNext and returned by the nextMQ function;
	 * it stays null until a match happens.
	 */
	private String nextMq;
	
	
/**
 * Does no setup of its own; connect creates the client and coder and must run before execute.
 */
NativeManagedConnection() {
	super();
	
}

@Override
public Object getConnection(Subject subject, ConnectionRequestInfo crinf) throws ResourceException {
	DebugTrace.method();

	NativeConnection con = new NativeConnection(this);
	
	setActive(con);
	
	return con;
}

@Override
public boolean isIdle() {
	// Only state 1 counts as idle; connect and cleanup both end by setting it, and checkState
	// moves it to 2 on first use.
	return state == 1;	
}

/**
 * Runs before each round trip: state 3 fails with the io-broken message and state 4 with
 * io-destroyed, and an inactive handle is refused. Otherwise it sets state 2, so isIdle reports
 * false until cleanup. The handle must be a NativeConnection or the cast fails.
 */
void checkState(Connection c) throws ResourceException {
		
	if (this.state == 3)
	{
		String msg = LogRecord.getConnectorString("connector.io-broken");
		throw new  javax.resource.spi.IllegalStateException(msg);
	}
	
	if (this.state == 4)
	{
		String msg = LogRecord.getConnectorString("connector.io-destroyed");
		throw new  javax.resource.spi.IllegalStateException(msg);
	}
	
	if (((NativeConnection)c).isActive() == false)
	{
		String msg = LogRecord.getConnectorString("connector.io-inactive");
		throw new  javax.resource.spi.IllegalStateException(msg);
	}

	this.state = 2;
}

@Override
public void cleanup() throws ResourceException {
	if (_debug_ && debugWriter != null)
		debugWriter.println("<SMC> ######################### CLEANUP ######################### </SMC>");
	lifeCycle = 4;
	DebugTrace.method();
	
	state = 5;
	super.cleanup();
	lifeCycle = 8;
	state = 1;
}

@Override
public boolean needsCleanup()
{
	return false;
}

@Override
public void destroy() throws ResourceException {
	if (_debug_ && debugWriter != null)
		debugWriter.println("<SMC> ######################### DESTROY ######################### </SMC>");

	DebugTrace.method();
	int saveState = state;
	lifeCycle = 2;
	
	state = 5;
	
	try  {
		
		 access.closeConnection();
	}
	catch (Exception x)
	{
	}
	
	super.destroy();
	state = saveState;
	if (state != 3)
		state = 4;
}

@Override
void connect() throws ResourceException {
	int waitConnection = 60000;
	
	DebugTrace.method();
	_debug_ = (debugLevel & 1) == 1;

	// Without an accessClass nothing is created and allocation fails with the config.mandatory
	// message for connectionURL.
	Class cl = (Class)conInfo.getExtraProperty("accessClass");
	
	
	if (cl != null)
	{
		try  {
			// Any failure to instantiate either class, or a missing coderClass, is rethrown as
			// ResourceAllocationException with the original as its cause.
			coder = (NativeStreamCoder)((Class)conInfo.getExtraProperty("coderClass")).newInstance();
			coder.setConnectionInfo(conInfo);
			access = (ExternalClient)cl.newInstance();
			
			URLParser up = (URLParser)conInfo.getExtraProperty("parsedURL");
			
			// Without a parsed URL the client is pointed at a local TCP endpoint.
			if (up == null)
				up = new URLParser("tcp://localhost:23111/");
			
			access.setURL(up);

		}
		catch (Exception x)
		{
			ResourceAllocationException ex = new ResourceAllocationException(x.toString());
			ex.initCause(x);
			throw ex;
		}

	}
	else
	{
		String msg = LogRecord.getConnectorString("config.mandatory") + "connectionURL";
		throw new  ResourceAllocationException(msg);
	}

	
	AbstractResourceSecurity rc = mcf.getAbstractResourceSecurity();

	// A valid caller subject with a mapped security configuration gets attributes for that
	// subject; otherwise the attributes for this pool slot are used.
	if (SubjectClonage.isSubjectValid(callerSubject)  && rc != null && rc.isMapped())
	{
		connectionAttributes = rc.getAttributes(callerSubject);
	}
	else if (rc != null)
	{
		connectionAttributes = rc.getAttributes(slotNumber);
	}

	// With no security attributes the login user and password become user and pass. Attributes
	// that came from security have upper-case USER and PASS renamed to lower case, so the client
	// and $user lookups see one spelling.
	if (connectionAttributes == null)
	{
		connectionAttributes = new Properties();
		if (logUser != null)
			connectionAttributes.put("user", logUser);
		if (logPassword != null)	
			connectionAttributes.put("pass", logPassword);
	}
	else
	{
		String val = (String)connectionAttributes.remove("USER");
		if (val != null) connectionAttributes.put("user", val);
		val = (String)connectionAttributes.remove("PASS");
		if (val != null) connectionAttributes.put("pass", val);
	}

	// Copies every connection-info property except userName and password, overwriting any
	// attribute of the same name.
	Iterator it = conInfo.keySet().iterator();
	while (it.hasNext())
	{
		String key = (String)it.next();
		if ("userName".equals(key) || "password".equals(key))
			continue;
		
		String val = conInfo.getProperty(key);
		connectionAttributes.put(key, val);				
	}

	// A debug URL adds its anchor as debug.level and its file as debug.file for the client.
	URLParser pars = (URLParser)conInfo.getExtraProperty("debugURL");
	if (pars != null)
	{
		connectionAttributes.put("debug.level", pars.getAnchor());
		connectionAttributes.put("debug.file", pars.getFile());
	}
	
	// The pool slot number is passed as a decimal string, so $slot resolves to it, for example 3
	// gives "3".
	connectionAttributes.put("slot", Integer.toString(slotNumber));
		
	this.key = conInfo.getProperty("key");
	
	try {
		// A missing or non-Integer extra property throws during the cast or unboxing; the catch
		// keeps the 10000 ms default.
		defaultReadTo = (Integer)conInfo.getExtraProperty("defaultReadTo");
	}
	catch (Exception x) {}
	
	// Zero or negative values leave the client's own read timeout unchanged.
	if (defaultReadTo > 0)
		access.setReadTo(defaultReadTo);
	
	try {
		defaultWriteTo = (Integer)conInfo.getExtraProperty("defaultWriteTo");
	}
	catch (Exception x) {}
	
	 if (defaultWriteTo > 0)
		 access.setWriteTo(defaultWriteTo);

	try {
		waitConnection = (Integer)conInfo.getExtraProperty("waitConnection");
	}
	catch (Exception rse) {}
	
	access.setProperties(connectionAttributes);
	// Bit 8 of debugLevel turns on the client's own debug output.
	access.setDebug((debugLevel & 8) == 8);
	access.setDebugWriter(debugWriter);
	
	try  {
		// A failure to open becomes CommException carrying the IOException as cause.
		access.openConnection();
	}
	catch (IOException iox)
	{
		iox.printStackTrace();
		CommException ex = new CommException(iox.toString());
		ex.initCause(iox);
		throw ex;
	}
	
	// Streams exist only after openConnection succeeds, so they are fetched here and not earlier.
	inStream = access.getInputStream();
	outStream = access.getOutputStream();

	coder.setStreamComm(access);
	coder.setInputStream(inStream);
	coder.setOutputStream(outStream);
	coder.setCharacterSet(conInfo.getProperty("characterSet"));
	
	// Coder debugging follows debugLevel; bit 2 turns on message manager debugging when the
	// factory has one.
	if (debugWriter != null) {
		debugWriter.println("<!-- Connector Enabled at " + new Date(System.currentTimeMillis()).toString() +  " traceLevel=" + debugLevel + " -->");		
		coder.setDebugLevel(debugLevel);		
		coder.setDebugWriter(debugWriter);
		
		if (((NativeManagedConnectionFactory)mcf).messageManager != null)
		{
			((NativeManagedConnectionFactory)mcf).messageManager.setDebug((debugLevel & 2) == 2);
			((NativeManagedConnectionFactory)mcf).messageManager.setDebugWriter(debugWriter);
		}
	}
	
	coder.setLogWriter(logWriter);
	// state 5 is passed through before lifeCycle 8 is set, and connect ends in state 1 so the
	// connection reads as idle.
	state = 5;

	lifeCycle = 8;

	state = 1;	
}


@Override
public synchronized boolean execute(Connection conn, InteractionSpec is, Record r, Record r1) throws ResourceException {			

	NativeManagedConnectionFactory smcf = (NativeManagedConnectionFactory)mcf;
	
	if (r != null && !(r instanceof DomRecord))
		throw new ResourceException("Unsupported record type "+ r.getClass().getName());
		
	if (r1 != null && !(r1 instanceof DomRecord))
		throw new ResourceException("Unsupported record type "+ r1.getClass().getName());
	
	return execute(conn, is, (DomRecord)r, (DomRecord)r1);
}

/**
 * Returns true when the call completed, false on a timeout or a failed constraint, and throws on
 * communication errors. The spec is changed while the call runs: its constraint may be cleared and
 * its timeout is counted down as time is spent, and most exit paths write the saved values back.
 */
private synchronized boolean execute(Connection conn, InteractionSpec is, DomRecord r, DomRecord r1) throws ResourceException {			

	NativeManagedConnectionFactory smcf = (NativeManagedConnectionFactory)mcf;
	
	boolean returnValue = true;

	boolean doRecognizeMode = false;
	boolean tryRecognizeMode = false;
	boolean inAutoMode = false;
	
	boolean doSend = true;
	boolean doExtract = false;
	boolean decodeDone = false;

	MessageQualifier mq = null;
	Record autoReply = null;

	// Written back into the spec by the formatMessage and nextMQ functions; other paths first
	// reload it from the spec.
	int saveConstraintResult = -2;
	long et = System.currentTimeMillis();

	String nl = System.getProperty("line.separator");
	
	StringBuffer traceSb = null;
	
	boolean traced = false;
	Tracer tracer = null;
	
	// Any other InteractionSpec type fails here with ClassCastException.
	ConstraintInteractionSpec sis = (ConstraintInteractionSpec)is;
	try {
		// The tracer is looked up in JNDI on every call; a naming failure leaves tracing off and
		// the call goes on.
		Context ctx = new InitialContext();
		tracer = (Tracer)ctx.lookup("java:comp/env/services/tracer");
		if (tracer != null)
			traced = tracer.isEnabled(2);
	}
	catch (NamingException e) {
	}

	// Saved so they can be restored at exit; recognize constraints are cleared below and the
	// timeout is decremented during the call.
	String saveConstraint = sis.getSynchroConstraint();
	int saveConstraintTimeout = sis.getExecutionTimeout();
	
	// Target for extraction; it can be replaced by the object that coder.extract returns.
	DomRecord container = r1;

	if (traced)
	{
		traceSb = new StringBuffer();
		
		// The full header (mode, function, caller, constraint) is traced only when lifeCycle is 8;
		// in other lifecycles only the timeout is recorded.
		if (this.lifeCycle == 8)
		{
			// The verb is used as an index into the mode names, so the verb must lie within that
			// array.
			traceSb.append("\t<mode>" + ConstraintInteractionSpec.debugModeName[sis.getInteractionVerb()] + "</mode>").append(nl);
			if (sis.getFunctionName() != null)
				traceSb.append("\t<functionName>" + sis.getFunctionName() + "</functionName>").append(nl);
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(bos, true);
			
			// throw and catch to capture the caller's stack frames
			try  {
				throw new Exception();
			}
			catch (Exception e)
			{
				e.printStackTrace(pw);
				
				StringTokenizer tk = new StringTokenizer(bos.toString(), nl);
				traceSb.append("\t<called-in>").append(nl);
				
				// The first line of a printed stack trace is the exception itself, so it is
				// skipped before frames are read.
				if (tk.hasMoreTokens())
					tk.nextToken();
				
				// i grows only when a frame is kept, so frames from java., sun., org. and zenvizo.
				// are passed over and the first outside frame is recorded.
				for (int i = 0; i < 1 && tk.hasMoreTokens(); )
				{
					String s = tk.nextToken().trim();
					if (s.startsWith("at "))
						s = s.substring(3);
					if (s.startsWith("java.") || s.startsWith("sun.") || s.startsWith("org.") || s.startsWith("zenvizo."))
						continue;
					traceSb.append("\t\t" + s).append(nl);
					i++;
				}
				
				traceSb.append("\t</called-in>").append(nl);
				traceSb.append("\t<constraint>" + sis.getSynchroConstraint() + "</constraint>").append(nl);
			}
		}		
		traceSb.append("\t<timeout>" + sis.getExecutionTimeout() + "</timeout>").append(nl);
	}
	
	if (_debug_ && debugWriter != null) {

		debugWriter.println("<SMC>EXECUTE call");
		
		if (this.lifeCycle == 8)
		{
			debugWriter.println("\t<time>" + formatter.format(new Date(et)) + "</time>");
			debugWriter.println("\t<mode>" + ConstraintInteractionSpec.debugModeName[sis.getInteractionVerb()] + "</mode>");
			if (sis.getFunctionName() != null)
				debugWriter.println("\t<functionName>" + sis.getFunctionName() + "</functionName>");

			// Only when debugLevel is exactly 1 are up to three caller frames printed, with a
			// different set of packages filtered out.
			if (debugLevel == 1)
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				PrintWriter pw = new PrintWriter(bos, true);
				
				// throw and catch to capture the caller's stack frames
				try  {
					throw new Exception();
				}
				catch (Exception e)
				{
					e.printStackTrace(pw);
					
					StringTokenizer tk = new StringTokenizer(bos.toString(), nl);
					debugWriter.println("\t<called-in>");
					
					if (tk.hasMoreTokens())
						tk.nextToken();
					
					for (int i = 0; i < 3 && tk.hasMoreTokens(); )
					{
						String s = tk.nextToken().trim();
						if (s.startsWith("at "))
							s = s.substring(3);
						if (s.startsWith("zenvizo.connector") || s.startsWith("sun.reflect") || s.startsWith("zenvizo.server.AcpService") || s.startsWith("zenvizo.server.ServiceContainer") || s.startsWith("zenvizo.server.AcpExecution") || s.startsWith("java.lang.Thread"))
							continue;
						debugWriter.println("\t\t" + s);
						i++;
					}
					
					debugWriter.println("\t</called-in>");
				}
			}
			debugWriter.println("\t<constraint>" + sis.getSynchroConstraint() + "</constraint>");
		}
		debugWriter.println("\t<timeout>" + sis.getExecutionTimeout() + "</timeout>");
	}
	
	// Encodes r with no format and returns the bytes as the only element of the output record,
	// with no I/O on the link. r1 must be non-null and indexed or mapped.
	if ("formatMessage".equals(sis.getFunctionName()))
	{
		sis.setSynchroConstraint(saveConstraint);
		sis.setConstraintResult(saveConstraintResult);
		sis.setExecutionTimeout(saveConstraintTimeout);

		byte[] msg = coder.format(r, null);
		
		DomIndexedRecord ir = null;
		
		if (r1 instanceof DomMappedRecord)
			ir = ((DomMappedRecordImpl)r1).getIndexedRecord();
		else
			ir = (DomIndexedRecord)r1;

		ir.clear();
		ir.add(msg);
			
		return true;
	}
	else if ("nextMQ".equals(sis.getFunctionName()))
	{
		sis.setSynchroConstraint(saveConstraint);
		sis.setConstraintResult(saveConstraintResult);
		sis.setExecutionTimeout(saveConstraintTimeout);
		
		DomIndexedRecord ir = null;
		
		if (r1 instanceof DomMappedRecordImpl)
			ir = ((DomMappedRecordImpl)r1).getIndexedRecord();
		else
			ir = (DomIndexedRecord)r1;
		ir.clear();
		DomData dd = ir.addData("name");
		dd.setValue(nextMq);
		
		return true;
	}
	
	String s;
	// The recognize constraints are consumed here: clearing them makes the later constraint checks
	// treat the call as having no constraint, and the saved value is written back at exit.
	if ((s = sis.getSynchroConstraint()) != null)
	{
		if (s.equals("doRecognize"))
		{
			sis.setSynchroConstraint(null);
			usedMQ = new ArrayList();
			doRecognizeMode = true;
		}
		else if (s.equals("tryRecognize"))
		{
			sis.setSynchroConstraint(null);
			usedMQ = new ArrayList();
			tryRecognizeMode = true;
		}
	}

	// With verb 2 nothing is sent and the call only reads, except for get-state.
	if (sis.getInteractionVerb() == 2
	    && !"get-state".equals(sis.getFunctionName()) )
	    	doSend = false;

	int origInteractionVerb = sis.getInteractionVerb();
	// get-state is accepted only with verb 1, and false is returned otherwise. The verb is
	// switched to 0 so the input is sent, and it is restored just before the state is reported.
	if ("get-state".equals(sis.getFunctionName()))
	{
		if (sis.getInteractionVerb() != 1)
			return false;
		else
			sis.setInteractionVerb(0);
	}

	if (sis.getInteractionVerb() == 0
	    && "force-error".equals(sis.getFunctionName()))
	{
		this.state = 3;
		dispatchEvent(new ConnectionEvent(this, ConnectionEvent.CONNECTION_ERROR_OCCURRED));
		saveConstraintResult = sis.getConstraintResult();
		sis.setSynchroConstraint(saveConstraint);
		sis.setConstraintResult(saveConstraintResult);

		if (_debug_ && debugWriter != null)
			debugWriter.println("\tReturns true (localSend) in " + ( System.currentTimeMillis() - et) + " ms.</SMC>");	
		if (traced)
		{
			traceSb.append("\tReturns true (localSend) in " + ( System.currentTimeMillis() - et) + " ms.").append(nl);
			tracer.trace("JCA", traceSb.toString());		
		}
		return true;
	}


	if (sis.getInteractionVerb() == 0
	    && "register-thread".equals(sis.getFunctionName()))
	{
		if (conn != null && conn instanceof AbstractConnection)
			((AbstractConnection)conn).registerThread();

		saveConstraintResult = sis.getConstraintResult();
		sis.setSynchroConstraint(saveConstraint);
		sis.setConstraintResult(saveConstraintResult);
		sis.setExecutionTimeout(saveConstraintTimeout);

		if (_debug_ && debugWriter != null)
			debugWriter.println("\tReturns true (localSend) in " + ( System.currentTimeMillis() - et) + " ms.</SMC>");	

		if (traced)
		{
			traceSb.append("\tReturns true (localSend) in " + ( System.currentTimeMillis() - et) + " ms.").append(nl);
			tracer.trace("JCA", traceSb.toString());		
		}

		return true;
	}

	if (sis.getInteractionVerb() == 2
	    && ("extractMQ".equals(sis.getFunctionName()) || "extract".equals(sis.getFunctionName())))
	{
		if ("extractMQ".equals(sis.getFunctionName()))
		{
			r1.clear();
			
			if (smcf.messageManager != null)
			{
				mq = smcf.messageManager.verify(coder.getRawData(), key);
				if (mq != null && mq.getRecord() != null)
				{
					nextMq = mq.getNext();
					DomRecord dr = (DomRecord)mq.getRecord();
					DelegateRec.setRaw(r1, DelegateRec.getRaw(dr));
					r1.setMetaData(dr.getMetaData());
					r1.setRecordName(mq.getName());
				}
				else
				{
					if (traced)
					{
						traceSb.append("\t" + r1.getRecordName() + ": Record not found in execute").append(nl);
						tracer.trace("JCA", traceSb.toString());
					}
					throw new ResourceException (r1.getRecordName() + ": Record not found in execute");
				}
			}
		}
		DomIndexedRecord tir = null;
		// Mapped records are extracted through their indexed view; a record of neither kind leaves
		// tir null and no extraction runs.
		if (r1 instanceof DomMappedRecordImpl)
			tir = ((DomMappedRecordImpl)r1).getIndexedRecord();
		else if (r1 instanceof DomIndexedRecord)
			tir = (DomIndexedRecord)r1;

		if (_debug_ && debugWriter != null)
		{
			debugWriter.println("\tRecord is " + r1.getClass().getName() + " " + tir.getRecordName() + "'");
			if (sis.getFunctionName().equals("extractMQ") == false)
			{
				DomMetaData dmd = tir.getMetaData();
				if (dmd == null) {
					dmd = new DomMetaDataImpl();
					tir.setMetaData(dmd);
				}
				// The indent property makes assemble pretty-print the record in the log.
				dmd.putProperty("indent", "true");
				debugWriter.println(tir.assemble());
			}
		}
		
		if (traced)
		{
			traceSb.append("\tRecord is " + r1.getClass().getName() + " " + tir.getRecordName() + "'").append(nl);
			if (sis.getFunctionName().equals("extractMQ") == false)
			{
				DomMetaData dmd = tir.getMetaData();
				if (dmd == null) {
					dmd = new DomMetaDataImpl();
					tir.setMetaData(dmd);
				}
				dmd.putProperty("indent", "true");
				traceSb.append(tir.assemble());
			}
		}

		if (tir != null)
		{
			coder.extract(tir);
	
			if (_debug_ && debugWriter != null)
			{
				debugWriter.println("\tOUTPUT RecordName=" + r1.getRecordName());
				debugWriter.println(tir.assemble());
			}
			if (traced)
			{
				traceSb.append("\tOUTPUT RecordName=" + r1.getRecordName()).append(nl);
				traceSb.append(tir.assemble());
			}
		}

		if (_debug_ && debugWriter != null)
			debugWriter.println("\tReturns true (localSend) in " + ( System.currentTimeMillis() - et) + " ms.</SMC>");	
		if (traced)
		{
			traceSb.append("\tReturns true (localSend) in " + ( System.currentTimeMillis() - et) + " ms.").append(nl);
			tracer.trace("JCA", traceSb.toString());		
		}

		sis.setSynchroConstraint(saveConstraint);
		sis.setConstraintResult(saveConstraintResult);
		sis.setExecutionTimeout(saveConstraintTimeout);
		return true;
	}

		
	DebugTrace.method();
	
	// Without a handle the state check is skipped.
	if (conn != null)
		checkState(conn);

	// localSend and localReceive come from the base class; when either handles the call it returns
	// true and nothing goes over the link.
	if (localSend(is, r))
	{
		if (_debug_ && debugWriter != null)
			debugWriter.println("\tReturns true (localSend) in " + ( System.currentTimeMillis() - et) + " ms.</SMC>");	
		if (traced)
		{
			traceSb.append("\tReturns true (localSend) in " + ( System.currentTimeMillis() - et) + " ms.").append(nl);
			tracer.trace("JCA", traceSb.toString());		
		}
		saveConstraintResult = sis.getConstraintResult();
		sis.setSynchroConstraint(saveConstraint);
		sis.setConstraintResult(saveConstraintResult);
		sis.setExecutionTimeout(saveConstraintTimeout);
		return true;
	}

	if (localReceive(is, r1))
	{
		if (_debug_ && debugWriter != null)
			debugWriter.println("\tReturns true (localReceive) in " + ( System.currentTimeMillis() - et) + " ms.</SMC>");	
		if (traced)
		{
			traceSb.append("\tReturns true (localReceive) in " + ( System.currentTimeMillis() - et) + " ms.").append(nl);
			tracer.trace("JCA", traceSb.toString());		
		}
		saveConstraintResult = sis.getConstraintResult();
		sis.setSynchroConstraint(saveConstraint);
		sis.setConstraintResult(saveConstraintResult);
		sis.setExecutionTimeout(saveConstraintTimeout);
		return true;
	}

	if (_debug_ && debugWriter != null)
	{
		if (r != null && sis.getInteractionVerb() != 2)
		{
			DomMetaData dmd = r.getMetaData();
			if (dmd == null) {
				dmd = new DomMetaDataImpl();
				r.setMetaData(dmd);
			}
			dmd.putProperty("indent", "true");
			debugWriter.println("\tINPUT DATA is DomRecord '" + r.getRecordName() + "'");
			debugWriter.println(r.assemble());
		}
		if (debugLevel != 1)
			debugWriter.println("</SMC>");
	}

	if (traced)
	{
		if (r != null && sis.getInteractionVerb() != 2)
		{
			DomMetaData dmd = r.getMetaData();
			if (dmd == null) {
				dmd = new DomMetaDataImpl();
				r.setMetaData(dmd);
			}
			dmd.putProperty("indent", "true");
			traceSb.append("\tINPUT DATA is DomRecord '" + r.getRecordName() + "'").append(nl);
			traceSb.append(r.assemble()).append(nl);
		}
	}
	
	// Each pass sends once, reads, optionally matches a message qualifier and extracts; it repeats
	// only while inAutoMode is true.
	do {
		
		long ts = System.currentTimeMillis();
		
		try {
			// Sends only once per call, since doSend is cleared after encoding, and never with
			// verb 2.
			if (sis.getInteractionVerb() != 2 && doSend)
			{
				if (debugWriter != null && (debugLevel & 0x10) == 0x10)
				{
					if ( r != null)
					{
						debugWriter.print("<SMC>Encode " + r.getClass().getName());
						debugWriter.print(" '" + r.getRecordName() + "' ");
					}
					else
					{
						debugWriter.print("<SMC>Encode null");
					}
					debugWriter.println("</SMC>");
				}

				// The write timeout is the spec's remaining time. The time spent encoding is then
				// subtracted, so a 5000 ms timeout with a 120 ms send leaves 4880 ms for the read.
				long to = System.currentTimeMillis();
				access.setWriteTo(sis.getExecutionTimeout() - (int)(System.currentTimeMillis() - to));
				
				String format = sis.getFunctionName();
			
				if (r instanceof DomIndexedRecord)
				{
					// $ placeholders are resolved before encoding. A null or other record type is
					// not encoded, but doSend is still cleared.
					processRuntimeValues((DomIndexedRecord)r);
					coder.encode(r, format);
				}
				else if (r instanceof DomMappedRecord)
				{
					processRuntimeValues(((DomMappedRecordImpl)r).getIndexedRecord());
					coder.encode(r, format);
				}
				
				doSend = false;
				sis.setExecutionTimeout(sis.getExecutionTimeout() - (int)(System.currentTimeMillis() - to));
			}
		}
		catch (CommException cex)
		{		
			this.state = 3;
	
			dispatchEvent(new ConnectionEvent(this, ConnectionEvent.CONNECTION_ERROR_OCCURRED));
	
			if (debugWriter != null && _debug_)
			{
				if (debugLevel != 1)
					debugWriter.print("<SMC>EXECUTE");
				debugWriter.println("\tCaugth CommException (" + cex.getMessage() + ")</SMC>");
			}
			
			if (traced)
			{
				traceSb.append("\tCaught CommException (" + cex.getMessage() + ")").append(nl);
				tracer.trace("JCA", traceSb.toString());		
			}
			
			saveConstraintResult = sis.getConstraintResult();
			sis.setSynchroConstraint(saveConstraint);
			sis.setConstraintResult(saveConstraintResult);
			sis.setExecutionTimeout(saveConstraintTimeout);
			throw cex;
		}
		
		if ((debugLevel & 0x10) == 0x10 && debugWriter != null && sis.getInteractionVerb() != 2)
		{
			ts = System.currentTimeMillis() - ts;
			debugWriter.println("<SMC>Send in " + ts + " ms - remaining to=" + sis.getExecutionTimeout() + " </SMC>");
		}

		// The acknowledgement data, decoded with the platform charset, wins over the client's
		// state code. The codes 1, 2, 3, 4 and 8 map to names, and any other code leaves the state
		// null.
		if ("get-state".equals(sis.getFunctionName()))
		{
			sis.setInteractionVerb(origInteractionVerb);
			
			String state = null;
			byte[] ackData = access.getAckData();
			
			if (ackData != null)
				state = new String(ackData);
			else
				switch (access.getState())
				{
					case 1 :
						state = "receive";
						break;
	
					case 2 :
						state = "send";
						break;
	
					case 3 :
						state = "send-receive";
						break;

					case 4 :
						state = "closed";
						break;
						
					case 8 :
						state = "broken";
						break;
				}
			
			r1.setRecordName("state");
			if (r1 instanceof  DomMappedRecord)
				((DomMappedRecord)r1).put("state", state);
			else if (r1 instanceof DomIndexedRecord)
				((DomIndexedRecord)r1).add(state);
			
			if ((debugLevel & 0x10) == 0x10 && debugWriter != null)
				debugWriter.println("<SMC>Returns " + state + " true (get-state) in " + ( System.currentTimeMillis() - et) + " ms.</SMC>");			
			if (traced)
			{
				traceSb.append("\tReturns " + state + " true (localReceive) in " + ( System.currentTimeMillis() - et) + " ms.").append(nl);
				tracer.trace("JCA", traceSb.toString());		
			}
			return true;
		}

		// Verb 0 is send-only, so the call ends successfully right after sending.
		if (sis.getInteractionVerb() == 0)
		{
			saveConstraintResult = sis.getConstraintResult();
			sis.setSynchroConstraint(saveConstraint);
			sis.setConstraintResult(saveConstraintResult);
			sis.setExecutionTimeout(saveConstraintTimeout);
			return true;
		}
		
		ts = System.currentTimeMillis();
		
		try {
			// A timeout of -1 skips the read entirely and instead writes a lifecycle-specific
			// timeout into the spec, which the restore at exit then overwrites.
			if (sis.getExecutionTimeout() != -1)
			{
				if (sis.getInteractionVerb() != 0)
				{
					long to = System.currentTimeMillis();
					boolean readSomeMore = false;

					// Each pass sets the read timeout to the time left, decodes into the output
					// and subtracts the elapsed time. A pass repeats when recognizing and nothing
					// was extracted, or when there is no constraint and no extract, as long as
					// time is left. For example, a 3000 ms timeout whose first decode returns
					// false after 1000 ms reads again with 2000 ms, and returns false once it
					// reaches 0.
					do {
						readSomeMore = false;

						// A negative timeout leaves the client's read timeout as it was.
						if (sis.getExecutionTimeout() >= 0)
							access.setReadTo(sis.getExecutionTimeout());
						
						if (debugWriter != null && (debugLevel & 0x10) == 0x10)
						{
							String o = (r1 == null) ? "null object" : r1.getClass().getName();
							// The prefix is 17 characters long, so a name in that package is
							// printed starting with its leading dot.
							if (o.startsWith("zenvizo.connector."))
								o = o.substring(17);
								
							debugWriter.println("<SMC>Decode (to=" + access.getReadTo() + ") output object is " + o + " </SMC>");
						}
						if (r1 instanceof DomIndexedRecord)
						{
							doExtract = coder.decode(sis, r1, null);
							decodeDone = true;
						}
						else if (r1 instanceof DomMappedRecord)
						{
							doExtract = coder.decode(sis, ((DomMappedRecordImpl)r1).getIndexedRecord(), null);
							decodeDone = true;
						}
		
						sis.setExecutionTimeout(sis.getExecutionTimeout() - (int)(System.currentTimeMillis() - to));
						to = System.currentTimeMillis();
		
						if (debugWriter != null && (debugLevel & 0x10) == 0x10)
						{
							debugWriter.println("<SMC>Decode returns " + doExtract
								+ " (remaining to=" + sis.getExecutionTimeout() + ")");
							debugWriter.println(" DRM=" + doRecognizeMode);
							if (sis.getSynchroConstraint() != null)
								debugWriter.println("\tgetConstraintResult=" + sis.getConstraintResult());
							if (sis.getFunctionName() != null)
								debugWriter.println("\tgetFunctionName=" + sis.getFunctionName());
							debugWriter.println("</SMC>");
						}
		
						if (doRecognizeMode && !doExtract)
						{
							if (sis.getExecutionTimeout() <= 0)
							{
								if (_debug_ && debugWriter != null)
								{
									if (debugLevel != 1)
										debugWriter.print("<SMC>EXECUTE");
									debugWriter.println("\tGot ORS Timeout (1) in " + ( System.currentTimeMillis() - et) + " ms.</SMC>");
								}
	
								if (traced)
								{
									traceSb.append("\tGot ORS Timeout (1) in " + ( System.currentTimeMillis() - et) + " ms.").append(nl);
									tracer.trace("JCA", traceSb.toString());		
								}

								saveConstraintResult = sis.getConstraintResult();
								sis.setSynchroConstraint(saveConstraint);
								sis.setConstraintResult(saveConstraintResult);
								sis.setExecutionTimeout(saveConstraintTimeout);
								return false;
							}
							else
							{
								if (_debug_ && debugWriter != null)
									debugWriter.println("<SMC>Nothing received, ORS continues</SMC>");
								if (traced)    
									traceSb.append("\tNothing received, ORS continues for " + sis.getExecutionTimeout() + " ms").append(nl);

								readSomeMore = true;
							}
						}				
						else
						{
		
							// With a constraint, the outcome is the spec's constraint result read
							// after decode, where any non-negative value means success.
							if (sis.getSynchroConstraint() != null)
							{
		
								returnValue = sis.getConstraintResult() >= 0; 
							}
							else if (sis.getSynchroConstraint() == null && !doRecognizeMode)
							{
								if (doExtract)
									returnValue = true;
								else if (sis.getExecutionTimeout() <= 0)
								{
									if (_debug_ && debugWriter != null)
									{
										if (debugLevel != 1)
											debugWriter.print("<SMC>EXECUTE");
										debugWriter.println("\tReturns false (Timeout) in " + ( System.currentTimeMillis() - et) + " ms.</SMC>");				
									}
		
									if (traced)
									{
										traceSb.append("\tReturns false (Timeout) in " + ( System.currentTimeMillis() - et) + " ms.").append(nl);
										tracer.trace("JCA", traceSb.toString());		
									}
		
									saveConstraintResult = sis.getConstraintResult();
									sis.setSynchroConstraint(saveConstraint);
									sis.setConstraintResult(saveConstraintResult);
									sis.setExecutionTimeout(saveConstraintTimeout);
									return false;
								}
								else {
		
									if (debugWriter != null && (debugLevel & 0x10) == 0x10)
										debugWriter.println("<SMC>Null constraint continue</SMC>");
									readSomeMore = true;
								}
							}
						}
					} while (readSomeMore);
				}
			}
			else {
				if (lifeCycle == 4)
					sis.setExecutionTimeout(cleanupTimeout);
				else if (lifeCycle == 2)
					sis.setExecutionTimeout(destroyTimeout);
				else
					sis.setExecutionTimeout(defaultReadTo);
			}
		
			// A doRecognize call verifies the raw data against the message manager; tryRecognize
			// does so only when a manager exists. A match records the next qualifier name and ends
			// recognize mode.
			if (doRecognizeMode || (tryRecognizeMode && smcf.messageManager != null))
			{
				mq = smcf.messageManager.verify(coder.getRawData(), key);
		
				if (mq != null)
				{
					nextMq = mq.getNext();
					
					if (_debug_ && debugWriter != null)
					{
						if (debugLevel != 1)
			                debugWriter.print("<SMC>");
		
					    debugWriter.print("*** MessageManager found MQ \"" + mq.getName() + "\" to=" + sis.getExecutionTimeout());
						
		
						if (debugLevel != 1)
						{
							debugWriter.println("</SMC>");
						}
						else
							debugWriter.println();
					}
	
					if (traced)
					{
						traceSb.append("\t*** MessageManager found MQ ");
						traceSb.append(mq.getName()).append(nl);
					}
	
					inAutoMode = false;
					doRecognizeMode = false;
		
		
					
					// A lifeCycle of 1 becomes 8 once a qualifier matches.
					if (lifeCycle == 1)
						lifeCycle = 8;
					
					if (tryRecognizeMode)
						inAutoMode = false;
					
				}
				else
				{
					// Only doRecognize turns a miss into a No match warning; tryRecognize merely
					// notes the miss in debug output and continues.
					if (doRecognizeMode)
					{
						if (_debug_ && debugWriter != null)
						{
							if (debugLevel != 1)
								debugWriter.print("<SMC>EXECUTE");
							debugWriter.println("\tGot ORS no match (3) in " + ( System.currentTimeMillis() - et) + " ms.</SMC>");
						}
	
						if (traced)
						{
							traceSb.append("\tGot ORS no match (3) in " + ( System.currentTimeMillis() - et) + " ms.").append(nl);
							tracer.trace("JCA", traceSb.toString());		
						}
	
						throw new ResourceWarning("No match");
					}
					else if (debugWriter != null && (debugLevel & 2) != 0)
						debugWriter.println("<SMC>ORS didn't found any MQ " + sis.getExecutionTimeout() + " ms.</SMC>");
	
					inAutoMode = false;
				}
			}
		}
		catch (ResourceWarning wex)
		{
			saveConstraintResult = sis.getConstraintResult();
			sis.setSynchroConstraint(saveConstraint);
			sis.setConstraintResult(saveConstraintResult);
			sis.setExecutionTimeout(saveConstraintTimeout);
			
			if (coder.hasChanged() == false)
			{
				if (_debug_ && debugWriter != null)
				{
					if (debugLevel != 1)
						debugWriter.print("<SMC>EXECUTE");
					debugWriter.println("\tReturns false (TO ?) in " + ( System.currentTimeMillis() - et) + " ms.</SMC>");
				}

				if (traced)
				{
					traceSb.append("\tReturns false (TO ?) in " + ( System.currentTimeMillis() - et) + " ms.").append(nl);
					tracer.trace("JCA", traceSb.toString());		
				}

				return false;
			}

			if (decodeDone && doRecognizeMode)
				log("error", "connector.smc", "ORS", "connector.data-mq-missing", wex);
			
			if (_debug_ && debugWriter != null)
			{
				if (debugLevel != 1)
					debugWriter.print("<SMC>EXECUTE");
				debugWriter.print("\tThrows ResourceWarning (ORS : MQ missing) in " + ( System.currentTimeMillis() - et) + " ms.");
				if (debugLevel != 1)
					debugWriter.println("</SMC>");
				else
					debugWriter.println();
			}

			if (traced)
			{
				traceSb.append("\tThrows ResourceWarning (ORS : MQ missing) in " + ( System.currentTimeMillis() - et) + " ms.").append(nl);
				tracer.trace("JCA", traceSb.toString());		
			}
						
			if (!"No match".equals(wex.getMessage()))
				throw wex;
			
			this.addWarning(wex);
		}
		catch (CommException cex)
		{		
			log("error", "connector.io-broken", "detail", cex.getMessage(), cex);
	
			this.state = 3;
	
			dispatchEvent(new ConnectionEvent(this, ConnectionEvent.CONNECTION_ERROR_OCCURRED));
	
			if (_debug_ && debugWriter != null)
			{
				if (debugLevel != 1)
					debugWriter.print("<SMC>EXECUTE");
				debugWriter.println("\tCaugth CommException (" + cex.getMessage() + ") in " + ( System.currentTimeMillis() - et) + " ms.</SMC>");
			}
			if (traced)
			{
				traceSb.append("\tCaugth CommException (" + cex.getMessage() + ") in " + ( System.currentTimeMillis() - et) + " ms.").append(nl);
				tracer.trace("JCA", traceSb.toString());		
			}
	
			saveConstraintResult = sis.getConstraintResult();
			sis.setSynchroConstraint(saveConstraint);
			sis.setConstraintResult(saveConstraintResult);
			sis.setExecutionTimeout(saveConstraintTimeout);
			throw cex;
		}
	
		if (debugWriter != null && (debugLevel & 0x10) == 0x10)
		{
			ts = System.currentTimeMillis() - ts;
			debugWriter.println("<SMC>Receive in " + ts + " ms.</SMC>");
		}

		// Extraction runs only when decode asked for it and an output record exists.
		if (doExtract && container != null)
		{
			if ((debugLevel & 0x10) == 0x10 && debugWriter != null)
			debugWriter.println("<SMC>Extract (FunctionName=" + sis.getFunctionName() + " - stepByStep=" + this.stepByStep + " container is " + container.getClass().getName() + ") </SMC>");
		
			if (container instanceof DomIndexedRecord)
			{
				DomIndexedRecord rir = (DomIndexedRecord)container;
				rir.clear();
				
				
				if (mq != null && mq.getRecord() != null)
				{
					if ((debugLevel & 0x10) == 0x10 && debugWriter != null)
					debugWriter.println("<SMC>GOT Record name=" + mq.getRecord().getRecordName() + " from MQ " + mq.getName() + " (1)</SMC>");
					DomIndexedRecord sir = (DomIndexedRecord)mq.getRecord();
					// The matched qualifier's template record is cloned so extraction fills the
					// copy and the template stays reusable; the copy's raw content is then moved
					// into the container.
					sir = (DomIndexedRecord)sir.clone();
					try  {
						sir = (DomIndexedRecord)coder.extract(sir);
					}
					catch (MissingResourceException mex)
					{
						// A missing resource during extraction is rethrown as ResourceException
						// naming the template record.
						ResourceException re = new ResourceException("Error in '" + mq.getRecord().getRecordName() + "' extract");
						re.initCause(mex);
						throw re;
					}
					DelegateRec.setRaw(rir, DelegateRec.getRaw(sir));
				}
				else
				{
					// Without a template, the container is extracted in place and replaced by
					// whatever extract returns.
					container = (DomRecord)coder.extract(rir);
				}
			}
			else if (container instanceof DomMappedRecord)
			{
				DomMappedRecordImpl rir = (DomMappedRecordImpl)container;
		
				if (mq != null && mq.getRecord() != null)
				{
					if ((debugLevel & 0x10) == 0x10 && debugWriter != null)
					debugWriter.println("<SMC>GOT Record name=" + mq.getRecord().getRecordName() + " from MQ " + mq.getName() + " (1)</SMC>");
					DomIndexedRecord sir = (DomIndexedRecord)mq.getRecord();
					sir = (DomIndexedRecord)sir.clone();
					try  {
						sir = (DomIndexedRecord)coder.extract(sir);
					}
					catch (MissingResourceException mex)
					{
						ResourceException re = new ResourceException("Error in '" + mq.getRecord().getRecordName() + "' extract");
						re.initCause(mex);
						throw re;
					}
					DelegateRec.setRaw(rir, DelegateRec.getRaw(sir));
				}
				else
				{
					// Mapped outputs without a template are extracted through their indexed view
					// and then refilled from it.
					DomIndexedRecord sir = rir.getIndexedRecord();
					try  {
						coder.extract(sir);
					}
					catch (MissingResourceException mex)
					{
						ResourceException re = new ResourceException("Error in  extract");
						re.initCause(mex);
						throw re;
					}
					DelegateRec.setRaw(rir, DelegateRec.getRaw(sir));
				}
			}
			if ((debugLevel & 0x10) == 0x10 && debugWriter != null)
				debugWriter.println("<SMC>Extract done</SMC>");
		}
	} while (inAutoMode);
	
	// When a qualifier matched, the output takes the qualifier's name, but only if the qualifier
	// supplied a record.
	if (container != null && mq != null)
	{
		if (_debug_ && debugWriter != null)
		{

			String rnn = mq.getName();
			if (debugLevel != 1)
				debugWriter.print("<SMC>EXECUTE");
			debugWriter.print("\tGOT Record name=" + rnn + " (2)");
			if (debugLevel != 1)
				debugWriter.println("</SMC>");
			else
				debugWriter.println();
		}
		if (traced)
		{
			traceSb.append("\tGOT Record name=" + mq.getName() + " (2)").append(nl);
		}
		
		if (mq.getRecord() != null)
			container.setRecordName(mq.getName());
	}

	// Reading the constraint result before restoring it keeps the value set during decode in the
	// spec.
	saveConstraintResult = sis.getConstraintResult();
	sis.setSynchroConstraint(saveConstraint);
	sis.setConstraintResult(saveConstraintResult);
	sis.setExecutionTimeout(saveConstraintTimeout);

	
	et = System.currentTimeMillis() - et;

	if (_debug_ && debugWriter != null)
	{
		if (debugLevel != 1)
			debugWriter.print("<SMC>EXECUTE");
		debugWriter.print("\tReturns " + returnValue);
						
		// The constraint result is shown only for calls that read and did not use a recognize
		// constraint.
		if (sis.getInteractionVerb() != 0
			&& "doRecognize".equals(saveConstraint) == false
			&& "tryRecognize".equals(saveConstraint) == false
		)
			debugWriter.print(" (" + sis.getConstraintResult() + ")");
		debugWriter.println(" in " + et + " ms.");
	
		if (r1 != null)
			debugWriter.println("\tOUTPUT RecordName=" + r1.getRecordName());
		else
			debugWriter.println("\tOUTPUT Record is null");
		
		// A 128-byte dump of the coder data is printed only when debugLevel is exactly 1.
		if (debugLevel == 1)
			coder.printData(128);
		debugWriter.println("</SMC>");
	}

	if (traced)
	{
		traceSb.append("\tReturns " + returnValue);
		if (sis.getInteractionVerb() != 0
			&& "doRecognize".equals(saveConstraint) == false
			&& "tryRecognize".equals(saveConstraint) == false
		)
			traceSb.append(" (" + sis.getConstraintResult() + ")");
		traceSb.append(" in " + et + " ms.").append(nl);

		if (r1 != null)
		{
			traceSb.append("\tOUTPUT RecordName=" + r1.getRecordName()).append(nl);

			if ( r1.getRecordName() != null) {
				DomMetaData dmd =  r1.getMetaData();
				if ( dmd == null) {
					dmd =  new DomMetaDataImpl();
					r1.setMetaData(dmd);
				}
				traceSb.append(r1.assemble());
			}
		}
		else
			traceSb.append("\tOUTPUT Record is null");
		
		coder.printData(traceSb);
		tracer.trace("JCA", traceSb.toString());		
	}

	// Counts only calls that reach this point; local functions, early returns and exceptions are
	// not counted.
	interactions++;
	
	return returnValue;
}

@Override
public synchronized Record execute(Connection conn, InteractionSpec is, Record r) throws ResourceException 
{
	Record out = null;
	
	if (conn != null)
		checkState(conn);
	
	ConstraintInteractionSpec sis = (ConstraintInteractionSpec)is;
	 
	if (r == null && sis.getInteractionVerb() != 0)
		out = (Record)DelegateRec.createIndexedRecord();
	else if (r instanceof DomIndexedRecord)
		out = (Record)DelegateRec.createIndexedRecord();
	else if (r instanceof DomMappedRecord)
		out = (Record)DelegateRec.createMappedRecord();
		
	if (!execute(conn, is, r, out))
		return null;
	else
	{
		return out;
	}
}


/**
 * Delegates the formula check to the coder, so connect must have run first.
 */
public int verifyMessage(String formula)
{
	return coder.verify(formula);
}

@Override
public ManagedConnectionMetaData getMetaData() throws ResourceException {
	if (mcmd == null)
	{
		mcmd = new ManagedConnectionMetaDataImpl();
		
		URLParser parsed = (URLParser)conInfo.getExtraProperty("parsedURL");
		StringBuffer sb = new StringBuffer();
		if (parsed != null)
			sb.append(parsed.getProtocol());
		else
			sb.append("tcp");
		sb.append(" application");
		
		mcmd.setEISProductName(sb.toString());
		mcmd.setEISProductVersion("");
	}

	try {
		int max = (Integer)conInfo.getExtraProperty("maxConnections");
		mcmd.setMaxConnections(max);
	}
	catch (Exception x)
	{}
	mcmd.setUserName(logUser);
	mcmd.setDeviceName(key);
	return mcmd;
}

@Override
ConnectionMetaData getConnectionMetaData() {
	if (comd == null)
	{
		URLParser parsed = (URLParser)conInfo.getExtraProperty("parsedURL");
		StringBuffer sb = new StringBuffer();
		if (parsed != null)
			sb.append(parsed.getProtocol());
		else
			sb.append("tcp");
		sb.append(" application");
		comd = new ConnectionMetaDataImpl(sb.toString() ,"", this);
	}
	comd.setUserName(logUser);
	return comd;
}

void processRuntimeValues(IndexedRecord sir)
{
	String key = null;
	
	if (sir == null) return;
	
	for (int i = 0; i < sir.size(); i++)
	{
		Object item = sir.get(i);
		
		if (item instanceof DomIndexedRecord[])
		{
			DomIndexedRecord els[] = (DomIndexedRecord[])item;
			for (int j = 0; j < els.length; j++)
			{
				processRuntimeValues(els[j]);
			}
		}
		else if (item instanceof DomData[])
		{
			DomData els[] = (DomData[])item;
			for (int j = 0; j < els.length; j++)
			{
				String s = (String)els[j].getValue();
				// values starting with '$' are substituted at runtime
				if (s != null && s.length() > 0 && s.charAt(0) == '$')
				{
					s = getRuntimeValue(s);
					els[j].setValue(s);
				}
			}
		}
	}
}

String getRuntimeValue(String s)
{	
	boolean done = false;
	if ("$USER".equals(s))
	{
		if (logUser != null)
		{
			s = logUser;
			if (_debug_ && debugWriter != null)
			{
				debugWriter.print("<data-manager>");
				debugWriter.print("$USER replaced by [" + logUser + "]");
				debugWriter.println("</data-manager>");
			}
			done = true;
		}
	}
	else if ("$PASS".equals(s))
	{
		if (logPassword != null)
		{
			s = logPassword;
			if (_debug_ && debugWriter != null)
			{
				debugWriter.print("<data-manager>");
				debugWriter.print("$PASS replaced by [****]");
				debugWriter.println("</data-manager>");
			}
			done = true;
		}
	}
	
	if (!done)
	if ((s != null) && connectionAttributes != null)
	if (s.startsWith("$")) 
	{
		String attrName = s.substring(1);
		s = connectionAttributes.getProperty(attrName);
		if (s != null)
		{
			if (_debug_ && debugWriter != null)
			{
				debugWriter.print("<data-manager>");
				// The value of the pass attribute is masked in debug output.
				debugWriter.print(key + " replaced by [" + ("pass".equals(attrName) ? "****" : s) + "]");
				debugWriter.println("</data-manager>");
			}		
		}
	}
	
	return s;
}

}
