/*
 * Manages one stream connection to a message-oriented back end and runs each interaction over it.
 * connect() loads the configured StreamComm class and opens it. It then wires the transport's
 * streams, character set, header, footer and the factory's message manager into the shared
 * MessageCoder. execute() encodes the input record, reads and decodes the reply under a shrinking
 * timeout, can recognise which message definition the raw reply matches, and extracts the result
 * into the output record. The integer fields state and lifeCycle decide whether handles may run
 * and which fallback read timeout applies.
 */
package zenvizo.connector;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.ResourceWarning;

import zenvizo.connector.cci.SessInteractionSpec;
import zenvizo.connector.convert.MessageCoder;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.connector.io.StreamComm;
import zenvizo.connector.manager.AbstractResourceSecurity;
import zenvizo.connector.manager.SubjectClonage;
import zenvizo.util.DebugTrace;
import zenvizo.util.LogRecord;
import zenvizo.util.URLParser;

/**
 * One managed connection serves every handle made by getConnection, and all of them share its
 * coder, streams and nextMq, so the synchronized execute methods run one call at a time per
 * instance.
 */
public class SocketManagedConnection extends AbstractManagedConnection implements DebugLevel
{
	static final String EISProductName = "Message Oriented Applications";
	static final String EISProductVersion = "X.X.X";

	/**
	 * Pattern for the time stamp in execute's debug output; kk prints hours 1 to 24 and SSS prints
	 * milliseconds.
	 */
	static SimpleDateFormat formatter = new SimpleDateFormat ("yyyy:MM:dd kk:mm:ss:SSS");

	/**
	 * Transport created from the accessClass extra property in connect; its streams feed the
	 * coder, and destroy closes it.
	 */
	StreamComm access;
	InputStream inStream;
	OutputStream outStream;

	/**
	 * Shared encoder and decoder; the extract and recognition paths read the raw bytes it holds
	 * through getRawData.
	 */
	public MessageCoder coder = new MessageCoder();

	/**
	 * Mirrors bit 1 of debugLevel, set in connect, and guards the <SMC> debug output.
	 */
	boolean _debug_ = false;
	/**
	 * Replaced by a new empty list each time execute starts a doRecognize or tryRecognize call.
	 */
	public ArrayList usedMQ;

	/**
	 * Configured key passed to the message manager's verify and to MessageRecordFactory.regress,
	 * and reported as the device name by getMetaData.
	 */
	String key = null;
	/**
	 * Read timeout in ms used when execute runs with an execution timeout of -1 while lifeCycle is
	 * 4, the value cleanup sets; destroyTimeout plays the same part for lifeCycle 2, set by
	 * destroy.
	 */
	int cleanupTimeout = 60000;
	int destroyTimeout = 60000;

	boolean stepByStep = false;
	public int	forcedCycle = 0;
	/**
	 * Replaced by the defaultReadTo extra property when present; zero or less is not pushed to the
	 * transport but is still the fallback for a -1 execution timeout.
	 */
	int defaultReadTo = 10000;
	/**
	 * Stays 0 unless configured, and only a positive value reaches the transport.
	 */
	int readSpacing;

	/**
	 * Attributes that processRuntimeValues looks up for $name placeholders; null when the factory
	 * has no resource security object.
	 */
	Properties connectionAttributes;

	SocketManagedConnection()
	{
	}

	@Override
	public Object getConnection(javax.security.auth.Subject subject, javax.resource.spi.ConnectionRequestInfo crinf) throws javax.resource.ResourceException
	{
		DebugTrace.method();

		// Each call makes a fresh handle bound to this managed connection; setActive registers it
		// so that checkState accepts it.
		SocketConnection con = new SocketConnection(this);
		setActive(con);
		return con;
	}

	@Override
	public boolean isIdle()
	{
		// Only state 1, the value connect and cleanup end with, counts as idle; the intermediate 5
		// and every other value do not.
		return state == 1;
	}

	/**
	 * Guards interactions issued through a handle: state 3 (broken) and state 4 (destroyed) raise
	 * IllegalStateException with a localized message, and so does an inactive handle. The state
	 * tests run before the handle test, so a broken connection reports broken even for an inactive
	 * handle.
	 */
	void checkState(javax.resource.cci.Connection c) throws javax.resource.ResourceException
	{
		if(state == 3) {
			String msg = LogRecord.getConnectorString("connector.io-broken");
			throw new javax.resource.spi.IllegalStateException(msg);
		}
		if(state == 4) {
			String msg = LogRecord.getConnectorString("connector.io-destroyed");
			throw new javax.resource.spi.IllegalStateException(msg);
		}
		if(!((SocketConnection) c).isActive()) {
			String msg = LogRecord.getConnectorString("connector.io-inactive");
			throw new javax.resource.spi.IllegalStateException(msg);
		}
		// Marks the connection as in use by an interaction, so isIdle returns false until cleanup
		// or connect sets state back to 1.
		state = 2;
	}

	// Interface javax.resource.spi.ManagedConnection
	@Override
	public void cleanup() throws javax.resource.ResourceException
	{
		if(_debug_ && debugWriter != null) {
			debugWriter.println("<SMC> ######################### CLEANUP ######################### </SMC>");
		}
		// While the superclass cleans up, lifeCycle 4 makes any execute with a -1 execution
		// timeout fall back to cleanupTimeout.
		lifeCycle = 4;
		DebugTrace.method();
		// Intermediate value that keeps isIdle false during cleanup.
		state = 5;
		super.cleanup();

		// Back to the normal life cycle value and the idle state, so the connection can serve new
		// handles.
		lifeCycle = 8;
		state = 1;
	}

	@Override
	public boolean needsCleanup()
	{
		// Both branches return false, so callers are told no cleanup is needed.
		if(stateName != null)	// Not yet implemented...
			return false;

		return false;
	}

	@Override
	public void destroy() throws javax.resource.ResourceException
	{
		if(_debug_ && debugWriter != null) {
			debugWriter.println("<SMC> ######################### DESTROY ######################### </SMC>");
		}
		DebugTrace.method();

		// The earlier state is kept so that a broken connection stays broken afterwards, and any
		// other state ends as destroyed. For example, state 1 becomes 4 and state 3 stays 3.
		int saveState = state;
		// lifeCycle 2 selects destroyTimeout for a -1 execution timeout during the superclass
		// destroy.
		lifeCycle = 2;
		state = 5;
		try {
			// Close errors are swallowed so that the superclass destroy and the final state update
			// still run.
			access.closeConnection();
		} catch(Exception x) {}

		super.destroy();

		state = saveState;
		if(state != 3)
			state = 4;
	}

