/*
 * Manages one session with a remote transaction system through a pluggable ExternalClient, and
 * runs record interactions over that session. connect builds the client from configured properties
 * and merges security and data-source attributes into it. It then opens the client and hands the
 * client's streams to a SnaMessageCoder. The four-argument execute answers some function names
 * locally without I/O. Otherwise it encodes the input through the coder, decodes replies into the
 * output until the interaction spec's constraint, data arrival or timeout ends the read loop, and
 * can match raw reply data against the factory's message manager to choose a record layout for
 * extraction. The int fields state and lifeCycle are shared by connect, cleanup, destroy,
 * checkState and execute; execute reads lifeCycle to pick a fallback timeout and the trace detail
 * level.
 */
package zenvizo.connector;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;
import javax.resource.spi.CommException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.resource.spi.ResourceAllocationException;
import javax.security.auth.Subject;

import zenvizo.connector.cci.SessInteractionSpec;
import zenvizo.connector.convert.SnaMessageCoder;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.connector.io.ExternalClient;
import zenvizo.connector.manager.AbstractResourceSecurity;
import zenvizo.connector.manager.SubjectClonage;
import zenvizo.util.DebugTrace;
import zenvizo.util.LogRecord;
import zenvizo.util.Tracer;
import zenvizo.util.URLParser;

public class SnaManagedConnection extends AbstractManagedConnection implements DebugLevel {
  static final String EISProductName = "IBM SNA Transactions";
  static final String EISProductVersion = "X.X.X";
  /**
   * Formats the start time printed in debug output at the top of execute; the kk pattern gives
   * hours 1 to 24.
   */
  static SimpleDateFormat formatter = new SimpleDateFormat ("yyyy:MM:dd kk:mm:ss:SSS");
  /**
   * Function names that checkFunctionName lets through without the superclass check; only the
   * presence of a key matters, the empty-string values are never read.
   */
  static Map lu0FunctionNames = new HashMap ();
  /**
   * Client created by connect from the configured accessClass; it supplies the streams, the read
   * and write timeouts, the ack data and the session state read by get-state.
   */
  ExternalClient access;

  /**
   * Both streams are taken from access only after openConnection succeeds, and then passed to the
   * coder.
   */
  InputStream inStream;
  OutputStream outStream;

  /**
   * Performs the encode, decode, extract and getData work for execute; connect attaches it to the
   * client and its streams.
   */
  public SnaMessageCoder coder = new SnaMessageCoder(conInfo);
  /**
   * Set by connect from bit 1 of debugLevel; most debugWriter output in this class is gated on it
   * as well as on debugWriter being non-null.
   */
  boolean          _debug_ = false;
  /**
   * Replaced by a new empty list each time execute starts in doRecognize or tryRecognize mode.
   */
  public ArrayList usedMQ;

  /**
   * Read from the "key" property in connect; passed to messageManager.verify and
   * MessageRecordFactory.regress and reported as the device name in getMetaData. Locals named key
   * in connect and processRuntimeValues hide this field.
   */
  String key = null;
  /**
   * Used by execute as the execution timeout when the spec's timeout is -1 and lifeCycle is 4, the
   * value cleanup sets while super.cleanup runs.
   */
  int cleanupTimeout = 60000;
  /**
   * Used by execute as the execution timeout when the spec's timeout is -1 and lifeCycle is 2, the
   * value destroy sets.
   */
  int destroyTimeout = 60000;
  /**
   * Only printed in the extract debug line of execute.
   */
  boolean stepByStep = false;
  public int forcedCycle = 0;
  /**
   * Milliseconds; connect overrides it from the defaultReadTo extra property and applies it to
   * access only when positive. execute also uses it as the fallback execution timeout.
   */
  int defaultReadTo = 10000;
  /**
   * Milliseconds; connect overrides it from the defaultWriteTo extra property and applies it to
   * access only when positive.
   */
  int defaultWriteTo = 10000;
  int readSpacing;

  /**
   * Built by connect and handed to the client; processRuntimeValues later reads it to replace
   * $name values in outgoing records.
   */
  Properties connectionAttributes;
  /**
   * Name returned by the last successful messageManager.verify; returned to callers through the
   * nextMQ function and stays null until a match happens.
   */
  private String nextMq;
 
  static {
    // Registers the names exempted from the superclass function-name check; a later put of an
    // existing name would only replace its empty value.
    lu0FunctionNames.put ("format-message", ""); 
    lu0FunctionNames.put ("next-mq", ""); 
    lu0FunctionNames.put ("extract-mq", ""); 
    lu0FunctionNames.put ("extract", ""); 

    lu0FunctionNames.put ("CTLACPT", "");
    lu0FunctionNames.put ("CTLREJ", "");
    lu0FunctionNames.put ("CTLUBIND", ""); 
    lu0FunctionNames.put ("CTLRQR", ""); 
    lu0FunctionNames.put ("CTLRTR", ""); 
    lu0FunctionNames.put ("CTLCAN", ""); 
    lu0FunctionNames.put ("CTLQEC", ""); 
    lu0FunctionNames.put ("CTLQ", ""); 
    lu0FunctionNames.put ("CTLRELQ", ""); 
    lu0FunctionNames.put ("CTLCHASE", "");
    lu0FunctionNames.put ("CTLRSHUT", "");
    lu0FunctionNames.put ("CTLSHUTC", ""); 
    lu0FunctionNames.put ("CTLBID", ""); 
    lu0FunctionNames.put ("CTLSIG", ""); 
    lu0FunctionNames.put ("CTLTERMS", "");
  }

  /**
   * Creates an unconnected instance; connect has to run before execute, because access, the
   * streams and the coder wiring are only set there.
   */
  SnaManagedConnection() {
  }

  /**
   * Hands out a new SnaConnection handle on each call and registers it through setActive; the
   * subject and request info are not used.
   */
  public Object getConnection(Subject parmSubject, ConnectionRequestInfo parmCxRequestInfo) throws ResourceException {
    DebugTrace.method();
    SnaConnection con = new SnaConnection(this);
    setActive(con);
    return (con);
  }

  /**
   * The value 1 is the one that connect and cleanup leave in state when they finish.
   */
  public boolean isIdle() { return state == 1; }
  
  /**
   * Gatekeeper for execute; state 3 and state 4 are rejected before the handle is looked at, so a
   * broken or destroyed connection is reported whatever the handle is.
   */
  void checkState(Connection parmConn) throws ResourceException {
    if (state == 3) {
      String message = LogRecord.getConnectorString("connector.io-broken");
      throw new javax.resource.spi.IllegalStateException (message);
    }

    if (state == 4) {
      String message = LogRecord.getConnectorString("connector.io-destroyed");
      throw new javax.resource.spi.IllegalStateException (message);
    }

    // A handle that is not a SnaConnection fails here with a ClassCastException.
    SnaConnection sc = (SnaConnection) parmConn;
    
    if (! sc.isActive()) {
      String message = LogRecord.getConnectorString("connector.io-inactive");
      throw new javax.resource.spi.IllegalStateException (message);
    }
    
    // State 2 is only written after every check has passed, so a rejected call leaves state
    // unchanged.
    state = 2;
  }
  
  /**
   * Keeps lifeCycle at 4 and state at 5 while super.cleanup runs, then leaves lifeCycle 8 and
   * state 1 so isIdle reports true. If super.cleanup throws, the two fields keep 4 and 5.
   */
  public void cleanup() throws ResourceException {
    if (_debug_) if (debugWriter != null) debugWriter.println ("<SMC> ######################### CLEANUP ######################### </SMC>");
    lifeCycle = 4;
    DebugTrace.method();
    state = 5;
    super.cleanup();
    lifeCycle = 8;
    state = 1;
  }

  /**
   * Returns false unconditionally, whatever the connection holds.
   */
  public boolean needsCleanup () {
    return false;
  }

  /**
   * Closes the client and runs super.destroy, then writes the end state: a connection that was
   * broken (3) stays at 3 and any other ends at 4. Example: destroy on an idle connection (state
   * 1) ends at 4, and checkState then rejects it with the io-destroyed message.
   */
  public void destroy() throws ResourceException {
    if (_debug_) if (debugWriter != null) debugWriter.println ("<SMC> ######################### DESTROY ######################### </SMC>");
    DebugTrace.method();
    int s = state;
    lifeCycle = 2;
    state = 5;

    try {
      // Any exception is swallowed, including one from a null access when connect never ran, so
      // super.destroy still runs.
      access.closeConnection();
    } catch (Exception x) {
    }

    super.destroy();
    state = s;
    if (state != 3) state = 4;

  }