	@Override
	void connect() throws javax.resource.ResourceException
	{
		// Wait for the connection in ms, replaced by the waitConnection extra property when that
		// is set.
		int waitConnection = 60000;

		long et = System.currentTimeMillis();
		DebugTrace.method();
		// Bit 1 of debugLevel enables this class's <SMC> output. Bit 8 enables transport debug,
		// bit 2 enables message manager debug, and bit 16 (0x10) enables the per-step encode,
		// decode and timing lines in execute.
		_debug_ = (debugLevel & 1) == 1;

		// The access class must already be a resolved Class object in the connection info; without
		// it no transport can be built.
		Class cl = (Class) conInfo.getExtraProperty("accessClass");
		if(cl == null) {
			String msg = LogRecord.getConnectorString("config.mandatory") + "connectionURL";
			throw new javax.resource.spi.ResourceAllocationException(msg);
		}
		try {
			// Any failure to instantiate, including a class that is not a StreamComm, becomes a
			// ResourceAllocationException with the cause linked.
			access = (StreamComm) cl.newInstance();
		} catch(Exception x) {
			javax.resource.spi.ResourceAllocationException ex = new javax.resource.spi.ResourceAllocationException(x.toString());
			ex.setLinkedException(x);
			throw ex;
		}
		access.setURL((URLParser) conInfo.getExtraProperty("parsedURL"));

		AbstractResourceSecurity rc = mcf.getAbstractResourceSecurity();
		// Attributes come from the caller's subject only when it is valid and the security object
		// maps subjects; otherwise, if security exists, they come from this connection's slot
		// number.
		if(SubjectClonage.isSubjectValid(callerSubject) && rc != null && rc.isMapped()) {
			connectionAttributes = rc.getAttributes(callerSubject);
		} else if(rc != null) {
			connectionAttributes = rc.getAttributes(slotNumber);
		}

		key = conInfo.getProperty("key");
		try {
			// A missing or non-Integer property throws inside the try and is ignored, which keeps
			// the 10000 ms default.
			defaultReadTo = ((Integer) conInfo.getExtraProperty("defaultReadTo")).intValue();
		} catch(Exception toe) {}
		if(defaultReadTo > 0) {
			access.setReadTo(defaultReadTo);
		}
		try {
			readSpacing = ((Integer) conInfo.getExtraProperty("readSpacing")).intValue();
		} catch(Exception rse) {}
		if(readSpacing > 0) {
			access.setReadSpacing(readSpacing);
		}
		try {
			// Applies only to a SocketClient transport; a missing value skips both the parse and
			// the setter.
			waitConnection = ((Integer) conInfo.getExtraProperty("waitConnection")).intValue();
			if(access instanceof zenvizo.connector.io.SocketClient) {
				((zenvizo.connector.io.SocketClient) access).setWaitConnection(waitConnection);
			}
		} catch(Exception rse) {}

		try {
			// An I/O failure while opening is reported as CommException, the same type execute
			// treats as a broken link.
			access.openConnection();
		} catch(java.io.IOException iox) {
			javax.resource.spi.CommException ex = new javax.resource.spi.CommException(iox.toString());
			ex.setLinkedException(iox);
			throw ex;
		}
		access.setDebug((debugLevel & 8) == 8);
		access.setDebugWriter(debugWriter);

		// Streams exist only after openConnection, so they are fetched here and handed to the
		// coder together with the transport itself.
		inStream = access.getInputStream();
		outStream = access.getOutputStream();

		coder.setStreamComm(access);
		coder.setInputStream(inStream);
		coder.setOutputStream(outStream);

		coder.setCharacterSet(conInfo.getProperty("characterSet"));
		coder.setAddHeader(conInfo.getProperty("addHeader"));
		coder.setAddFooter(conInfo.getProperty("addFooter"));

		// The coder gets the factory's message manager, the same object the recognition and
		// extractMQ paths call through the factory.
		coder.setMessageManager(((SocketManagedConnectionFactory) mcf).messageManager);

		// Trace levels reach the coder and message manager only when a debug writer exists, while
		// the log writer is always set.
		if(debugWriter != null) {
			debugWriter.println("<!-- Connector Enabled at " + new java.util.Date(System.currentTimeMillis()).toString() + " traceLevel=" + debugLevel + " -->");
			coder.setDebugLevel(debugLevel);
			coder.setDebugWriter(debugWriter);
			if(((SocketManagedConnectionFactory) mcf).messageManager != null) {
				((SocketManagedConnectionFactory) mcf).messageManager.setDebug((debugLevel & 2) == 2);
				((SocketManagedConnectionFactory) mcf).messageManager.setDebugWriter(debugWriter);
			}
		}
		coder.setLogWriter(logWriter);
		// Passes through the intermediate 5 and ends idle (1) with lifeCycle 8, the value the
		// normal running path uses.
		state = 5;
		lifeCycle = 8;
		state = 1;
	}

	/**
	 * Name of the next message definition saved by the last successful recognition or extractMQ
	 * call; the nextMQ function hands it back to the caller.
	 */
	private String nextMq;

	/**
	 * Runs one interaction and returns whether it produced a usable result. Special function names
	 * are served first without I/O. Otherwise the input is encoded once, and unless the verb is 0
	 * the reply is read and decoded in a loop that charges elapsed time against the spec's
	 * execution timeout. The reply can then be recognised and extracted into output. Timeouts give
	 * false, and broken I/O marks the connection broken and rethrows.
	 */
	@Override
	public synchronized boolean execute(javax.resource.cci.Connection conn, javax.resource.cci.InteractionSpec spec, javax.resource.cci.Record input, javax.resource.cci.Record output) throws javax.resource.ResourceException
	{
		SocketManagedConnectionFactory smcf = (SocketManagedConnectionFactory) mcf;
		// Stays true unless a synchro constraint is in force, in which case the decoder's
		// constraint result decides it.
		boolean returnValue = true;

		boolean doRecognizeMode = false;
		boolean tryRecognizeMode = false;
		// When true, the outer loop reads again without resending; recognition sets it while no
		// definition has matched and time remains.
		boolean inAutoMode = false;

		// Cleared after the first successful encode, so later passes of the outer loop only read.
		boolean doSend = true;
		boolean doExtract = false;
		boolean decodeDone = false;
		MessageQualifier mq = null;
		javax.resource.cci.Record autoReply = null;
		// Constraint result written back by the formatMessage and nextMQ paths, which never read
		// one from the spec.
		int saveConstraintResult = -2;

		long et = System.currentTimeMillis();

		String nl = System.getProperty("line.separator");
		StringBuffer traceSb = null;
		boolean traced = false;
		zenvizo.util.Tracer tracer = null;
		try {
			// The tracer is optional: a failed JNDI lookup leaves traced false, and all trace
			// building is skipped.
			javax.naming.Context ctx = new javax.naming.InitialContext();
			tracer = (zenvizo.util.Tracer) ctx.lookup("java:comp/env/services/tracer");
			if(tracer != null) {
				traced = tracer.isEnabled(2);
			}
		} catch(javax.naming.NamingException nx) {}

		SessInteractionSpec sis = (SessInteractionSpec) spec;
		// The caller's constraint and timeout are saved before reset() because this method
		// consumes and rewrites both; most return paths and rethrows put them back.
		String saveConstraint = sis.getSynchroConstraint();
		int saveConstraintTimeout = sis.getExecutionTimeout();
		sis.reset();

		// Separate reference so the extract step can replace the record it works on without losing
		// the caller's output.
		javax.resource.cci.Record container = output;

		if(traced) {
			traceSb = new StringBuffer();
			// Mode, function and caller are traced only while lifeCycle is 8, not during cleanup
			// or destroy.
			if(lifeCycle == 8) {
				traceSb.append("\t<mode>" + SessInteractionSpec.debugModeName[sis.getInteractionVerb()] + "</mode>").append(nl);
				if(sis.getFunctionName() != null) {
					traceSb.append("\t<functionName>" + sis.getFunctionName() + "</functionName>").append(nl);
				}
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				PrintWriter pw = new PrintWriter(bos, true);
				try {
					// Throwing and catching a local exception captures the current stack as text,
					// from which the calling frame is picked.
					throw new Exception();
				} catch(Exception e) {
					e.printStackTrace(pw);
					final StringTokenizer tk = new StringTokenizer(bos.toString(), nl);
					traceSb.append("\t<called-in>").append(nl);
					if(tk.hasMoreTokens()) tk.nextToken(); // Skip the first line that is Exception.toString
					// The counter rises only for a kept frame, so this keeps the first frame
					// outside the java., sun., org. and zenvizo. packages; it stops early if the
					// stack runs out.
					for(int i = 0; i < 1 && tk.hasMoreTokens();) {
						String s = tk.nextToken().trim();
						if(s.startsWith("at ")) s = s.substring(3);
						if(!s.startsWith("java.") && !s.startsWith("sun.") && !s.startsWith("org.") && !s.startsWith("zenvizo.")) {
							traceSb.append("\t\t" + s).append(nl);
							i++;
						}
					}
					traceSb.append("\t</called-in>").append(nl);
					traceSb.append("\t<constraint>" + sis.getSynchroConstraint() + "</constraint>").append(nl);
				}
			}
			traceSb.append("\t<timeout>" + sis.getExecutionTimeout() + "</timeout>").append(nl);
		}

		if(_debug_ && debugWriter != null) {
			debugWriter.println("<SMC>EXECUTE call");
			if(lifeCycle == 8) {
				debugWriter.println("\t<time>" + formatter.format(new java.util.Date(et)) + "</time>");
				debugWriter.println("\t<mode>" + SessInteractionSpec.debugModeName[sis.getInteractionVerb()] + "</mode>");
				if(sis.getFunctionName() != null) {
					debugWriter.println("\t<functionName>" + sis.getFunctionName() + "</functionName>");
				}
				// Caller frames are printed only when debugLevel is exactly 1, not when other bits
				// are also set.
				if(debugLevel == 1) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					PrintWriter pw = new PrintWriter(bos, true);
					try {
						throw new Exception();
					} catch(Exception e) {
						e.printStackTrace(pw);
						final StringTokenizer tk = new StringTokenizer(bos.toString(), nl);
						debugWriter.println("\t<called-in>");
						if(tk.hasMoreTokens()) tk.nextToken(); // Skip the first line that is Exception.toString
						// Prints up to three caller frames, skipping connector frames, reflection
						// frames, the listed server frames and Thread.
						for(int i = 0; i < 3 && tk.hasMoreTokens();) {
							String s = tk.nextToken().trim();
							if(s.startsWith("at ")) s = s.substring(3);
							if(!s.startsWith("zenvizo.connector") && !s.startsWith("sun.reflect") && !s.startsWith("zenvizo.server.AcpService") && !s.startsWith("zenvizo.server.ServiceContainer") && !s.startsWith("zenvizo.server.AcpExecution")  && !s.startsWith("java.lang.Thread")) {
								debugWriter.println("\t\t" + s);
								i++;
							}
						}
						debugWriter.println("\t</called-in>");
					}
				}
				debugWriter.println("\t<constraint>" + sis.getSynchroConstraint() + "</constraint>");
			}
			debugWriter.println("\t<timeout>" + sis.getExecutionTimeout() + "</timeout>");
		}

		// formatMessage encodes the input into bytes without sending them and returns them as the
		// single entry of output; no state check or I/O happens.
		if("formatMessage".equals(sis.getFunctionName())) {
			sis.setSynchroConstraint(saveConstraint);
			sis.setConstraintResult(saveConstraintResult);
			sis.setExecutionTimeout(saveConstraintTimeout);
			byte[] msg = coder.format(input, null);
			IndexedRecord ir = null;

			if(output instanceof MessageIndexedRecord)
				ir = (MessageIndexedRecord) output;
			else if(output instanceof MessageMappedRecord)
				ir = ((MessageMappedRecord) output).getIndexedRecord();
			else if(output instanceof XMLIndexedRecord)
				ir = (XMLIndexedRecord) output;
			else if(output instanceof XMLMappedRecord)
				ir = ((XMLMappedRecord) output).getIndexedRecord();
			// The output's previous contents are discarded, and a mapped output also gets the
			// field name message so the bytes can be read by name.
			ir.clear();
			ir.add(msg);
			if(output instanceof MappedRecord && ir instanceof MessageIndexedRecord) {
				((MessageIndexedRecord) ir).getMetaData().add("message");
			}
			return true;
		}
		// nextMQ returns the saved name, as a plain entry named name for message records or as an
		// XML node called name.
		if("nextMQ".equals(sis.getFunctionName())) {
			sis.setSynchroConstraint(saveConstraint);
			sis.setConstraintResult(saveConstraintResult);
			sis.setExecutionTimeout(saveConstraintTimeout);
			IndexedRecord ir = null;

			if(output instanceof MessageIndexedRecord)
				ir = (MessageIndexedRecord) output;
			else if(output instanceof MessageMappedRecord)
				ir = ((MessageMappedRecord) output).getIndexedRecord();
			else if(output instanceof XMLIndexedRecord)
				ir = (XMLIndexedRecord) output;
			else if(output instanceof XMLMappedRecord)
				ir = ((XMLMappedRecord) output).getIndexedRecord();
			ir.clear();
			if(ir instanceof MessageIndexedRecord) {
				ir.add(nextMq);
				if(output instanceof MappedRecord) {
					((MessageIndexedRecord) ir).getMetaData().add("name");
				}
			} else if(ir instanceof XMLIndexedRecord) {
				ir.add(new XMLNode("name", nextMq));
			}
			return true;
		}

		String s;
		// doRecognize and tryRecognize are taken off the spec so the decoder runs without a
		// synchro constraint. doRecognize keeps reading until a definition matches or time runs
		// out, while tryRecognize checks the reply once.
		if((s = sis.getSynchroConstraint()) != null) {
			if(s.equals("doRecognize")) {
				sis.setSynchroConstraint(null);
				usedMQ = new ArrayList();
				doRecognizeMode = true;
			} else if(s.equals("tryRecognize")) {
				sis.setSynchroConstraint(null);
				usedMQ = new ArrayList();
				tryRecognizeMode = true;
			}
		}