  void connect() throws ResourceException {
    int waitConnection = 60000;
    long start = System.currentTimeMillis();
    DebugTrace.method();
    // Bit 1 of debugLevel turns on the _debug_ output used throughout execute.
    _debug_ = (debugLevel & 1) == 1;

    // Without an accessClass the connection cannot be built, and the error text names
    // connectionURL as the missing setting.
    Class accessClass = (Class) conInfo.getExtraProperty ("accessClass");
    if (accessClass == null) {
      String message = LogRecord.getConnectorString("config.mandatory") + "connectionURL";
      throw new ResourceAllocationException(message);
    }
    
    try {
      // newInstance needs an accessible no-argument constructor; any failure, including a class
      // that is not an ExternalClient, comes back as a ResourceAllocationException with the cause
      // linked.
      access = (ExternalClient) accessClass.newInstance();
    } catch (Exception x) {
      ResourceAllocationException ex = new ResourceAllocationException(x.toString());
      ex.setLinkedException(x);
      throw ex;
    }
    
    URLParser parsed = (URLParser) conInfo.getExtraProperty ("parsedURL");
    access.setURL (parsed);

    AbstractResourceSecurity rc = mcf.getAbstractResourceSecurity ();

    //
    // Properties to be set on access.openConnection
    //
    if ((SubjectClonage.isSubjectValid (callerSubject)) && (rc != null) && rc.isMapped ()) {
      // Attributes come from the caller subject only when the subject is valid and the security
      // object maps subjects; otherwise they come from this connection's slot, and with no
      // security object they stay as they are.
      connectionAttributes = rc.getAttributes (callerSubject);
    } else {
      if (rc != null) {
        connectionAttributes = rc.getAttributes (slotNumber);
      }
    }

    // Without security attributes, user & pass come from the managed connection
    if (connectionAttributes == null) {
      // With no security attributes, the user and password of this managed connection are used,
      // and only when they are non-null.
      connectionAttributes = new Properties ();
      if (logUser != null) connectionAttributes.put ("user", logUser);
      if (logPassword != null) connectionAttributes.put ("pass", logPassword);
    } else {
      //convertion of USER & PASS to valid values
      String val = (String) connectionAttributes.remove ("USER");
      // Security attributes arrive as USER and PASS; they are moved to the lowercase keys that the
      // fallback branch above also uses, so the client sees one spelling.
      if (val != null) connectionAttributes.put ("user", val);

      val = (String) connectionAttributes.remove ("PASS");
      if (val != null) connectionAttributes.put ("pass", val);
    }

    // Applies DataSource connection attributes to connectionAttributes (userName & password excepted)
    Iterator it = conInfo.keySet ().iterator ();
    // Every data-source property except userName and password is copied over, replacing a security
    // attribute of the same name. Example: if security supplied "user" and the data source also
    // defines "user", the data-source value wins.
    while (it.hasNext ()) {
      String key = (String) it.next ();
      if ("userName".equals (key) || "password".equals (key)) continue;
      String val = conInfo.getProperty (key);
      connectionAttributes.put (key, val);
    }

    // When a debug URL is configured, its anchor becomes debug.level and its file becomes
    // debug.file for the client.
    URLParser pars = (URLParser) conInfo.getExtraProperty ("debugURL");
    if (pars != null) {
      connectionAttributes.put ("debug.level", pars.getAnchor ());
      connectionAttributes.put ("debug.file", pars.getFile ());
    }

    // The slot number is always added, as a decimal string.
    connectionAttributes.put ("slot",Integer.toString (slotNumber));
    key = conInfo.getProperty ("key");
    
    try {
      // A missing or non-Integer property throws inside the try and leaves the 10000 ms default; a
      // zero or negative value leaves the client's read timeout untouched.
      defaultReadTo = ((Integer) conInfo.getExtraProperty ("defaultReadTo")).intValue ();
    } catch (Exception x) {
    }
    if (defaultReadTo > 0) access.setReadTo (defaultReadTo);

    try {
      defaultWriteTo = ((Integer) conInfo.getExtraProperty ("defaultWriteTo")).intValue ();
    } catch (Exception x) {
    }
    if (defaultWriteTo > 0) access.setWriteTo (defaultWriteTo);

    try {
      // Same pattern as above: a missing property keeps the 60000 ms local value.
      waitConnection = ((Integer) conInfo.getExtraProperty ("waitConnection")).intValue ();
    } catch (Exception rse) {
    }

    // Attributes are set before openConnection so the client can use them while opening.
    access.setProperties (connectionAttributes);

    // Bit 8 of debugLevel enables the client's own debug output.
    access.setDebug ((debugLevel & 8) == 8);
    access.setDebugWriter (debugWriter);

    try {
      // Only an IOException is turned into a CommException, with the cause linked; other
      // exceptions propagate unchanged.
      access.openConnection ();
    } catch (java.io.IOException iox) {
      iox.printStackTrace ();
      CommException ex = new CommException (iox.toString ());
      ex.setLinkedException (iox);
      throw ex;
    }
  
    inStream = access.getInputStream ();
    outStream = access.getOutputStream ();

    // The coder gets the client itself as well as both of its streams.
    coder.setStreamComm (access);
    coder.setInputStream (inStream);
    coder.setOutputStream (outStream);
      
    // The character set comes from the characterSet property, which may be null.
    coder.setCharacterSet (conInfo.getProperty ("characterSet"));
    
    // Debug settings reach the coder and the factory's message manager only when a debug writer
    // exists; bit 2 of debugLevel controls the manager's debug output.
    if (debugWriter != null) {
      debugWriter.println ("<!-- Connector Enabled at " + (new java.util.Date (System.currentTimeMillis ())).toString () + " traceLevel=" + debugLevel + " -->");
      coder.setDebugLevel (debugLevel);
      coder.setDebugWriter (debugWriter);

      if (((SnaManagedConnectionFactory) mcf).messageManager != null) {
        ((SnaManagedConnectionFactory) mcf).messageManager.setDebug ((debugLevel & 2) == 2);
        ((SnaManagedConnectionFactory) mcf).messageManager.setDebugWriter (debugWriter);
      }
    }

    coder.setLogWriter (logWriter);

    // Passes through state 5, then sets lifeCycle 8 and state 1, so a freshly connected instance
    // reports idle.
    state = 5;
    lifeCycle = 8;
    state = 1;
  }