		// A verb 0 force-error call marks the connection broken and raises a connection error
		// event without any I/O, yet it returns true.
		if(sis.getInteractionVerb() == 0 && "force-error".equals(sis.getFunctionName())) {
			state = 3;
			dispatchEvent(new javax.resource.spi.ConnectionEvent(this, javax.resource.spi.ConnectionEvent.CONNECTION_ERROR_OCCURRED));
			saveConstraintResult = sis.getConstraintResult();
			sis.setSynchroConstraint(saveConstraint);
			sis.setConstraintResult(saveConstraintResult);
			if(_debug_ && debugWriter != null) {
				debugWriter.println("\tReturns " + true + " (localSend) in " + (System.currentTimeMillis() - et) + " ms.</SMC>");
			}
			if(traced) {
				traceSb.append("\tReturns " + true + " (localSend) in " + (System.currentTimeMillis() - et) + " ms.").append(nl);
				tracer.trace("JCA", traceSb.toString());
			}
			return true;
		}
		// register-thread only asks the handle to register the calling thread, and no data is
		// exchanged.
		if(sis.getInteractionVerb() == 0 && "register-thread".equals(sis.getFunctionName())) {
			if(conn != null && conn instanceof AbstractConnection) {
				((AbstractConnection) conn).registerThread();
			}
			saveConstraintResult = sis.getConstraintResult();
			sis.setSynchroConstraint(saveConstraint);
			sis.setConstraintResult(saveConstraintResult);
			sis.setExecutionTimeout(saveConstraintTimeout);
			if(_debug_ && debugWriter != null) {
				debugWriter.println("\tReturns " + true + " (localSend) in " + (System.currentTimeMillis() - et) + " ms.</SMC>");
			}
			if(traced) {
				traceSb.append("\tReturns " + true + " (localSend) in " + (System.currentTimeMillis() - et) + " ms.").append(nl);
				tracer.trace("JCA", traceSb.toString());
			}
			return true;
		}
		// With verb 2, extract and extractMQ work from the bytes the coder already holds instead
		// of reading new data; extractMQ first asks the message manager which definition those
		// bytes match.
		if(sis.getInteractionVerb() == 2 && ("extractMQ".equals(sis.getFunctionName()) || "extract".equals(sis.getFunctionName()))) {
			MessageIndexedRecord tir = null;
			if(output instanceof MessageMappedRecord) tir = ((MessageMappedRecord) output).mir;
			else tir = (MessageIndexedRecord) output;
			if(_debug_ && debugWriter != null) {
				debugWriter.println("	Record is MessageIndexedRecord '" + tir.getRecordName() + "'");
				if(!sis.getFunctionName().equals("extractMQ")) {
					debugWriter.println(tir.simpleDisplay("	"));
				}
			}
			if(traced) {
				traceSb.append("\tRecord is MessageIndexedRecord '" + tir.getRecordName() + "'").append(nl);
				if(!sis.getFunctionName().equals("extractMQ")) {
					traceSb.append(tir.simpleDisplay("	"));
				}
			}
			if(tir != null) {
				if(sis.getFunctionName().equals("extractMQ")) {
					// --------------------------------------------------------
					// This section of code moves the input part from the handler to the output.
					// And fills the nextMq information
					// --------------------------------------------------------
					if(smcf.messageManager == null || (mq = smcf.messageManager.verify(coder.getRawData(), key)) == null || mq.getRecord() == null) {
						if(traced) {
							traceSb.append("\t" + tir.getRecordName() + ": Record not found in execute").append(nl);
							tracer.trace("JCA", traceSb.toString());
						}
						throw new javax.resource.ResourceException(tir.getRecordName() + ": Record not found in execute");
					}
					// Kept for a later nextMQ call.
					nextMq = mq.getNext();
					// The template is regressed with this connection's key and copied into the
					// caller's record, which also takes the template's record name.
					tir.fill((MessageIndexedRecord) MessageRecordFactory.regress(mq.getRecord(), key));
					tir.setRecordName(mq.getRecord().getRecordName());
				}
				// Fills the record with values taken from the raw data the coder holds.
				coder.getData(tir);
				if(_debug_ && debugWriter != null) {
					debugWriter.println("	OUTPUT RecordName=" + output.getRecordName());
					debugWriter.println(tir.simpleDisplay("	"));
				}
				if(traced) {
					traceSb.append("\tOUTPUT RecordName=" + output.getRecordName()).append(nl);
					traceSb.append(tir.simpleDisplay("	"));
				}
			}

			if(_debug_ && debugWriter != null) {
				debugWriter.println("\tReturns " + true + " (localSend) in " + (System.currentTimeMillis() - et) + " ms.</SMC>");
			}
			if(traced) {
				traceSb.append("\tReturns " + true + " (localSend) in " + (System.currentTimeMillis() - et) + " ms.").append(nl);
				tracer.trace("JCA", traceSb.toString());
			}
			sis.setSynchroConstraint(saveConstraint);
			sis.setConstraintResult(saveConstraintResult);
			sis.setExecutionTimeout(saveConstraintTimeout);
			return true;
		}
		DebugTrace.method();
		if(conn != null) {	// No connection handle: the state is not checked
			checkState(conn);	// FAIL in DESTROYED or BROKEN state.
		}
		// localSend and then localReceive are tried first; when either returns true the socket is
		// not used and the call ends as a success.
		if(localSend(spec, input)) {
			if(_debug_ && debugWriter != null) {
				debugWriter.println("\tReturns " + true + " (localSend) in " + (System.currentTimeMillis() - et) + " ms.</SMC>");
			}
			if(traced) {
				traceSb.append("\tReturns " + true + " (localSend) in " + (System.currentTimeMillis() - et) + " ms.").append(nl);
				tracer.trace("JCA", traceSb.toString());
			}
			saveConstraintResult = sis.getConstraintResult();
			sis.setSynchroConstraint(saveConstraint);
			sis.setConstraintResult(saveConstraintResult);
			sis.setExecutionTimeout(saveConstraintTimeout);
			return true;
		}
		if(localReceive(spec, output)) {
			if(_debug_ && debugWriter != null) {
				debugWriter.println("\tReturns " + true + " (localReceive) in " + (System.currentTimeMillis() - et) + " ms.</SMC>");
			}
			if(traced) {
				traceSb.append("\tReturns " + true + " (localReceive) in " + (System.currentTimeMillis() - et) + " ms.").append(nl);
				tracer.trace("JCA", traceSb.toString());
			}
			saveConstraintResult = sis.getConstraintResult();
			sis.setSynchroConstraint(saveConstraint);
			sis.setConstraintResult(saveConstraintResult);
			sis.setExecutionTimeout(saveConstraintTimeout);
			return true;
		}

		// Input is shown only for verbs other than 2, the same condition under which it is encoded
		// below.
		if(_debug_ && debugWriter != null) {
			if(input != null && sis.getInteractionVerb() != 2) {
				if(input instanceof MessageIndexedRecord) {
					debugWriter.println("	INPUT DATA is MessageIndexedRecord '" + ((MessageIndexedRecord) input).getRecordName() + "'");
					debugWriter.println(((MessageIndexedRecord) input).simpleDisplay("	"));
				} else if(input instanceof MessageMappedRecord) {
					debugWriter.println("	INPUT DATA is MessageMappedRecord '" + ((MessageMappedRecord) input).getRecordName() + "'");
					debugWriter.println(((MessageMappedRecord) input).mir.simpleDisplay("	"));
				} else if(input instanceof XMLIndexedRecord) {
					debugWriter.println("	INPUT DATA is XMLIndexedRecord '" + ((XMLIndexedRecord) input).getRecordName() + "'");
					debugWriter.println(((XMLIndexedRecord) input).simpleDisplay("	"));
				} else if(input instanceof XMLMappedRecord) {
					debugWriter.println("	INPUT DATA is XMLMappedRecord '" + ((XMLMappedRecord) input).getRecordName() + "'");
					debugWriter.println(((XMLMappedRecord) input).xir.simpleDisplay("	"));
				}
			}
			if(debugLevel != 1) {
				debugWriter.println("</SMC>");
			}
		}
		if(traced && input != null && sis.getInteractionVerb() != 2) {
			if(input instanceof MessageIndexedRecord) {
				traceSb.append("\tINPUT DATA is MessageIndexedRecord '" + ((MessageIndexedRecord) input).getRecordName() + "'").append(nl);
				traceSb.append(((MessageIndexedRecord) input).simpleDisplay("	")).append(nl);
			} else if(input instanceof MessageMappedRecord) {
				traceSb.append("\tINPUT DATA is MessageMappedRecord '" + ((MessageMappedRecord) input).getRecordName() + "'").append(nl);
				traceSb.append(((MessageMappedRecord) input).mir.simpleDisplay("	")).append(nl);
			} else if(input instanceof XMLIndexedRecord) {
				traceSb.append("\tINPUT DATA is XMLIndexedRecord '" + ((XMLIndexedRecord) input).getRecordName() + "'").append(nl);
				traceSb.append(((XMLIndexedRecord) input).simpleDisplay("	")).append(nl);
			} else if(input instanceof XMLMappedRecord) {
				traceSb.append("\tINPUT DATA is XMLMappedRecord '" + ((XMLMappedRecord) input).getRecordName() + "'").append(nl);
				traceSb.append(((XMLMappedRecord) input).xir.simpleDisplay("	")).append(nl);
			}
		}

		// Outer loop: at most one encode, then one read cycle per pass; it repeats only while
		// inAutoMode is set by an unmatched doRecognize.
		do {
			long ts = System.currentTimeMillis();
			try {

				// Verb 2 never sends, and the send happens only on the first pass because doSend
				// guards it.
				if(input != null && sis.getInteractionVerb() != 2 && doSend) {
					if(debugWriter != null && (debugLevel & 0x10) == 16) {
						debugWriter.print("<SMC>Encode " + input.getClass().getName());
						debugWriter.print(" '" + input.getRecordName() + "' ");
						debugWriter.println("</SMC>");
					}
					long to = System.currentTimeMillis();
					if(input instanceof MessageIndexedRecord) {
						// Placeholders are replaced inside the input record itself before
						// encoding, so the caller's record keeps the substituted values.
						processRuntimeValues((MessageIndexedRecord) input);
						coder.encode(input, null);
					} else if(input instanceof MessageMappedRecord) {
						processRuntimeValues(((MessageMappedRecord) input).mir);
						coder.encode(((MessageMappedRecord) input).mir, null);
					} else if(input instanceof XMLIndexedRecord) {
						processRuntimeValues((XMLIndexedRecord) input);
						coder.encode((XMLIndexedRecord) input, null);
					} else if(input instanceof XMLMappedRecord) {
						processRuntimeValues(((XMLMappedRecord) input).xir);
						coder.encode(((XMLMappedRecord) input).xir, null);
					}
					doSend = false; // Set to false after a success in encode...
					// Encode time is charged against the execution timeout; for example, 5000 ms
					// with a 120 ms send leaves 4880 ms for the read.
					sis.setExecutionTimeout(sis.getExecutionTimeout() - (int) (System.currentTimeMillis() - to));
				}

			} catch(javax.resource.spi.CommException cex) {
				// A CommException during the send marks the connection broken and raises a
				// connection error event before it is rethrown.
				state = 3;
				dispatchEvent(new javax.resource.spi.ConnectionEvent(this, javax.resource.spi.ConnectionEvent.CONNECTION_ERROR_OCCURRED));
				if(debugWriter != null && _debug_) {
					if(debugLevel != 1) {
						debugWriter.print("<SMC>EXECUTE");
					}
					debugWriter.println("\tCaugth CommException (" + cex.getMessage() + ")</SMC>");
				}
				if(traced) {
					traceSb.append("\tCaugth CommException (" + cex.getMessage() + ")").append(nl);
					tracer.trace("JCA", traceSb.toString());
				}
				saveConstraintResult = sis.getConstraintResult();
				sis.setSynchroConstraint(saveConstraint);
				sis.setConstraintResult(saveConstraintResult);
				sis.setExecutionTimeout(saveConstraintTimeout);
				throw cex;
			}
			if((debugLevel & 0x10) == 16 && debugWriter != null && sis.getInteractionVerb() != 2) {
				ts = System.currentTimeMillis() - ts;
				debugWriter.println("<SMC>Send in " + ts + " ms - remaining to=" + sis.getExecutionTimeout() + " </SMC>");
			}

			// Verb 0 only sends, so success is returned right after the encode.
			if(sis.getInteractionVerb() == 0) {
				saveConstraintResult = sis.getConstraintResult();
				sis.setSynchroConstraint(saveConstraint);
				sis.setConstraintResult(saveConstraintResult);
				sis.setExecutionTimeout(saveConstraintTimeout);
				return true;
			}

			ts = System.currentTimeMillis();
			try {

				// An execution timeout of exactly -1 skips reading; the else branch only
				// substitutes a fallback timeout for the rest of the call.
				if(sis.getExecutionTimeout() != -1) {
					if(sis.getInteractionVerb() != 0) {
						long to = System.currentTimeMillis();
						boolean readSomeMore = false;
						// Inner loop: each decode pass deducts its elapsed time, then decides
						// whether to read again.
						do {
							readSomeMore = false;
							// A negative timeout leaves the current read timeout unchanged
							if(sis.getExecutionTimeout() >= 0) access.setReadTo(sis.getExecutionTimeout());

							if(debugWriter != null && (debugLevel & 0x10) == 16) {
								String o = (output == null) ? "null object" : output.getClass().getName();
								// Drops the first 17 characters, so
								// zenvizo.connector.MessageIndexedRecord prints as
								// .MessageIndexedRecord.
								if(o.startsWith("zenvizo.connector.")) o = o.substring(17);
								debugWriter.println("<SMC>Decode (to=" + access.getReadTo() + ") output object is " + o + " </SMC>");
							}
							// An output of any other type, including null, is not decoded and
							// leaves decodeDone false.
							if(output instanceof MessageIndexedRecord) {
								doExtract = coder.decode(sis, output, null);
								decodeDone = true;
							} else if(output instanceof MessageMappedRecord) {
								doExtract = coder.decode(sis, ((MessageMappedRecord) output).mir, null);
								decodeDone = true;
							} else if(output instanceof XMLIndexedRecord) {
								doExtract = coder.decode(sis, output, null);
								decodeDone = true;
							} else if(output instanceof XMLMappedRecord) {
								doExtract = coder.decode(sis, ((XMLMappedRecord) output).getIndexedRecord(), null);
								decodeDone = true;
							}
							// Example: with 4880 ms left, a 3000 ms decode leaves 1880 ms; once
							// the value is zero or less, the next pass without data returns false.
							sis.setExecutionTimeout(sis.getExecutionTimeout() - (int) (System.currentTimeMillis() - to));
							to = System.currentTimeMillis();

							if(debugWriter != null && (debugLevel & 0x10) == 16) {
								debugWriter.println("<SMC>Decode returns " + doExtract + " (remaining to=" + sis.getExecutionTimeout() + ")");
								debugWriter.print("\tappData=" + sis.applicationDataReceived());
								debugWriter.println(" DRM=" + doRecognizeMode);
								if(sis.getSynchroConstraint() != null) {
									debugWriter.println("\tgetConstraintResult=" + sis.getConstraintResult());
								}
								debugWriter.println("</SMC>");
							}

							// During doRecognize, a pass without application data reads again
							// until the remaining time is used up, and then the call returns
							// false.
							if(doRecognizeMode && !sis.applicationDataReceived()) {
								if(sis.getExecutionTimeout() <= 0) {
									if(_debug_ && debugWriter != null) {
										if(debugLevel != 1) {
											debugWriter.print("<SMC>EXECUTE");
										}
										debugWriter.println("\tGot ORS Timeout (1) in " + (System.currentTimeMillis() - et) + " ms.</SMC>");
									}
									if(traced) {
										traceSb.append("\tGot ORS Timeout (1) in " + (System.currentTimeMillis() - et) + " ms.").append(nl);
										tracer.trace("JCA", traceSb.toString());
									}
									saveConstraintResult = sis.getConstraintResult();
									sis.setSynchroConstraint(saveConstraint);
									sis.setConstraintResult(saveConstraintResult);
									sis.setExecutionTimeout(saveConstraintTimeout);
									return false;
								}

								if(_debug_ && debugWriter != null) {
									debugWriter.println("<SMC>Nothing received, ORS continues</SMC>");
								}
								if(traced) {
									traceSb.append("\tNothing received, ORS continues for " + sis.getExecutionTimeout() + " ms").append(nl);
								}
								readSomeMore = true;
							} else if(sis.getSynchroConstraint() != null) {
								returnValue = sis.getConstraintResult() >= 0;
							} else if(sis.getSynchroConstraint() == null && !doRecognizeMode) {
								if(!sis.applicationDataReceived() && !sis.associatedDataReceived()) {
									if(sis.getExecutionTimeout() <= 0) {
										if(_debug_ && debugWriter != null) {
											if(debugLevel != 1) {
												debugWriter.print("<SMC>EXECUTE");
											}
											debugWriter.println("\tReturns " + false + " (Timeout) in " + (System.currentTimeMillis() - et) + " ms.</SMC>");
										}
										if(traced) {
											traceSb.append("\tReturns " + false + " (Timeout) in " + (System.currentTimeMillis() - et) + " ms.").append(nl);
											tracer.trace("JCA", traceSb.toString());
										}
										saveConstraintResult = sis.getConstraintResult();
										sis.setSynchroConstraint(saveConstraint);
										sis.setConstraintResult(saveConstraintResult);
										sis.setExecutionTimeout(saveConstraintTimeout);
										return false;
									}
									if(debugWriter != null && (debugLevel & 0x10) == 16) {
										debugWriter.println("<SMC>Null constraint continue</SMC>");
									}
									readSomeMore = true;
									// We loop again
								} else {
									returnValue = true;
								}
							}
						} while(readSomeMore);
					}
				} else {	// getExecutionTimeout() == -1
					// lifeCycle 4 and 2 are the values cleanup and destroy set, so their own
					// timeouts apply; any other value uses defaultReadTo.
					if(lifeCycle == 4) {
						sis.setExecutionTimeout(cleanupTimeout);
					} else if(lifeCycle == 2) {
						sis.setExecutionTimeout(destroyTimeout);
					} else {
						sis.setExecutionTimeout(defaultReadTo);
					}
				}

				// Recognition matches the coder's raw data against the message manager's
				// definitions using this connection's key.
				if(doRecognizeMode || tryRecognizeMode) {
					if(smcf.messageManager != null && (mq = smcf.messageManager.verify(coder.getRawData(), key)) != null) {
						nextMq = mq.getNext();
						if(_debug_ && debugWriter != null) {
							if(debugLevel != 1) {
								debugWriter.print("<SMC>");
							}
							debugWriter.print("*** MessageManager found MQ \"" + mq.getName() + "\" to=" + sis.getExecutionTimeout());
							if(debugLevel != 1) {
								debugWriter.println("</SMC>");
							} else {
								debugWriter.println();
							}
						}
						if(traced) {
							traceSb.append("\t*** MessageManager found MQ ").append(mq.getName()).append(nl);
						}

						inAutoMode = false;
						doRecognizeMode = false;
						// A match moves lifeCycle 1 to the normal value 8.
						if(lifeCycle == 1) {
							lifeCycle = 8;
						}
						if(tryRecognizeMode) {
							inAutoMode = false;
						}
					} else {
						// No match but time left: doRecognize sets inAutoMode so the outer loop
						// reads more without resending, while tryRecognize goes on with what it
						// has.
						if(sis.getExecutionTimeout() > 0) {
							if(smcf.messageManager != null && mq == null && sis.getExecutionTimeout() > 0 && !tryRecognizeMode) {
								if(debugWriter != null && (debugLevel & 2) != 0) {
									debugWriter.println("<SMC>As ORS didn't found any MQ, read some more for " + sis.getExecutionTimeout() + " ms.</SMC>");
								}
								inAutoMode = true;
							}
							// No MQ or MM, continue
						} else {
							// No match and no time left: doRecognize fails with false, and
							// tryRecognize goes on to extraction.
							if(doRecognizeMode) {
								if(_debug_ && debugWriter != null) {
									if(debugLevel != 1) {
										debugWriter.print("<SMC>EXECUTE");
									}
									debugWriter.println("\tGot ORS Timeout (3) in " + (System.currentTimeMillis() - et) + " ms.</SMC>");
								}
								if(traced) {
									traceSb.append("\tGot ORS Timeout (3) in " + (System.currentTimeMillis() - et) + " ms.").append(nl);
									tracer.trace("JCA", traceSb.toString());
								}
								saveConstraintResult = sis.getConstraintResult();
								sis.setSynchroConstraint(saveConstraint);
								sis.setConstraintResult(saveConstraintResult);
								sis.setExecutionTimeout(saveConstraintTimeout);
								return false;
							}
							inAutoMode = false;
						}
					}
				}

			} catch(ResourceWarning wex) {
				// A warning with no bytes read counts as a timeout and gives false; when bytes
				// were read, the warning is logged during recognition and rethrown.
				if(!coder.hasChanged()) {	// No bytes read, probably no answer is expected.
					if(_debug_ && debugWriter != null) {
						if(debugLevel != 1) {
							debugWriter.print("<SMC>EXECUTE");
						}
						debugWriter.println("\tReturns " + false + " (TO ?) in " + (System.currentTimeMillis() - et) + " ms.</SMC>");
					}
					if(traced) {
						traceSb.append("\tReturns " + false + " (TO ?) in " + (System.currentTimeMillis() - et) + " ms.").append(nl);
						tracer.trace("JCA", traceSb.toString());
					}
					saveConstraintResult = sis.getConstraintResult();
					sis.setSynchroConstraint(saveConstraint);
					sis.setConstraintResult(saveConstraintResult);
					sis.setExecutionTimeout(saveConstraintTimeout);
					return false;
				}
				if(decodeDone && doRecognizeMode) {
					log("error", "connector.smc", "ORS", "connector.data-mq-missing", wex);
				}
				if(_debug_ && debugWriter != null) {
					if(debugLevel != 1) {
						debugWriter.print("<SMC>EXECUTE");
					}
					debugWriter.print("\tThrows ResourceWarning (ORS : MQ missing) in " + (System.currentTimeMillis() - et) + " ms.");
					if(debugLevel != 1) {
						debugWriter.println("</SMC>");
					} else {
						debugWriter.println();
					}
				}
				if(traced) {
					traceSb.append("\tThrows ResourceWarning (ORS : MQ missing) in " + (System.currentTimeMillis() - et) + " ms.").append(nl);
					tracer.trace("JCA", traceSb.toString());
				}
				saveConstraintResult = sis.getConstraintResult();
				sis.setSynchroConstraint(saveConstraint);
				sis.setConstraintResult(saveConstraintResult);
				sis.setExecutionTimeout(saveConstraintTimeout);
				throw wex;
			} catch(javax.resource.spi.CommException cex) {
				// A CommException while reading is logged, marks the connection broken (3) and
				// raises a connection error event before it is rethrown.
				log("error", "connector.io-broken", "detail", cex.getMessage(), cex);
				state = 3;
				dispatchEvent(new javax.resource.spi.ConnectionEvent(this, javax.resource.spi.ConnectionEvent.CONNECTION_ERROR_OCCURRED));
				if(_debug_ && debugWriter != null) {
					if(debugLevel != 1) {
						debugWriter.print("<SMC>EXECUTE");
					}
					debugWriter.println("\tCaugth CommException (" + cex.getMessage() + ") in " + (System.currentTimeMillis() - et) + " ms.</SMC>");
				}
				if(traced) {
					traceSb.append("\tCaugth CommException (" + cex.getMessage() + ") in " + (System.currentTimeMillis() - et) + " ms.").append(nl);
					tracer.trace("JCA", traceSb.toString());
				}
				saveConstraintResult = sis.getConstraintResult();
				sis.setSynchroConstraint(saveConstraint);
				sis.setConstraintResult(saveConstraintResult);
				sis.setExecutionTimeout(saveConstraintTimeout);
				throw cex;
			}
			if(debugWriter != null && (debugLevel & 0x10) == 16) {
				ts = System.currentTimeMillis() - ts;
				debugWriter.println("<SMC>Receive in " + ts + " ms.</SMC>");
			}


		} while(inAutoMode);