  /**
   * Runs one interaction and returns true when it completed, false on a timeout or an unsupported
   * get-state request. Local function names such as formatMessage, nextMQ, force-error,
   * register-thread and extract return early without I/O. Otherwise it sends the input unless the
   * verb is 2, returns right after the send for verb 0, and reads replies until the constraint,
   * data arrival or timeout decides the outcome. When the coder asks for it, it extracts the reply
   * into the output record. Synchronized so that only one interaction at a time uses the shared
   * coder and client.
   */
  public synchronized boolean execute (Connection _conn, InteractionSpec _ispec, Record _input, Record _output)
  throws ResourceException {
    SnaManagedConnectionFactory smcf = (SnaManagedConnectionFactory) mcf;
    Record container;
    boolean returnValue = true;
    boolean doRecognizeMode = false;
    boolean tryRecognizeMode = false;
    boolean inAutoMode = false;
    boolean doSend = true;
    boolean doExtract = false;
    boolean decodeDone = false;
    MessageQualifier mq = null;
    Record autoReply = null;
    int saveConstraintResult = -2;
    // Start time; the debug and trace lines report elapsed time measured from it.
    long et = System.currentTimeMillis ();
    String nl = System.getProperty ("line.separator");
    StringBuffer traceSb = null;
    boolean traced = false;
    Tracer tracer = null;
    SessInteractionSpec sis = (SessInteractionSpec) _ispec;

    // Tracing is on only when the JNDI tracer service exists and reports level 2 enabled; a
    // NamingException just leaves traced false.
    try {
      javax.naming.Context ctx = new javax.naming.InitialContext ();
      tracer = (Tracer) ctx.lookup ("java:comp/env/services/tracer");
      if (tracer != null) traced = tracer.isEnabled (2);
    } catch (NamingException x) {
    }

    // Control data flags and associated data from a previous call are cleared, so get-state and
    // decode report only what this call receives.
    sis.setControlDataReceived (false);
    sis.setAssociatedData (null);
    sis.setAssociatedDataReceived (false);

    // The constraint and timeout are captured before reset so they can be written back before
    // returning; the read loop consumes the timeout as time passes.
    String saveConstraint = sis.getSynchroConstraint ();
    int saveConstraintTimeout = sis.getExecutionTimeout ();
    sis.reset ();

    // Alias of the output record; the extract stage may replace it with the record the coder
    // returns.
    container = _output;

    if (traced) {
      traceSb = new StringBuffer ();

      // The full header, with mode, function and caller, is traced only when lifeCycle is 8; calls
      // made during cleanup (4) or destroy (2) trace only the timeout.
      if (lifeCycle == 8) {
        traceSb.append("\t<mode>" + SessInteractionSpec.debugModeName [sis.getInteractionVerb ()] + "</mode>").append (nl);

        if (sis.getFunctionName () != null) {
          traceSb.append("\t<functionName>" + sis.getFunctionName () + "</functionName>").append (nl);
        }

        // A thrown and caught exception prints the current stack into a string, so the code can
        // find its caller.
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream ();
        PrintWriter pw = new PrintWriter (bos, true);
        try {
          throw new Exception ();
        } catch (Exception x) {
          x.printStackTrace (pw);

          StringTokenizer tk = new StringTokenizer (bos.toString (), nl);
          traceSb.append ("\t<called-in>").append (nl);

          // The first token is the exception header line; the loop then keeps the first frame that
          // does not start with java., sun., org. or zenvizo., so only one caller frame is traced.
          if (tk.hasMoreTokens ()) tk.nextToken ();              // skip current one
          int i = 0;
          while (i < 1 && tk.hasMoreTokens ()) {
            String s = tk.nextToken ().trim ();
            if (s.startsWith ("at ")) s = s.substring (3);
            if (s.startsWith ("java.")) continue;
            if (s.startsWith ("sun.")) continue;
            if (s.startsWith ("org.")) continue;
            if (s.startsWith ("zenvizo.")) continue;
            traceSb.append ("\t\t" + s).append (nl);
            i++;
          }
          traceSb.append ("\t</called-in>").append (nl);
          traceSb.append("\t<constraint>" + sis.getSynchroConstraint () + "</constraint>").append (nl);
        }
      }
      traceSb.append("\t<timeout>" + sis.getExecutionTimeout () + "</timeout>").append (nl);
    }

    if (_debug_) {
      if (debugWriter != null) {
        debugWriter.println ("<SMC>EXECUTE call");

        if (lifeCycle == 8) {
          debugWriter.println ("\t<time>" + formatter.format (new Date (et)) + "</time>");
          debugWriter.println ("\t<mode>" + SessInteractionSpec.debugModeName [sis.getInteractionVerb ()] + "</mode>");

          if (sis.getFunctionName () != null) {
            debugWriter.println("\t<functionName>" + sis.getFunctionName () + "</functionName>");
          }

          // With debugLevel exactly 1, up to three caller frames are printed, skipping this
          // connector, reflection, thread and the listed server frames.
          if (debugLevel == 1) {
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream ();
            PrintWriter pw = new PrintWriter (bos, true);
            try {
              throw new Exception ();
            } catch (Exception x) {
              x.printStackTrace (pw);

              StringTokenizer tk = new StringTokenizer (bos.toString (), nl);
              debugWriter.println ("\t<called-in>");

              if (tk.hasMoreTokens ()) tk.nextToken ();              // skip current one
              int i = 0;
              while (i < 3 && tk.hasMoreTokens ()) {
                String s = tk.nextToken ().trim ();
                if (s.startsWith ("at ")) s = s.substring (3);
                if (s.startsWith ("zenvizo.connector")) continue;
                if (s.startsWith ("sun.reflect")) continue;
                if (s.startsWith ("zenvizo.server.AcpService")) continue;
                if (s.startsWith ("zenvizo.server.ServiceContainer")) continue;
                if (s.startsWith ("zenvizo.server.AcpExecution")) continue;
                if (s.startsWith ("java.lang.Thread")) continue;
                debugWriter.println ("\t\t" + s);
                i++;
              }
              debugWriter.println ("\t</called-in>");
            }
          }
          debugWriter.println("\t<constraint>" + sis.getSynchroConstraint () + "</constraint>");
        }
        debugWriter.println("\t<timeout>" + sis.getExecutionTimeout () + "</timeout>");
      }
    }

    //
    // Check remote call request asks
    //
    if ("formatMessage".equals (sis.getFunctionName ())) {
      // formatMessage encodes the input to bytes through the coder without any I/O and returns
      // those bytes as the single element of the output's indexed record. For a mapped output
      // holding a MessageIndexedRecord, the element is named "message" in the metadata.
      sis.setSynchroConstraint (saveConstraint);
      sis.setConstraintResult (saveConstraintResult);
      sis.setExecutionTimeout (saveConstraintTimeout);

      byte[] msg = coder.format (_input, null);
      IndexedRecord ir = null;
      if (_output instanceof MessageIndexedRecord) {
        ir = (MessageIndexedRecord) _output;
      } else if (_output instanceof MessageMappedRecord) { 
        ir = ((MessageMappedRecord) _output).getIndexedRecord ();
      } else if (_output instanceof XMLIndexedRecord) {
        ir = (XMLIndexedRecord) _output;
      } else if (_output instanceof XMLMappedRecord) { 
        ir = ((XMLMappedRecord) _output).getIndexedRecord ();
      }
      ir.clear ();
      ir.add (msg);
      if ((_output instanceof MappedRecord) && (ir instanceof MessageIndexedRecord)) {
        ((MessageIndexedRecord) ir).getMetaData ().add ("message");
      }
      return true;
    }

    if ("nextMQ".equals (sis.getFunctionName ())) {
      // nextMQ returns the name stored by the last successful match, which is null before any
      // match; XML outputs receive it wrapped in a node named "name".
      sis.setSynchroConstraint (saveConstraint);
      sis.setConstraintResult (saveConstraintResult);
      sis.setExecutionTimeout (saveConstraintTimeout);

      IndexedRecord ir = null;
      if (_output instanceof MessageIndexedRecord) {
        ir = (MessageIndexedRecord) _output;
      } else if (_output instanceof MessageMappedRecord) { 
        ir = ((MessageMappedRecord) _output).getIndexedRecord ();
      } else if (_output instanceof XMLIndexedRecord) {
        ir = (XMLIndexedRecord) _output;
      } else if (_output instanceof XMLMappedRecord) { 
        ir = ((XMLMappedRecord) _output).getIndexedRecord ();
      }
      ir.clear ();

      if (ir instanceof MessageIndexedRecord) {
        ir.add (nextMq);
        if (_output instanceof MappedRecord) {
          ((MessageIndexedRecord) ir).getMetaData ().add ("name");
        }
      } else {
        if (ir instanceof XMLIndexedRecord) {
          ir.add (new XMLNode ("name", nextMq));
        }
      }

      return true;
    }

    //
    // Check local processing asks thru Interaction Spec filled parameters
    //

    String s;

    if ((s = sis.getSynchroConstraint ()) != null) {
      // The recognize constraints are consumed here: they are cleared on the spec so decode does
      // not treat them as a synchro constraint, and they only set local flags. The saved copy is
      // put back on the spec before returning.
      if (s.equals ("doRecognize")) {
        sis.setSynchroConstraint (null);
        usedMQ = new ArrayList ();
        doRecognizeMode = true;
      } else if (s.equals ("tryRecognize")) {
        sis.setSynchroConstraint (null);
        usedMQ = new ArrayList ();
        tryRecognizeMode = true;
      }
    }

    // Verb 2 suppresses the send, except for get-state, which has to send before it can report the
    // state.
    if ((sis.getInteractionVerb () == 2) && (! "get-state".equals (sis.getFunctionName ()))) {
      doSend = false;
    }

    
    // Kept so get-state can put the caller's verb back after it temporarily switches to 0.
    int origInteractionVerb = sis.getInteractionVerb ();

    // get-state is accepted only with verb 1, and any other verb returns false at once. It then
    // runs as verb 0, so the input is sent and the state is reported without reading.
    if ("get-state".equals (sis.getFunctionName ())) {
      if (sis.getInteractionVerb () != 1) return false;
      sis.setInteractionVerb (0);
    }

    // force-error sends nothing: it marks the connection broken (state 3) and fires
    // CONNECTION_ERROR_OCCURRED to the listeners, then returns true.
    if ((sis.getInteractionVerb () == 0) && ("force-error".equals (sis.getFunctionName ()))) {
      state = 3;
      dispatchEvent (new ConnectionEvent (this, ConnectionEvent.CONNECTION_ERROR_OCCURRED));

      saveConstraintResult = sis.getConstraintResult ();
      sis.setSynchroConstraint (saveConstraint);
      sis.setConstraintResult (saveConstraintResult);

      if (_debug_) {
        if (debugWriter != null) {
          debugWriter.println ("\tReturns true (localSend) in " + (System.currentTimeMillis () - et) + " ms.</SMC>");
      	}
      }

      if (traced) {
        traceSb.append ("\tReturns true (localSend) in " + (System.currentTimeMillis () - et) + " ms.").append (nl);
        tracer.trace ("JCA", traceSb.toString ());
      }
      return true;
    }

    // register-thread calls registerThread on the handle only when it is an AbstractConnection,
    // and does no I/O.
    if ((sis.getInteractionVerb () == 0) && ("register-thread".equals (sis.getFunctionName ()))) {
      if ((_conn != null) && (_conn instanceof AbstractConnection)) {
        ((AbstractConnection) _conn).registerThread ();
      }
      saveConstraintResult = sis.getConstraintResult ();
      sis.setSynchroConstraint (saveConstraint);
      sis.setConstraintResult (saveConstraintResult);
      sis.setExecutionTimeout (saveConstraintTimeout);

      if (_debug_) {
        if (debugWriter != null) {
          debugWriter.println ("\tReturns true (localSend) in " + (System.currentTimeMillis () - et) + " ms.</SMC>");
      	}
      }

      if (traced) {
        traceSb.append ("\tReturns true (localSend) in " + (System.currentTimeMillis () - et) + " ms.").append (nl);
        tracer.trace ("JCA", traceSb.toString ());
      }
      return true;
    }

    // With verb 2, extract and extractMQ work on the data the coder already holds and do no I/O; a
    // MessageMappedRecord output is unwrapped to its indexed record.
    if ((sis.getInteractionVerb () == 2) && (("extractMQ".equals (sis.getFunctionName ())) || ("extract".equals (sis.getFunctionName ())))){
      MessageIndexedRecord tir = null;
      if (_output instanceof MessageMappedRecord) {
        tir = ((MessageMappedRecord) _output).mir;
      } else {
        tir = (MessageIndexedRecord) _output;
      }

      if (_debug_) {
        if (debugWriter != null) {
          debugWriter.println ("\tRecord is MessageIndexedRecord '" + tir.getRecordName () + "'");
          if (! (sis.getFunctionName ().equals ("extractMQ"))) debugWriter.println (tir.simpleDisplay ("\t"));
        }
      }

      if (traced) {
        traceSb.append ("\tRecord is MessageIndexedRecord '" + tir.getRecordName () + "'").append (nl);
        if (! (sis.getFunctionName ().equals ("extractMQ"))) {
          traceSb.append (tir.simpleDisplay ("\t"));
        }
      }

      if (tir != null) {
        if (sis.getFunctionName ().equals ("extractMQ")) {
          // The empty then-branch is intended: the condition only assigns mq, and a missing
          // manager, no match, or a match without a record all go to the else branch and throw.
          if ((smcf.messageManager != null) 
          && ((mq = smcf.messageManager.verify (coder.getRawData (), key)) != null) 
          && (mq.getRecord () != null)) {
          } else {
            if (traced) {
              traceSb.append ("\t" + tir.getRecordName () + ": Record not found in execute").append (nl);
              tracer.trace ("JCA", traceSb.toString ());
            }

            throw new ResourceException (tir.getRecordName () + ": Record not found in execute");
          }

          // A match updates nextMq, and the matched layout, regressed with the device key, is
          // copied into the output and given its record name before the data is filled in.
          nextMq = mq.getNext ();
          tir.fill ((MessageIndexedRecord) MessageRecordFactory.regress (mq.getRecord (), key));
          tir.setRecordName (mq.getRecord ().getRecordName ());
        }

        // Fills tir from the data held in the coder, for extract as well as extractMQ.
        coder.getData (tir);

        if (_debug_) {
          if (debugWriter != null) {
            debugWriter.println ("\tOUTPUT RecordName=" + _output.getRecordName ());
            debugWriter.println (tir.simpleDisplay ("\t"));
          }
        }

        if (traced) {
          traceSb.append ("\tOUTPUT RecordName=" + _output.getRecordName ()).append (nl);
          traceSb.append (tir.simpleDisplay ("\t"));
        }
      }

      if (_debug_) {
        if (debugWriter != null) {
          debugWriter.println ("\tReturns true (localSend) in " + (System.currentTimeMillis () - et) + " ms.</SMC>");
      	}
      }

      if (traced) {
        traceSb.append ("\tReturns true (localSend) in " + (System.currentTimeMillis () - et) + " ms.").append (nl);
        tracer.trace ("JCA", traceSb.toString ());
      }

      // Written back just before the extract path returns true.
      sis.setSynchroConstraint (saveConstraint);
      sis.setConstraintResult (saveConstraintResult);
      sis.setExecutionTimeout (saveConstraintTimeout);
      return true;
    }
    
    DebugTrace.method();

    // Only a call made with a handle runs checkState, which rejects broken, destroyed or inactive
    // connections and sets state 2.
    if (_conn != null) checkState (_conn);
    
    // localSend and then localReceive get a chance to satisfy the call; a true result restores the
    // spec and returns without touching the client.
    if (localSend (_ispec, _input)) {
      if (_debug_) {
        if (debugWriter != null) {
          debugWriter.println ("\tReturns true (localSend) in " + (System.currentTimeMillis () - et) + " ms.</SMC>");
      	}
      }
      if (traced) {
        traceSb.append ("\tReturns true (localSend) in " + (System.currentTimeMillis () - et) + " ms.").append (nl);
        tracer.trace ("JCA", traceSb.toString ());
      }
      saveConstraintResult = sis.getConstraintResult ();
      sis.setSynchroConstraint (saveConstraint);
      sis.setConstraintResult (saveConstraintResult);
      sis.setExecutionTimeout (saveConstraintTimeout);
      return true;
    }

    if (localReceive (_ispec, _output)) {
      if (_debug_) {
        if (debugWriter != null) {
          debugWriter.println ("\tReturns true (localReceive) in " + (System.currentTimeMillis () - et) + " ms.</SMC>");
      	}
      }
      if (traced) {
        traceSb.append ("\tReturns true (localReceive) in " + (System.currentTimeMillis () - et) + " ms.").append (nl);
        tracer.trace ("JCA", traceSb.toString ());
      }
      saveConstraintResult = sis.getConstraintResult ();
      sis.setSynchroConstraint (saveConstraint);
      sis.setConstraintResult (saveConstraintResult);
      sis.setExecutionTimeout (saveConstraintTimeout);
      return true;
    }

    // Dumps the input record for debugging, skipping verb 2 calls because they send nothing; with
    // debugLevel 1 the closing tag is printed later instead.
    if (_debug_) {
      if (debugWriter != null) {
        if ((_input != null) && (sis.getInteractionVerb () != 2)) {
          if (_input instanceof MessageIndexedRecord) {
            debugWriter.println ("\tINPUT DATA is MessageIndexedRecord '" + _input.getRecordName () + "'");
            debugWriter.println (((MessageIndexedRecord) _input).simpleDisplay ("\t"));
          } else if (_input instanceof MessageMappedRecord) {
            debugWriter.println ("\tINPUT DATA is MessageMappedRecord '" + _input.getRecordName () + "'");
            debugWriter.println (((MessageMappedRecord) _input).mir.simpleDisplay ("\t"));
          } else if (_input instanceof XMLIndexedRecord) {
            debugWriter.println ("\tINPUT DATA is XMLIndexedRecord '" + _input.getRecordName () + "'");
            debugWriter.println (((XMLIndexedRecord) _input).simpleDisplay ("\t"));
          } else if (_input instanceof XMLMappedRecord) {
            debugWriter.println ("\tINPUT DATA is XMLMappedRecord '" + _input.getRecordName () + "'");
            debugWriter.println (((XMLMappedRecord) _input).xir.simpleDisplay ("\t"));
          }
        }

        if (debugLevel != 1) debugWriter.println ("</SMC>");
      }
    }

    if (traced) {
      if ((_input != null) && (sis.getInteractionVerb () != 2)) {
        if (_input instanceof MessageIndexedRecord) {
          traceSb.append ("\tINPUT DATA is MessageIndexedRecord '" + _input.getRecordName () + "'").append (nl);
          traceSb.append (((MessageIndexedRecord) _input).simpleDisplay ("\t")).append (nl);
        } else if (_input instanceof MessageMappedRecord) {
          traceSb.append ("\tINPUT DATA is MessageMappedRecord '" + _input.getRecordName () + "'").append (nl);
          traceSb.append (((MessageMappedRecord) _input).mir.simpleDisplay ("\t")).append (nl);
        } else if (_input instanceof XMLIndexedRecord) {
          traceSb.append ("\tINPUT DATA is XMLIndexedRecord '" + _input.getRecordName () + "'").append (nl);
          traceSb.append (((XMLIndexedRecord) _input).simpleDisplay ("\t")).append (nl);
        } else if (_input instanceof XMLMappedRecord) {
          traceSb.append ("\tINPUT DATA is XMLMappedRecord '" + _input.getRecordName () + "'").append (nl);
          traceSb.append (((XMLMappedRecord) _input).xir.simpleDisplay ("\t")).append (nl);
        }
      }
    }

    // One send-and-receive pass; it repeats only while inAutoMode is true at the end of a pass,
    // and it starts false.
    do {
      long ts = System.currentTimeMillis ();
      try {
        // doSend is cleared after a successful encode, so a repeated pass does not send the input
        // a second time.
        if ((sis.getInteractionVerb () != 2) && (doSend)) {
          if (debugWriter != null) if ((debugLevel & 0x10) == 0x10) {
            if (_input != null) {
              debugWriter.print ("<SMC>Encode " + _input.getClass ().getName ());
              debugWriter.print (" '" + _input.getRecordName () + "' ");
            } else {
              debugWriter.print ("<SMC>Encode null");
            }
            debugWriter.println ("</SMC>");
          }
          long to = System.currentTimeMillis ();
          // The write timeout is set to the remaining execution timeout, measured from the moment
          // just taken.
          access.setWriteTo (sis.getExecutionTimeout () - ((int) (System.currentTimeMillis () - to)));

          //
          // Disambiguate between MessageIndexedRecord and MessageMappedRecord
          //
          String format = sis.getFunctionName ();  // can be null
          // Mapped and XML inputs are unwrapped to the indexed record the coder encodes, after any
          // $ values have been replaced. A MessageIndexedRecord or null input takes the else
          // branch, where processRuntimeValues returns at once for null.
          if ((_input != null) && (! (_input instanceof MessageIndexedRecord))) {
            if (_input instanceof MessageMappedRecord) {
              processRuntimeValues (((MessageMappedRecord) _input).mir);
              coder.encode (((MessageMappedRecord) _input).mir, format);
            } else if (_input instanceof XMLIndexedRecord) {
              processRuntimeValues ((XMLIndexedRecord) _input);
              coder.encode ((XMLIndexedRecord) _input, format);
            } else if (_input instanceof XMLMappedRecord) {
              processRuntimeValues (((XMLMappedRecord) _input).xir);
              coder.encode (((XMLMappedRecord) _input).xir, format);
            }
          } else {
            processRuntimeValues ((MessageIndexedRecord) _input);
            coder.encode (_input, format);
          }

          doSend = false;
          // Send time is charged against the execution timeout. Example: a timeout of 5000 ms and
          // an encode taking 120 ms leave 4880 ms for reading.
          sis.setExecutionTimeout (sis.getExecutionTimeout () - (int) (System.currentTimeMillis () - to));
        }
      } catch (CommException cex) {
        // A communication failure during the send marks the connection broken, notifies the
        // listeners, restores the spec and rethrows.
        state = 3;
        dispatchEvent (new ConnectionEvent (this, ConnectionEvent.CONNECTION_ERROR_OCCURRED));
        if (debugWriter != null) {
          if (_debug_) {
            if (debugLevel != 1) debugWriter.print ("<SMC>EXECUTE");
            debugWriter.println ("\tCaugth CommException (" + cex.getMessage () + ")</SMC>");
          }
        }
        if (traced) {
          traceSb.append ("\tCaught CommException (" + cex.getMessage () + ")").append (nl);
          tracer.trace ("JCA", traceSb.toString ());
        }
        
        saveConstraintResult = sis.getConstraintResult ();
        sis.setSynchroConstraint (saveConstraint);
        sis.setConstraintResult (saveConstraintResult);
        sis.setExecutionTimeout (saveConstraintTimeout);
        throw cex;
      }

      // With bit 0x10 of debugLevel, the send time and the remaining timeout are printed.
      if (((debugLevel & 0x10) == 0x10) && (debugWriter != null) && 
        (sis.getInteractionVerb () != 2)) {
          ts = System.currentTimeMillis () - ts;
          debugWriter.println ("<SMC>Send in " + ts + " ms - remaining to=" + sis.getExecutionTimeout () + " </SMC>");
      }

      if ("get-state".equals (sis.getFunctionName ())) {
        // get-state reports the client's ack data as text when there is some, otherwise maps the
        // client state code to a name; a code other than 1, 2, 3, 4 or 8 leaves the value null.
        // The local named state hides the state field.
        sis.setInteractionVerb (origInteractionVerb);

        String state = null;

        byte[] ack = access.getAckData ();
        if (ack != null) {
          state = new String (ack);
        } else {
          switch (access.getState ()) {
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
        }

        // A control property in the ack header is passed back through the spec as associated data
        // and flags control data as received.
        String ctrl = access.getAckHeader ().getProperty ("control");
        if (ctrl != null) {
          sis.setControlDataReceived (true);
          sis.setAssociatedData (ctrl);
        }

        new MessageIndexedRecord ();
        // The output is named "state", and the value is stored under the key "state" for a mapped
        // record or appended for an indexed one.
        _output.setRecordName ("state");
        if (_output instanceof MessageMappedRecord) {
          ((MessageMappedRecord) _output).put ("state", state);
        } else if (_output instanceof MessageIndexedRecord) {
          ((MessageIndexedRecord) _output).add (state);
        }

        if (((debugLevel & 0x10) == 0x10) && (debugWriter != null)) {
          debugWriter.println ("<SMC>Returns " + state + " true (get-state) in " + (System.currentTimeMillis () - et) + " ms.</SMC>");
        }

        if (traced) {
          traceSb.append ("\tReturns " + state + " true (localReceive) in " + (System.currentTimeMillis () - et) + " ms.").append (nl);
          tracer.trace ("JCA", traceSb.toString ());
        }
        return true;
      }

      //
      // if SendOnly after a send, execute will return after send is completed 
      //
      if (sis.getInteractionVerb () == 0) {
        // For verb 0 the call ends once the send is done, without reading a reply, and reports
        // success.
        saveConstraintResult = sis.getConstraintResult ();
        sis.setSynchroConstraint (saveConstraint);
        sis.setConstraintResult (saveConstraintResult);
        sis.setExecutionTimeout (saveConstraintTimeout);
        return true;
      }

      ts = System.currentTimeMillis ();
      try {
        // A timeout of -1 skips reading completely; the else branch below only sets a timeout
        // chosen by lifeCycle.
        if ((sis.getExecutionTimeout () != -1) && (sis.getInteractionVerb () != 0)) {
          long to = System.currentTimeMillis ();
          boolean readSomeMore = false;
          do {
            readSomeMore = false;
            // The read timeout follows the remaining execution timeout; a negative value other
            // than -1 keeps the client's previous read timeout.
            if (sis.getExecutionTimeout () >= 0) access.setReadTo (sis.getExecutionTimeout ());

            if (((debugLevel & 0x10) == 0x10) && (debugWriter != null)) {
              String o = (_output == null) ? "null object" : _output.getClass ().getName ();
              // Cuts the first 17 characters for a shorter debug line. Example:
              // "zenvizo.connector.XMLIndexedRecord" prints as ".XMLIndexedRecord".
              if (o.startsWith ("zenvizo.connector.")) o = o.substring (17);
              debugWriter.println ("<SMC>Decode (to=" + access.getReadTo () + ") output object is " + o + " </SMC>");
            }

            //
            // Disambiguate between MessageIndexedRecord and MessageMappedRecord
            //
            if (_output instanceof MessageIndexedRecord) {
              // decode returns whether the extract stage is needed; a null output or one of an
              // unknown type skips decoding and leaves decodeDone false.
              doExtract = coder.decode (sis, _output, null);
              decodeDone = true;
            } else if (_output instanceof MessageMappedRecord) {
              doExtract = coder.decode (sis, ((MessageMappedRecord) _output).mir, null);
              decodeDone = true;
            } else if (_output instanceof XMLIndexedRecord) {
              doExtract = coder.decode (sis, _output, null);
              decodeDone = true;
            } else if (_output instanceof XMLMappedRecord) {
              doExtract = coder.decode (sis, ((XMLMappedRecord) _output).getIndexedRecord (), null);
              decodeDone = true;
            }
            // Each pass is charged only its own time, because to is reset after the deduction.
            // Example: a 10000 ms timeout and two reads of 4000 and 6000 ms leave 6000 and then 0.
            sis.setExecutionTimeout (sis.getExecutionTimeout () - (int) (System.currentTimeMillis () - to));
            to = System.currentTimeMillis ();

            if (((debugLevel & 0x10) == 0x10) && (debugWriter != null)) {
              debugWriter.println ("<SMC>Decode returns " + doExtract + " (remaining to=" + sis.getExecutionTimeout () + ")");
              debugWriter.print ("\tappData=" + sis.applicationDataReceived ());
              debugWriter.print (" ctrlData=" + sis.controlDataReceived ());
              debugWriter.println (" DRM=" + doRecognizeMode);
              if (sis.getSynchroConstraint () != null) {
                debugWriter.println ("\tgetConstraintResult=" + sis.getConstraintResult ());
              }

              if (sis.getFunctionName () != null) {
                debugWriter.println ("\tgetFunctionName=" + sis.getFunctionName ());
              }

              debugWriter.println ("</SMC>");
            }
            // In doRecognize mode, reading goes on until application data arrives, and the call
            // returns false once the remaining timeout is zero or less.
            if ((doRecognizeMode) && (! sis.applicationDataReceived ())) {
              if (sis.getExecutionTimeout () <= 0) {
                if (_debug_) {
                  if (debugWriter != null) {
                    if (debugLevel != 1) debugWriter.print ("<SMC>EXECUTE");
                    debugWriter.println ("\tGot ORS Timeout (1) in " + (System.currentTimeMillis () - et) + " ms.</SMC>");
                  }
                }
                if (traced) {
                  traceSb.append ("\tGot ORS Timeout (1) in " + (System.currentTimeMillis () - et) + " ms.").append (nl);
                  tracer.trace ("JCA", traceSb.toString ());
                }

                saveConstraintResult = sis.getConstraintResult ();
                sis.setSynchroConstraint (saveConstraint);
                sis.setConstraintResult (saveConstraintResult);
                sis.setExecutionTimeout (saveConstraintTimeout);
                return false;        // Not completed
              }

              if (_debug_) {
                if (debugWriter != null) {
                  debugWriter.println ("<SMC>Nothing received, ORS continues</SMC>");
                }
              }
              if (traced) {
                traceSb.append ("\tNothing received, ORS continues for " + sis.getExecutionTimeout () + " ms").append (nl);
              }

              readSomeMore = true;
            } else if (sis.getSynchroConstraint () != null) {
              // With a synchro constraint, a single decode decides the result: a constraint result
              // of zero or more means success.
              returnValue = sis.getConstraintResult () >= 0;
            } else if ((sis.getSynchroConstraint () == null) && (! doRecognizeMode)) {
              // With no constraint, any application or control data completes the call; otherwise
              // reading goes on until the timeout reaches zero or less, and the call then returns
              // false.
              if ((sis.applicationDataReceived ()) || (sis.controlDataReceived ())) {
                returnValue = true;
              } else {
                if (sis.getExecutionTimeout () <= 0) {
                  if (_debug_) {
                    if (debugWriter != null) {
                      if (debugLevel != 1) debugWriter.print ("<SMC>EXECUTE");
                      debugWriter.println ("\tReturns false (Timeout) in " + (System.currentTimeMillis () - et) + " ms.</SMC>");
                    }
                  }

                  if (traced) {
                    traceSb.append ("\tReturns false (Timeout) in " + (System.currentTimeMillis () - et) + " ms.").append (nl);
                    tracer.trace ("JCA", traceSb.toString ());
                  }

                  saveConstraintResult = sis.getConstraintResult ();
                  sis.setSynchroConstraint (saveConstraint);
                  sis.setConstraintResult (saveConstraintResult);
                  sis.setExecutionTimeout (saveConstraintTimeout);
                  return false;
                }

                if (debugWriter != null) {
                  if ((debugLevel & 0x10) == 0x10) {
                    debugWriter.println ("<SMC>Null constraint continue</SMC>");
                  }
                }

                readSomeMore = true;
              }
            }
          } while (readSomeMore);
        }
        else {
          // The timeout was -1, so nothing is read; the timeout is set to the cleanup or destroy
          // value when lifeCycle is 4 or 2, and otherwise to defaultReadTo.
          if (lifeCycle == 4) {
            sis.setExecutionTimeout (cleanupTimeout);
          } else if (lifeCycle == 2) {
            sis.setExecutionTimeout (destroyTimeout);
          } else {
            sis.setExecutionTimeout (defaultReadTo);
          }
        }

        // doRecognize always asks the message manager, while tryRecognize asks only when a manager
        // exists; both check the coder's raw data with the device key.
        if (doRecognizeMode || (tryRecognizeMode && (smcf.messageManager != null))) {
          //
          // key may be null if no key property is defined
          //
          mq = smcf.messageManager.verify (coder.getRawData (), key);
          if (mq != null) {
            // A match records the next qualifier name and ends recognize mode; a connection whose
            // lifeCycle is 1 is moved to 8.
            nextMq = mq.getNext ();
            if (_debug_) {
              if (debugWriter != null) {
                if (debugLevel != 1) debugWriter.print ("<SMC>");
                debugWriter.print ("*** MessageManager found MQ \"" + mq.getName () + "\" to=" + sis.getExecutionTimeout ());
                if (debugLevel != 1) {
                  debugWriter.println ("</SMC>");
                } else {
                  debugWriter.println ();
                }
              }
            }
            if (traced) {
              traceSb.append ("\t*** MessageManager found MQ ").append (mq.getName ()).append (nl);
            }
            inAutoMode = false;
            doRecognizeMode = false;
            if (lifeCycle == 1) lifeCycle = 8;
            if (tryRecognizeMode) inAutoMode = false;
          } else if (doRecognizeMode) {
            if (_debug_) {
              if (debugWriter != null) {
                if (debugLevel != 1) debugWriter.print ("<SMC>EXECUTE");
                debugWriter.println ("\tGot ORS no match (3) in " + (System.currentTimeMillis () - et) + " ms.</SMC>");
              }
            }
            if (traced) {
              traceSb.append ("\tGot ORS no match (3) in " + (System.currentTimeMillis () - et) + " ms.").append (nl);
              tracer.trace ("JCA", traceSb.toString ());
            }

            // In doRecognize mode a missing match raises this warning; the handler below records
            // it and the method goes on.
            throw new ResourceWarning ("No match");
          } else {
            if ((debugWriter != null) && ((debugLevel & 2) != 0)) {
              debugWriter.println ("<SMC>ORS didn't found any MQ " + sis.getExecutionTimeout () + " ms.</SMC>");
            }
            // In tryRecognize mode a missing match is accepted, and no layout is applied.
            inAutoMode = false;
          }
        }
      } catch (ResourceWarning wex) {
        // The spec is restored first. If the coder reports no change, the warning is taken as a
        // timeout and the call returns false.
        saveConstraintResult = sis.getConstraintResult ();
        sis.setSynchroConstraint (saveConstraint);
        sis.setConstraintResult (saveConstraintResult);
        sis.setExecutionTimeout (saveConstraintTimeout);

        if (! coder.hasChanged ()) {
          if (_debug_) {
            if (debugWriter != null) {
              if (debugLevel != 1) debugWriter.print ("<SMC>EXECUTE");
              debugWriter.println ("\tReturns false (TO ?) in " + (System.currentTimeMillis () - et) + " ms.</SMC>");
            }
          }
          if (traced) {
            traceSb.append ("\tReturns false (TO ?) in " + (System.currentTimeMillis () - et) + " ms.").append (nl);
            tracer.trace ("JCA", traceSb.toString ());
          }
          return false;
        }
        
        // A doRecognize call that decoded data but found no qualifier is also logged as a missing
        // qualifier error.
        if (decodeDone && doRecognizeMode) {
          log ("error", "connector.smc", "ORS", "connector.data-mq-missing", wex);
        }

        if (_debug_) {
          if (debugWriter != null) {
            if (debugLevel != 1) debugWriter.print ("<SMC>EXECUTE");
            debugWriter.print ("\tThrows ResourceWarning (ORS : MQ missing) in " + (System.currentTimeMillis () - et) + " ms.");
            if (debugLevel != 1) {
              debugWriter.println ("</SMC>");
            } else {
              debugWriter.println ();
            }
          }
        }
        if (traced) {
          traceSb.append ("\tThrows ResourceWarning (ORS : MQ missing) in " + (System.currentTimeMillis () - et) + " ms.").append (nl);
          tracer.trace ("JCA", traceSb.toString ());
        }

        // Only the "No match" warning is swallowed and added to the connection's warnings, and
        // execution then continues after the loop; any other warning is rethrown.
        if (! "No match".equals (wex.getMessage ())) throw wex;
        addWarning (wex);
      } catch (CommException cex) {
        // A communication failure while receiving is logged, marks the connection broken, notifies
        // the listeners, restores the spec and is rethrown.
        log ("error", "connector.io-broken", "detail", cex.getMessage (), cex);

        state = 3;
        dispatchEvent (new ConnectionEvent (this, ConnectionEvent.CONNECTION_ERROR_OCCURRED));
        if (_debug_) {
          if (debugWriter != null) {
            if (debugLevel != 1) debugWriter.print ("<SMC>EXECUTE");
            debugWriter.println ("\tCaugth CommException (" + cex.getMessage () + ") in " + (System.currentTimeMillis () - et) + " ms.</SMC>");
          }
        }
      if (traced) {
        traceSb.append ("\tCaugth CommException (" + cex.getMessage () + ") in " + (System.currentTimeMillis () - et) + " ms.").append (nl);
        tracer.trace ("JCA", traceSb.toString ());
      }

        saveConstraintResult = sis.getConstraintResult ();
          sis.setSynchroConstraint (saveConstraint);
          sis.setConstraintResult (saveConstraintResult);
        sis.setExecutionTimeout (saveConstraintTimeout);
        throw cex;
      } 

      if (debugWriter != null) {
        if (((debugLevel & 0x10) == 0x10)) {
          ts = System.currentTimeMillis () - ts;
          debugWriter.println ("<SMC>Receive in " + ts + " ms.</SMC>");
        }
      }

    } while (inAutoMode);

    //
    // Decode is done at this point
    //
    if ((doExtract) && (container != null)) {
      // The extract stage runs only when decode asked for it and an output exists.
      if ((debugWriter != null) && ((debugLevel & 0x10) == 0x10)) {
        debugWriter.println ("<SMC>Extract (FunctionName=" + sis.getFunctionName () + " - stepByStep=" + stepByStep + " container is " + container.getClass ().getName () + ") </SMC>");
      }

      if (container instanceof MessageIndexedRecord) {
        // An empty container with a matched layout gets a clone of the regressed layout, extracted
        // and then filled into the container; the clone keeps the manager's stored record
        // unchanged. A MissingResourceException becomes a ResourceException that names the record.
        // In every other case the container is extracted in place.
        if ((((IndexedRecord) container).size () == 0) 
        && (mq != null)
        && (mq.getRecord () != null)) {
          if ((debugWriter != null) && ((debugLevel & 0x10) == 0x10)) {
            debugWriter.println ("<SMC>GOT Record name=" + mq.getRecord ().getRecordName () + " from MQ " + mq.getName () + " (1)</SMC>");
          }
          MessageIndexedRecord sir = (MessageIndexedRecord) MessageRecordFactory.regress (mq.getRecord (), key);
          sir = (MessageIndexedRecord) sir.clone ();
          try {
						sir = (MessageIndexedRecord) coder.extract (sir);
          } catch (java.util.MissingResourceException mex) {
						ResourceException re = new ResourceException ("Error in '" + mq.getRecord ().getRecordName () + "' extract");
						re.setLinkedException (mex);
						throw re;
					}
          ((MessageIndexedRecord) container).fill (sir);
        } else {
          // container may now point at the record the coder returned instead of _output.
          container = coder.extract ((IndexedRecord) container);
        }
      } else if (container instanceof MessageMappedRecord) {
        // Same rule as above for a mapped record, applied to the indexed record it wraps.
        if ((((MessageMappedRecord) container).getIndexedRecord ().size () == 0)
        && (mq != null)
        && (mq.getRecord () != null)) {
          if ((debugWriter != null) && ((debugLevel & 0x10) == 0x10)) {
            debugWriter.println ("<SMC>GOT Record name=" + mq.getRecord ().getRecordName () + " from MQ " + mq.getName () + " (1)</SMC>");
          }
          MessageIndexedRecord sir = (MessageIndexedRecord) MessageRecordFactory.regress (mq.getRecord (), key);
          sir = (MessageIndexedRecord) sir.clone ();

					try {
						sir = (MessageIndexedRecord) coder.extract (sir);
					} catch (java.util.MissingResourceException mex) {
						ResourceException re = new ResourceException ("Error in '" + mq.getRecord ().getRecordName () + "' extract");
						re.setLinkedException (mex);
						throw re;
					}

          ((MessageIndexedRecord) ((MessageMappedRecord) container).getIndexedRecord ()).fill (sir);
        } else {
          coder.extract (((MessageMappedRecord) container).getIndexedRecord ());
        }
      } else if (container instanceof XMLIndexedRecord) {
        // For XML, only the raw content of the extracted clone is copied into the container.
        if ((((IndexedRecord) container).size () == 0)
        && (mq != null)
        && (mq.getRecord () != null)) {
          if ((debugWriter != null) && ((debugLevel & 0x10) == 0x10)) {
            debugWriter.println ("<SMC>GOT Record name=" + mq.getRecord ().getRecordName () + " from MQ " + mq.getName () + " (1)</SMC>");
          }
          XMLIndexedRecord sir = (XMLIndexedRecord) MessageRecordFactory.regress (mq.getRecord (), key);
          sir = (XMLIndexedRecord) sir.clone ();

          try {
						sir = (XMLIndexedRecord) coder.extract (sir);
          } catch (java.util.MissingResourceException mex) {
						ResourceException re = new ResourceException ("Error in '" + mq.getRecord ().getRecordName () + "' extract");
						re.setLinkedException (mex);
						throw re;
					}

          ((XMLIndexedRecord) container).setRaw (sir.getRaw ());
        } else {
          container = coder.extract ((XMLIndexedRecord) container);
        }
      } else if (container instanceof XMLMappedRecord) {
        // An XMLMappedRecord is always extracted through its indexed record, and no layout from
        // the message manager is used.
        container = coder.extract (((XMLMappedRecord) container).getIndexedRecord ());
      }

      if ((debugWriter != null) && ((debugLevel & 0x10) == 0x10)) {
        debugWriter.println ("<SMC>Extract done</SMC>");
      }

    }

    // After a match whose qualifier has a record, the output is renamed to the qualifier's name.
    if ((container != null) && (mq != null)) {
      if (_debug_) {
        String rnn = mq.getName ();
        if (debugWriter != null) {
          if (debugLevel != 1) debugWriter.print ("<SMC>EXECUTE");
          debugWriter.print ("\tGOT Record name=" + rnn + " (2)");
          if (debugLevel != 1) {
            debugWriter.println ("</SMC>");
          } else {
            debugWriter.println ();
          }
        }
      }
      if (traced) {
        traceSb.append ("\tGOT Record name=" + mq.getName () + " (2)").append (nl);
      }
      if (mq.getRecord () != null) {
        container.setRecordName (mq.getName ());
      }
    }

    // The normal exit restores the constraint and the original timeout; the constraint result is
    // kept as decode left it.
    saveConstraintResult = sis.getConstraintResult ();
    sis.setSynchroConstraint (saveConstraint);
    sis.setConstraintResult (saveConstraintResult);
    sis.setExecutionTimeout (saveConstraintTimeout);

    // From here on et holds the elapsed milliseconds.
    et = System.currentTimeMillis () - et;
    if (_debug_) {
      if (debugWriter != null) {
        if (debugLevel != 1) debugWriter.print ("<SMC>EXECUTE");
        debugWriter.print ("\tReturns " + returnValue);

        // The constraint result is printed only for calls that read with a real constraint, that
        // is not verb 0 and not a recognize mode.
        if ((sis.getInteractionVerb () != 0) && (! "doRecognize".equals (saveConstraint)) && (! "tryRecognize".equals (saveConstraint))) {
          debugWriter.print (" (" + sis.getConstraintResult () + ")");
        }
        debugWriter.println (" in " +  et + " ms.");
        if (_output != null) {
          debugWriter.println ("\tOUTPUT RecordName=" + _output.getRecordName ());
        } else {
          debugWriter.println ("\tOUTPUT Record is null");
        }
        if (debugLevel == 1) coder.printData (128);
        debugWriter.println ("</SMC>");
      }
    }
    if (traced) {
      traceSb.append ("\tReturns " + returnValue);
      if ((sis.getInteractionVerb () != 0) && (! "doRecognize".equals (saveConstraint)) && (! "tryRecognize".equals (saveConstraint))) {
        traceSb.append (" (" + sis.getConstraintResult () + ")");
      }

      traceSb.append (" in " +  et + " ms.").append (nl);

      if (_output != null) {
        traceSb.append ("\tOUTPUT RecordName=" + _output.getRecordName ()).append (nl);

        if (_output.getRecordName () != null) {
          if (_output instanceof MessageIndexedRecord) {
            traceSb.append (((MessageIndexedRecord) _output).simpleDisplay ("\t"));
          } else if (_output instanceof MessageMappedRecord) {
            traceSb.append (((MessageMappedRecord) _output).mir.simpleDisplay ("\t"));
          }
        }
      } else {
        traceSb.append ("\tOUTPUT Record is null");
      }
      coder.printData (traceSb);
      tracer.trace ("JCA", traceSb.toString ());
    }

    // The interaction counter advances only on this normal exit; early returns and exceptions do
    // not count.
    interactions++;
    return returnValue;
  }
 
  /**
   * Creates an output record of the same kind as the input and returns it, or null when the
   * four-argument execute returns false. A null input with verb 0, or an input of another type,
   * leaves the output null. checkState runs here and again inside the inner call.
   */
  public synchronized Record execute (Connection _conn, InteractionSpec _ispec, Record _input)
  throws ResourceException {
    Object o = null;

    if (_conn != null) checkState (_conn);
    SessInteractionSpec sis = (SessInteractionSpec) _ispec;
    if ((_input == null) && (sis.getInteractionVerb () != 0)) {
      o = new MessageIndexedRecord ();
		} else if (_input instanceof MessageIndexedRecord) {
			o = new MessageIndexedRecord ();
		} else if (_input instanceof MessageMappedRecord) {
			o = new MessageMappedRecord (new MessageIndexedRecord ());
    } else if (_input instanceof XMLIndexedRecord) {
			o = new XMLIndexedRecord ();
		} else if (_input instanceof XMLMappedRecord) {
			o = new XMLMappedRecord (new XMLIndexedRecord ());
		}

    if (! execute (_conn, _ispec, _input, (Record) o)) return null;
    return (Record) o;
  }

  public MessageMetaData getMessageMetaData () {
    // Returns the coder's metadata as MessageMetaData.
    return (MessageMetaData) coder.getMetaData ();
  }

  public int verifyMessage (String _formula) {
    // Hands the formula to the coder and returns its result unchanged.
    return coder.verify (_formula);
  }

  /**
   * Builds the metadata once, named after the URL protocol followed by " application" with an
   * empty version. Max connections, user and device key are refreshed on every call, and a missing
   * maxConnections property is ignored.
   */
  public ManagedConnectionMetaData getMetaData() throws ResourceException {
    if (mcmd == null) {
			mcmd = new ManagedConnectionMetaDataImpl ();
			URLParser parsed = (URLParser) conInfo.getExtraProperty ("parsedURL");
			StringBuffer sb = new StringBuffer (parsed.getProtocol ());
			sb.append (" application");
			mcmd.setEISProductName (sb.toString ());
			mcmd.setEISProductVersion ("");
		}

    try {
      int max = ((Integer) conInfo.getExtraProperty ("maxConnections")).intValue ();
      mcmd.setMaxConnections (max);
    } catch (Exception x) {
    }
    mcmd.setUserName (logUser);
    mcmd.setDeviceName (key);

    return mcmd;
  }

  /**
   * Builds the connection metadata once with the same product name as above; only the user name is
   * refreshed on each call.
   */
  ConnectionMetaData getConnectionMetaData () {
    if (comd == null) {
      URLParser parsed = (URLParser) conInfo.getExtraProperty ("parsedURL");
      StringBuffer sb = new StringBuffer (parsed.getProtocol ());
      sb.append (" application");
      comd = new ConnectionMetaDataImpl (sb.toString (), "", this);
    }
    comd.setUserName (logUser);
    return comd;
  }


  /**
   * Replaces placeholder values in an outgoing record before encoding, recursing into nested
   * records. "$USER" and "$PASS" become the connection's user and password when those are set. Any
   * other "$name", or a $USER or $PASS whose credential is null, is looked up by name in
   * connectionAttributes. Example: "$host" with the attribute host=srv1 becomes "srv1", and a name
   * that is not found is left as it is.
   */
  void processRuntimeValues (IndexedRecord r) {
    String key = null;
    String s;
    boolean isXml = false;
    if (r == null) return;

    for (int i = 0; i < r.size (); i++) {
      boolean done = false;
      // Nested records are handled recursively; XML nodes with non-String values and other
      // non-String entries are skipped.
      if (r.get (i) instanceof MessageIndexedRecord) {
        processRuntimeValues ((MessageIndexedRecord) r.get (i));
        continue;
      } else if (r.get (i) instanceof XMLIndexedRecord) {
        processRuntimeValues ((XMLIndexedRecord) r.get (i));
        continue;
      } else if (r.get (i) instanceof XMLNode) {
        Object o = ((XMLNode) r.get (i)).getValue ();
        if (! (o instanceof String)) continue;
        isXml = true;
        s = (String) o;
      } else if (! (r.get (i) instanceof String)) {
        continue;
			} else {
        isXml = false;
        s = (String) r.get (i);
      }

      if ("$USER".equals (s)) {
        if (logUser != null) {
          if (! isXml) {
            r.set (i, logUser);
          } else {
            ((XMLNode) r.get (i)).setValue (logUser);
          }
          done = true;
          if ((_debug_) && (debugWriter != null)) {
            debugWriter.print ("<data-manager>");
            debugWriter.print ("$USER replaced by [" + logUser + "] in entry " + i);
            debugWriter.println ("</data-manager>");
          }
        }
      } else if ("$PASS".equals (s)) {
        if (logPassword != null) {
          if (! isXml) {
            r.set (i, logPassword);
          } else {
            ((XMLNode) r.get (i)).setValue (logPassword);
          }
          done = true;
          if ((_debug_) && (debugWriter != null)) {
            debugWriter.print ("<data-manager>");
            // The password itself is masked in the debug line, unlike the user name.
            debugWriter.print ("$PASS replaced by [****] in entry " + i);
            debugWriter.println ("</data-manager>");
          }
        }
      }

      // Other $name values are taken from the connection attributes
      if ((! done) && (connectionAttributes != null)) {
        if ((s != null) && (s.startsWith ("$"))) {
          if ((s = connectionAttributes.getProperty (s.substring (1))) != null) {            
            if (! isXml) {
              // set returns the replaced element, so key holds the original "$name" for the debug
              // line.
              key = (String) r.set (i, s);
            } else {
              key = (String) ((XMLNode) r.get (i)).getValue ();
              ((XMLNode) r.get (i)).setValue (s);
            }
            if ((_debug_) && (debugWriter != null)) {
              debugWriter.print ("<data-manager>");
              debugWriter.print (key + " replaced by [" + s + "] in entry " + i);
              debugWriter.println ("</data-manager>");
            }
          }
        }
      }
    }
  }
 
  /**
   * A non-null name is checked by the superclass only when the protocol property differs from the
   * literal compared here and the name is not in lu0FunctionNames; a null name is never checked.
   */
  void checkFunctionName (String _fn) {
    if ((_fn != null) && ! "ibm-lu6.2".equals (conInfo.getProperty ("protocol")) && (lu0FunctionNames.get (_fn) == null)) {
      super.checkFunctionName (_fn);
    }
  }
}