		// Extraction runs only when the decoder asked for it and the caller passed an output
		// record.
		if(doExtract && container != null) {
			if(debugWriter != null && (debugLevel & 0x10) == 16) {
				debugWriter.println("<SMC>Extract (FunctionName=" + sis.getFunctionName() + " - stepByStep=" + stepByStep + " container is " + container.getClass().getName() + ") </SMC>");
			}
			if(container instanceof MessageIndexedRecord) {
				// An empty output is filled from a clone of the recognised template, so the
				// template itself is not changed; a non-empty output is extracted into directly.
				if(((IndexedRecord) container).size() == 0 && mq != null && mq.getRecord() != null) {
					if(debugWriter != null && (debugLevel & 0x10) == 16) {
						debugWriter.println("<SMC>GOT Record name=" + mq.getRecord().getRecordName() + " from MQ " + mq.getName() + " (1)</SMC>");
					}
					MessageIndexedRecord sir = (MessageIndexedRecord) MessageRecordFactory.regress(mq.getRecord(), key);
					sir = (MessageIndexedRecord) sir.clone();
					try {
						sir = (MessageIndexedRecord) coder.extract(sir);
					} catch(java.util.MissingResourceException mex) {
						// A missing resource during extraction is wrapped in a ResourceException
						// that names the template record.
						javax.resource.ResourceException re = new javax.resource.ResourceException("Error in '" + mq.getRecord().getRecordName() + "' extract");
						re.setLinkedException(mex);
						throw re;
					}
					((MessageIndexedRecord) container).fill(sir);
				} else {
					container = coder.extract((IndexedRecord) container);
				}
			} else if(container instanceof MessageMappedRecord) {
				if(((MessageMappedRecord) container).getIndexedRecord().size() == 0 && mq != null && mq.getRecord() != null) {
					if(debugWriter != null && (debugLevel & 0x10) == 16) {
						debugWriter.println("<SMC>GOT Record name=" + mq.getRecord().getRecordName() + " from MQ " + mq.getName() + " (1)</SMC>");
					}
					MessageIndexedRecord sir = (MessageIndexedRecord) MessageRecordFactory.regress(mq.getRecord(), key);
					sir = (MessageIndexedRecord) sir.clone();
					try {
						sir = (MessageIndexedRecord) coder.extract(sir);
					} catch(java.util.MissingResourceException mex) {
						javax.resource.ResourceException re = new javax.resource.ResourceException("Error in '" + mq.getRecord().getRecordName() + "' extract");
						re.setLinkedException(mex);
						throw re;
					}
					((MessageIndexedRecord) ((MessageMappedRecord) container).getIndexedRecord()).fill(sir);
				} else {
					coder.extract(((MessageMappedRecord) container).getIndexedRecord());
				}
			} else if(container instanceof XMLIndexedRecord) {
				if(((IndexedRecord) container).size() == 0 && mq != null && mq.getRecord() != null) {
					if(debugWriter != null && (debugLevel & 0x10) == 16) {
						debugWriter.println("<SMC>GOT Record name=" + mq.getRecord().getRecordName() + " from MQ " + mq.getName() + " (1)</SMC>");
					}
					XMLIndexedRecord sir = (XMLIndexedRecord) MessageRecordFactory.regress(mq.getRecord(), key);
					sir = (XMLIndexedRecord) sir.clone();
					try {
						sir = (XMLIndexedRecord) coder.extract(sir);
					} catch(java.util.MissingResourceException mex) {
						javax.resource.ResourceException re = new javax.resource.ResourceException("Error in '" + mq.getRecord().getRecordName() + "' extract");
						re.setLinkedException(mex);
						throw re;
					}
					((XMLIndexedRecord) container).setRaw(sir.getRaw());
				} else {
					container = coder.extract((XMLIndexedRecord) container);
				}
			} else if(container instanceof XMLMappedRecord) {
				// Mapped XML output is always extracted directly, without a template.
				container = coder.extract(((XMLMappedRecord) container).getIndexedRecord());
			}
			if(debugWriter != null && (debugLevel & 0x10) == 16) {
				debugWriter.println("<SMC>Extract done</SMC>");
			}
		}
		// After a match, output takes the name of the matched definition, but only when that
		// definition carries a record template.
		if(container != null && mq != null) {
			if(_debug_ && debugWriter != null) {
				String rnn = mq.getName();
				if(debugLevel != 1) {
					debugWriter.print("<SMC>EXECUTE");
				}
				debugWriter.print("\tGOT Record name=" + rnn + " (2)");
				if(debugLevel != 1) {
					debugWriter.println("</SMC>");
				} else {
					debugWriter.println();
				}
			}
			if(traced) {
				traceSb.append("\tGOT Record name=" + mq.getName() + " (2)").append(nl);
			}
			if(mq.getRecord() != null) {
				container.setRecordName(mq.getName());
			}
		}
		// Normal exit: the saved constraint and timeout go back into the spec, while the
		// constraint result just produced is kept.
		saveConstraintResult = sis.getConstraintResult();
		sis.setSynchroConstraint(saveConstraint);
		sis.setConstraintResult(saveConstraintResult);
		sis.setExecutionTimeout(saveConstraintTimeout);

		et = System.currentTimeMillis() - et;
		if(_debug_ && debugWriter != null) {
			if(debugLevel != 1) {
				debugWriter.print("<SMC>EXECUTE");
			}
			debugWriter.print("\tReturns " + returnValue);
			// The constraint result is shown only for non-send interactions that were not
			// recognition calls.
			if(sis.getInteractionVerb() != 0 && !"doRecognize".equals(saveConstraint) && !"tryRecognize".equals(saveConstraint)) {
				debugWriter.print(" (" + sis.getConstraintResult() + ")");
			}
			debugWriter.println(" in " + et + " ms.");
			if(output != null) {
				debugWriter.println("	OUTPUT RecordName=" + output.getRecordName());
			} else {
				debugWriter.println("	OUTPUT Record is null");
			}
			coder.printData(128);
			debugWriter.println("</SMC>");
		}
		if(traced) {
			traceSb.append("\tReturns " + returnValue);
			if(sis.getInteractionVerb() != 0 && !"doRecognize".equals(saveConstraint) && !"tryRecognize".equals(saveConstraint)) {
				traceSb.append(" (" + sis.getConstraintResult() + ")");
			}
			traceSb.append(" in " + et + " ms.").append(nl);
			if(output != null) {
				traceSb.append("\tOUTPUT RecordName=" + output.getRecordName()).append(nl);
				if(output.getRecordName() != null) {
					if(output instanceof MessageIndexedRecord) {
						traceSb.append(((MessageIndexedRecord) output).simpleDisplay("	"));
					} else if(output instanceof MessageMappedRecord) {
						traceSb.append(((MessageMappedRecord) output).mir.simpleDisplay("	"));
					}
				}
			} else {
				traceSb.append("	OUTPUT Record is null");
			}
			coder.printData(traceSb);
			tracer.trace("JCA", traceSb.toString());
		}

		// Counts only interactions that reach this point; early returns and exceptions are not
		// counted.
		interactions ++;
		return returnValue;
	}

	/**
	 * Creates an empty output of the same record type as the input, runs the four-argument
	 * execute, and returns null when that reports false. A null input with verb 0 leaves the
	 * output null, so only the send takes place.
	 */
	@Override
	public synchronized javax.resource.cci.Record execute(javax.resource.cci.Connection conn, javax.resource.cci.InteractionSpec spec, javax.resource.cci.Record input) throws javax.resource.ResourceException
	{
		javax.resource.cci.Record o = null;
		if(conn != null) {	// Specific case where nobody needs the connection
			checkState(conn);	// FAIL in DESTROYED or BROKEN state.
		}
		SessInteractionSpec sis = (SessInteractionSpec) spec;
		if(input == null && sis.getInteractionVerb() != 0) {
			o = (javax.resource.cci.Record) new MessageIndexedRecord();
		} else if(input instanceof MessageIndexedRecord) {
			o = (javax.resource.cci.Record) new MessageIndexedRecord();
		} else if(input instanceof MessageMappedRecord) {
			o = (javax.resource.cci.Record) new MessageMappedRecord(new MessageIndexedRecord());
		} else if(input instanceof XMLIndexedRecord) {
			o = (javax.resource.cci.Record) new XMLIndexedRecord();
		} else if(input instanceof XMLMappedRecord) {
			o = (javax.resource.cci.Record) new XMLMappedRecord(new XMLIndexedRecord());
		}

		// The four-argument call checks the handle's state a second time.
		if(!execute(conn, spec, input, o)) {
			return null;
		}

		return o;
	}

	public MessageMetaData getMessageMetaData()
	{
		return (MessageMetaData) coder.getMetaData();
	}

	public int verifyMessage(String formula)
	{
		return coder.verify(formula);
	}

	@Override
	public javax.resource.spi.ManagedConnectionMetaData getMetaData() throws javax.resource.ResourceException
	{
		// Built once and cached; the product name is the parsed URL's protocol followed by
		// application, so a protocol p gives p application.
		if(mcmd == null) {
			mcmd = new ManagedConnectionMetaDataImpl();
			URLParser parsed = (URLParser) conInfo.getExtraProperty("parsedURL");
			StringBuffer sb = new StringBuffer(parsed.getProtocol());
			sb.append(" application");
			mcmd.setEISProductName(sb.toString());
			mcmd.setEISProductVersion("");
		}
		// Max connections, user and device name are refreshed on every call, and a missing or
		// non-Integer maxConnections leaves the earlier value.
		try {
			int max = ((Integer) conInfo.getExtraProperty("maxConnections")).intValue();
			mcmd.setMaxConnections(max);
		} catch(Exception x) {}

		mcmd.setUserName(logUser);
		mcmd.setDeviceName(key);
		return mcmd;
	}

	@Override
	javax.resource.cci.ConnectionMetaData getConnectionMetaData()
	{
		// Cached on first use with the same product name; only the user name is refreshed later.
		if(comd == null) {
			URLParser parsed = (URLParser) conInfo.getExtraProperty("parsedURL");
			StringBuffer sb = new StringBuffer(parsed.getProtocol());
			sb.append(" application");
			comd = new ConnectionMetaDataImpl(sb.toString(), "", this);
		}
		comd.setUserName(logUser);
		return comd;
	}

	// Replaces $USER, $PASS and $<attribute> entries with their runtime values, recursing into nested records
	void processRuntimeValues(IndexedRecord sir)
	{
		// This local key shadows the field and only holds the replaced placeholder text for the
		// debug line.
		String key = null;
		boolean isXml = false;

		// Nested message and XML records are processed recursively, and entries that are neither
		// strings nor XML nodes with string values are left alone.
		for(int i = 0; i < sir.size(); i ++) {
			boolean done = false;
			if(sir.get(i) instanceof MessageIndexedRecord) {
				processRuntimeValues((MessageIndexedRecord) sir.get(i));
				continue;
			}
			if(sir.get(i) instanceof XMLIndexedRecord) {
				processRuntimeValues((XMLIndexedRecord) sir.get(i));
				continue;
			}
			String s;
			if(sir.get(i) instanceof XMLNode) {
				Object o = ((XMLNode) sir.get(i)).getValue();
				if(!(o instanceof String)) continue;
				isXml = true;
				s = (String) o;
			} else if(sir.get(i) instanceof String) {
				isXml = false;
				s = (String) sir.get(i);
			} else {
				continue;
			}
			// $USER and $PASS are replaced only when the login value is non-null; otherwise done
			// stays false and the entry falls through to the attribute lookup below.
			if("$USER".equals(s)) {
				if(logUser != null) {
					if(!isXml) {
						sir.set(i, logUser);
					} else {
						((XMLNode) sir.get(i)).setValue(logUser);
					}
					if(_debug_ && debugWriter != null) {
						debugWriter.print("<data-manager>");
						debugWriter.print("$USER replaced by [" + logUser + "] in entry " + i);
						debugWriter.println("</data-manager>");
					}
					done = true;
				}
			} else if("$PASS".equals(s)) {
				if(logPassword != null) {
					if(!isXml) {
						sir.set(i, logPassword);
					} else {
						((XMLNode) sir.get(i)).setValue(logPassword);
					}
					if(_debug_ && debugWriter != null) {
						debugWriter.print("<data-manager>");
						// Only the entry index is printed here, never the password value.
						debugWriter.print("$PASS replaced in entry " + i);
						debugWriter.println("</data-manager>");
					}
					done = true;
				}
			}
			// Any other $name entry is looked up without the dollar sign; for example, $region
			// with the attribute region=north becomes north. An unknown name leaves the entry
			// unchanged.
			if(!done && connectionAttributes != null && s != null && s.startsWith("$")) {
				s = connectionAttributes.getProperty(s.substring(1));
				if(s != null) {
					if(!isXml) {
						// set returns the previous element, the placeholder text, which the debug
						// line prints.
						key = (String) sir.set(i, s);
					} else {
						key = (String) ((XMLNode) sir.get(i)).getValue();
						((XMLNode) sir.get(i)).setValue(s);
					}
					if(_debug_ && debugWriter != null) {
						debugWriter.print("<data-manager>");
						debugWriter.print(key + " replaced by [" + s + "] in entry " + i);
						debugWriter.println("</data-manager>");
					}
				}
			}
		}
	}

}
