/*
 * Drives a character-terminal session for a connector pool. connect() builds the configured
 * StreamComm transport and TerminalCoder, wires streams and the terminal description into the
 * coder, and may run a create stage. cleanup() and destroy() can run their own stages in the same
 * way before releasing resources. The four-argument execute does the real work: it answers local
 * function names without I/O, and otherwise encodes the input, reads the host reply under a
 * shrinking timeout and, in recognize mode, asks the ScreenManager which screen qualifier matches,
 * sending auto-replies in a loop. The inherited lifeCycle and state fields tell execute which
 * stage timeout applies and whether a forced stop is honoured.
 */
package zenvizo.connector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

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
import javax.resource.spi.EISSystemException;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.ResourceAllocationException;

import zenvizo.connector.cci.SessInteractionSpec;
import zenvizo.connector.cci.SynchroInteractionSpec;
import zenvizo.connector.cci.TerminalDefine;
import zenvizo.connector.convert.SequenceTree;
import zenvizo.connector.convert.SetupTerminal;
import zenvizo.connector.convert.TerminalCoder;
import zenvizo.connector.data.ScreenManager;
import zenvizo.connector.data.ScreenQualifier;
import zenvizo.connector.io.StreamComm;
import zenvizo.connector.manager.AbstractResourceSecurity;
import zenvizo.util.DebugTrace;
import zenvizo.util.LogRecord;
import zenvizo.util.Tracer;
import zenvizo.util.URLParser;

/**
 * Adds terminal I/O to the abstract managed connection. The fields below hold the transport, the
 * coder and per-session settings, most of them re-read from the connection info at each stage.
 */
public class TerminalManagedConnection
    extends AbstractTerminalManagedConnection
    implements TerminalDefine, DebugLevel {


    static final String EISProductName = "Screen Oriented Applications";
    static final String EISProductVersion = "X.X.X";
    
    /**
     * Timestamp pattern used only by the debug header of execute. It is static, so every instance
     * shares one formatter; the kk pattern prints hours as 1 to 24.
     */
    static SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd kk:mm:ss:SSS");

    /**
     * Created in connect from the "accessClass" extra property and opened there. destroy closes it
     * and ignores any error from closing.
     */
    StreamComm access;
    /**
     * Both streams are taken from access only after openConnection succeeds, and are then handed
     * to the coder.
     */
    InputStream inStream;
    OutputStream outStream;
    /**
     * Created in connect from the "screenClass" extra property. Through its tdf, recognizer and vs
     * members it supplies the terminal description, screen recognition and screen printing that
     * execute relies on.
     */
    public TerminalCoder coder;
    /**
     * Set in connect from bit 1 of debugLevel. Most of the "<TMC>" debug lines need both this flag
     * and a non-null debugWriter.
     */
    boolean _debug_ = false;

    /**
     * Replaced by a new empty list each time execute enters doRecognize or tryRecognize mode, so
     * it only holds entries for the current recognition run.
     */
    public ArrayList usedSQ;
    /**
     * Resolved in connect, first from the request info, then from the security attributes, then
     * from the configured "deviceName". Returned by getDevice, metadata and the "info" function.
     */
    String device = null;
    /**
     * Milliseconds given to the cleanup stage. execute substitutes it when a call during lifeCycle
     * 4 carries a timeout of -1; cleanup overwrites it from the "cleanupTimeout" extra property
     * first.
     */
    int cleanupTimeout = 60000;
    /**
     * Same as cleanupTimeout but for lifeCycle 2, read from "destroyTimeout" before the destroy
     * stage.
     */
    int destroyTimeout = 60000;
    /**
     * Re-read from the "stepByStep" extra property before each stage and on every execute call.
     * When true, the create, cleanup and destroy stages, auto-replies, NCC checks and forced
     * client values are all skipped, and an error screen only adds a warning.
     */
    boolean stepByStep = false;
    /**
     * Written by execute from the "forcedCycle" extra property. Any value other than 1, 2, 4 or 8,
     * or a failed read, becomes 0; here it only shows up in debug output.
     */
    public int forcedCycle = 0;
    /**
     * Set to true at the start of destroy and not cleared in this class. While true, further
     * destroy calls and any cleanup call return at once.
     */
    volatile boolean runDestroy = false;
    /**
     * Becomes true only when connect reaches its end without an exception, and false once destroy
     * has closed the transport. destroy runs its stage only while it is true.
     */
    volatile boolean isConnected = false;
    /**
     * Name of the last screen qualifier that execute recognized. connect adds it to the message
     * when the create stage fails.
     */
    private String lastSqName;
    String nl = System.getProperty("line.separator");
    /**
     * Properties returned by the resource security object in connect. They can supply the device,
     * the values for "$name" fields in processRuntimeValues and the extra fields of the "info"
     * function; they stay null when no security object exists.
     */
    Properties connectionAttributes;


    ///////////////////////////////////////////////////////////////////////////
    TerminalManagedConnection() {

    }


    /**
     * Resets the connection before it goes back to the pool. It returns at once while state is 3
     * or 4 or a destroy is running, and otherwise holds state at 5 and lifeCycle at 4 while
     * super.cleanup and the optional cleanup stage run. The stage runs only if stepByStep is off,
     * no stateName is set and the screen manager has qualifiers of kind 4. The last two steps set
     * lifeCycle back to 8 and state back to 1. If the stage's execute throws, the exception
     * propagates before these two steps.
     */
    @Override
    public void cleanup() throws ResourceException {

        // ne pas appeler cleanup dans execute() en cours de destroy
        if((state == 3) || (state == 4) || runDestroy)
            return;

        if(_debug_ && debugWriter != null)
            debugWriter.println("<TMC> ######################### CLEANUP ######################### </TMC>");

        lifeCycle = 4; // cleanup

        DebugTrace.method();

        // State stays 5 for the whole cleanup and is reset to 1 at the end. The early return above
        // tests for 3 and 4, not 5.
        state = 5;

        super.cleanup();


        // The cast throws if the property is not a Boolean; that exception is swallowed and the
        // previous stepByStep value is kept.
        if(conInfo.getExtraProperty("stepByStep") != null) {
            try {
                stepByStep = (Boolean)conInfo.getExtraProperty("stepByStep");
            }
            catch(Exception toe) {}
        }

        if(_debug_ && debugWriter != null)
            debugWriter.println("<TMC>Cleanup stateName=" + stateName + "</TMC>");


        // The same stateName and kind-4 test as needsCleanup, plus stepByStep, which only cleanup
        // checks.
        if(!stepByStep &&
           stateName == null &&
           ((AbstractTerminalManagedConnectionFactory)mcf).screenManager != null &&
           ((AbstractTerminalManagedConnectionFactory)mcf).screenManager.hasScreenQualifier(4)) {

            try {
                // A missing property makes the unboxing throw NullPointerException and a wrong
                // type throws ClassCastException. Both are swallowed, so cleanupTimeout keeps its
                // default of 60000 or the last value read.
                cleanupTimeout = ((Integer)conInfo.getExtraProperty("cleanupTimeout")).intValue();
            }
            catch(Exception rse) {}

            // Provoke the Cleanup stage
            SynchroInteractionSpec spec = new SynchroInteractionSpec();
            spec.setInteractionVerb(InteractionSpec.SYNC_RECEIVE);
            spec.setSynchroConstraint("doRecognize");
            // A timeout of -1 makes execute skip reading. It sets the spec timeout to
            // cleanupTimeout because lifeCycle is 4, recognizes the screen already shown, and only
            // reads once an auto-reply has been sent.
            spec.setExecutionTimeout(-1);

            if(_debug_ && debugWriter != null)
                debugWriter.println("<TMC>Cleanup stage begins here - cleanupTimeout=" + cleanupTimeout + " ==================</TMC>");

            // The three-argument execute builds a fresh output record because the input is null
            // and the verb is not SYNC_SEND. Its result is discarded here.
            execute(null,spec,null);

            if(_debug_ && debugWriter != null)
                debugWriter.println("<TMC>#################### CLEANUP stage ends here ####################</TMC>");

        }

        lifeCycle = 8; // execute

        state = 1;

    }

    /**
     * Uses the same test as cleanup, without stepByStep. It is false whenever a stateName is set,
     * and true only when the screen manager exists and has qualifiers of kind 4.
     */
    @Override
    public boolean needsCleanup() {

        if(stateName != null)
            return false;

        if(((AbstractTerminalManagedConnectionFactory)mcf).screenManager != null &&
            ((AbstractTerminalManagedConnectionFactory)mcf).screenManager.hasScreenQualifier(4))
            return true;

        return false;

    }


    /**
     * Runs the optional destroy stage, closes the transport and calls super.destroy, even if the
     * stage fails. The runDestroy flag makes a second call return at once and makes cleanup return
     * at once. An exception from the stage is kept in rex and rethrown only after the transport is
     * closed and the superclass has run. The stage needs an open connection, stepByStep off, a
     * coder, and qualifiers of kind 2 in the screen manager.
     */
    @Override
    public void destroy() throws ResourceException {

        ResourceException rex = null;

        if(runDestroy)
            return;
        runDestroy = true;

        if(_debug_ && debugWriter != null)
            debugWriter.println("<TMC> ######################### DESTROY ######################### </TMC>");

        DebugTrace.method();
        // The incoming state is restored after super.destroy, then folded into the final value
        // below.
        int saveState = state;

        // With lifeCycle at 2, the forced-stop checks in execute are skipped, so the destroy stage
        // still runs after a stop has been forced.
        lifeCycle = 2; // destroy

        state = 5;

        if(conInfo.getExtraProperty("stepByStep") != null) {
            try {
                stepByStep = (Boolean)conInfo.getExtraProperty("stepByStep");
            }
            catch(Exception toe) {}
        }


        if(isConnected && !stepByStep &&
                coder != null &&
                ((AbstractTerminalManagedConnectionFactory)mcf).screenManager != null &&
            ((AbstractTerminalManagedConnectionFactory)mcf).screenManager.hasScreenQualifier(2)) {

            // Provoke the Destroy stage
            try {
                destroyTimeout = ((Integer)conInfo.getExtraProperty("destroyTimeout")).intValue();
            }
            catch(Exception rse) {}

            SynchroInteractionSpec spec = new SynchroInteractionSpec();
            spec.setInteractionVerb(InteractionSpec.SYNC_RECEIVE);
            spec.setSynchroConstraint("doRecognize");
            // As in cleanup, a timeout of -1 lets execute recognize the current screen first and
            // then use destroyTimeout, since lifeCycle is 2.
            spec.setExecutionTimeout(-1);

            if(_debug_ && debugWriter != null)
                debugWriter.println("<TMC>Destroy stage begins here - destroyTimeout=" + destroyTimeout + " ==================</TMC>");

            try {
                execute(null,spec,null);
            }
            catch(ResourceException re) {
                // Held back rather than thrown so the transport is still closed below.
                rex = re;
            }

            if(_debug_ && debugWriter != null)
                debugWriter.println("<TMC>Destroy stage ends here ==============================</TMC>");

        }

        try {
            // A failure to close is ignored so isConnected and super.destroy are still reached.
            access.closeConnection();
        }
        catch (Exception iox) {}

        isConnected = false;

        super.destroy();

        // Worked through: a saved state of 1 ends as 4, a saved state of 3 stays 3. The only way
        // out of this method without state 3 is state 4.
        state = saveState;

        if(state != 3)
            state = 4;

        if(rex != null)
            throw rex;

    }


    /**
     * Opens the host session and prepares the coder, in this order: create the transport, resolve
     * the device, apply read settings, open, fetch streams, create and configure the coder, then
     * run the create stage if one is defined. Missing or invalid class settings raise
     * ResourceAllocationException and an open failure raises CommException. isConnected and state
     * 1 are set only if every step succeeds.
     */
    @Override
    void connect() throws ResourceException {

        // Total budget in milliseconds for the whole connect, setup time included. The elapsed
        // setup time is deducted before the create stage gets its timeout.
        int waitConnection = 60000;

        long start = System.currentTimeMillis();

        DebugTrace.method();

        _debug_ = (debugLevel & 1) == 1;

        // The message names connectionURL as the missing setting when no transport class is
        // configured.
        Class cl = (Class)conInfo.getExtraProperty("accessClass");
        if(cl == null) {
            String msg = LogRecord.getConnectorString("config.mandatory") + "connectionURL";
            throw new ResourceAllocationException(msg);
        }

        try {
            // Any failure is wrapped with the cause linked: instantiation, a constructor that
            // cannot be reached, or a class that is not a StreamComm (ClassCastException).
            access = (StreamComm)cl.newInstance();
        }
        catch(Exception x) {
            ResourceAllocationException ex = new ResourceAllocationException(x.toString());
            ex.setLinkedException(x);
            throw ex;
        }

        access.setURL((URLParser)conInfo.getExtraProperty("parsedURL"));
        access.setType(conInfo.getProperty("screenType"));

        // A device named in the request info wins over the security attributes and the configured
        // default.
        if(reqInfo != null && reqInfo instanceof RequestInfo)
            device = ((RequestInfo)reqInfo).getProperty("deviceName");


        // Start Resource Adapter Security JSR 16 - Java AuthN & AuthZ SPI ##########################


        AbstractResourceSecurity rc = ((AbstractTerminalManagedConnectionFactory)mcf).getAbstractResourceSecurity();

        // With a mapped security object and a caller subject, attributes are looked up by subject.
        // With any other security object they are looked up by slotNumber. Without one,
        // connectionAttributes stays null.
        if(callerSubject != null && rc != null && rc.isMapped())
            connectionAttributes = rc.getAttributes(callerSubject);

        else if(rc != null)
                connectionAttributes = rc.getAttributes(slotNumber);

        // The attributes only supply the device when the request did not name one.
        if(rc != null && device == null)
            device = connectionAttributes.getProperty("device");

        // Default from the DDT
        if(device == null)
            device = conInfo.getProperty("deviceName");

        // End Resource Adapter Security JSR 16 - Java AuthN & AuthZ SPI ##########################


        access.setDeviceName(device);

        try {
            // Missing or mistyped values are ignored. The transport is told only about a positive
            // value, so 0 leaves the transport's own read timeout in place.
            defaultReadTo = ((Integer)conInfo.getExtraProperty("defaultReadTo")).intValue();
        }
        catch(Exception toe) {}

        if(defaultReadTo > 0)
            access.setReadTo(defaultReadTo);


        try {
            // Handled like defaultReadTo: only a positive spacing is passed to the transport.
            readSpacing = ((Integer)conInfo.getExtraProperty("readSpacing")).intValue();
        }
        catch(Exception rse) {}

        if(readSpacing > 0)
            access.setReadSpacing(readSpacing);

        try {
            // Replaces the 60000 default only when the property holds an Integer.
            waitConnection = ((Integer)conInfo.getExtraProperty("waitConnection")).intValue();
        }
        catch(Exception rse) {}


        try {
            // An IOException here is turned into a CommException with the cause linked.
            access.openConnection();
        }
        catch(IOException iox) {
            CommException ex = new CommException(iox.toString());
            ex.setLinkedException(iox);
            throw ex;
        }


        // Each debugLevel bit controls one part: 8 the transport, 4 and then 2 the screen manager
        // (bit 2 wins when a debugWriter is set), 1 this class, 0x10 the encode and decode timing
        // lines in execute.
        access.setDebug((debugLevel & 8) == 8);
        access.setDebugWriter(debugWriter);

        // The streams exist only after openConnection, so fetching them must come after it.
        inStream = access.getInputStream();
        outStream = access.getOutputStream();

        if(((AbstractTerminalManagedConnectionFactory)mcf).screenManager != null)
            ((AbstractTerminalManagedConnectionFactory)mcf).screenManager.setDebug((debugLevel & 4) == 4);


        cl = (Class)conInfo.getExtraProperty("screenClass");
        try {
            // A missing screenClass gives a null class; the NullPointerException is caught here
            // and reported as a ResourceAllocationException like any other instantiation failure.
            coder = (TerminalCoder)cl.newInstance();
        }
        catch(Exception sx) {
            ResourceAllocationException ex = new ResourceAllocationException(sx.toString());
            ex.setLinkedException(sx);
            throw ex;
        }
        // The coder is given this connection, the transport and both streams before any other
        // setting and before setEnable(true) at the end.
        coder.setManagedConnection(this);
        coder.setStreamComm(access);
        coder.setInputStream(inStream);
        coder.setOutputStream(outStream);

        // The debug level and writer go to the coder only when a writer exists. In that case the
        // screen manager's debug flag is set again, from bit 2.
        if(debugWriter != null) {
            coder.setDebugLevel(debugLevel);
            coder.setDebugWriter(debugWriter);
            if(((AbstractTerminalManagedConnectionFactory)mcf).screenManager != null) {
                ((AbstractTerminalManagedConnectionFactory)mcf).screenManager.setDebug((debugLevel & 2) == 2);
                ((AbstractTerminalManagedConnectionFactory)mcf).screenManager.setDebugWriter(debugWriter);
            }
        }
        coder.setLogWriter(logWriter);

        // Set the DDT :

        coder.tdf.setSequenceTree((SequenceTree)conInfo.getExtraProperty("terminalDescription"));

        // The terminal setup object comes straight from the extra properties, just after the
        // sequence tree.
        coder.tdf.setSetup((SetupTerminal)conInfo.getExtraProperty("terminalSetup"));

        boolean cloneKeys = false;
        boolean str2bytes = true;
        Class c = (Class)conInfo.getExtraProperty("screenClass");
        // Only for the two coder classes whose names are tested here is str2bytes turned off when
        // the key map is loaded. Every other class keeps true, and cloneKeys stays false for all.
        if((c.getName()).equals("zenvizo.connector.convert.Ibm3278") ||
           (c.getName()).equals("zenvizo.connector.convert.Ibm3287")) {
             str2bytes = false;
        }

        coder.tdf.setKeys((HashMap)conInfo.getExtraProperty("keyMap"),str2bytes, cloneKeys);

        String st;
        // Falls back to the coder's own default character set when none is configured.
        if((st = conInfo.getProperty("characterSet")) == null)
            st = coder.defaultCharacterSet;

        coder.setCharacterSet(st);

        // Applied only when the "processAcs" extra property is present.
        if((st = (String)conInfo.getExtraProperty("processAcs")) != null)
            coder.setAcsProcessing(st);


        if((st = conInfo.getProperty("pageLength")) != null) {
            try {
                // A pageLength that is not a number is ignored, and the coder keeps its own value.
                coder.setPageLength(Integer.parseInt(st));
            }
            catch(Exception ex) {}
        }

        coder.setName(screenType);
        // The coder gets the same defaultReadTo read above, which may still be 0 or below.
        coder.setDefaultTimeout(defaultReadTo);

        // Enabling comes last, after every stream, table and setting is in place.
        coder.setEnable(true);


        if(_debug_ && debugWriter != null)
            debugWriter.println("<TMC> ######################### CREATE ######################### </TMC>");

        // State stays 5 during the create stage and becomes 1 only at the end of connect.
        state = 5;

        if(conInfo.getExtraProperty("stepByStep") != null) {
            try {
                stepByStep = (Boolean)conInfo.getExtraProperty("stepByStep");
            }
            catch(Exception rse) {}
        }

        // The create stage runs only with stepByStep off and with qualifiers of kind 1 in the
        // screen manager. Otherwise the else branch moves lifeCycle straight to 8.
        if(!stepByStep && ((AbstractTerminalManagedConnectionFactory)mcf).screenManager != null && ((AbstractTerminalManagedConnectionFactory)mcf).screenManager.hasScreenQualifier(1)) {

            // Provoke the create stage
            SynchroInteractionSpec spec = new SynchroInteractionSpec();
            spec.setInteractionVerb(InteractionSpec.SYNC_RECEIVE);
            spec.setSynchroConstraint("doRecognize");
            // start now holds the setup time. For example, with waitConnection 60000 and 2300 ms
            // of setup, the create stage gets 57700 ms.
            start = System.currentTimeMillis() - start;
            spec.setExecutionTimeout(waitConnection - (int)start);

            if(_debug_ && debugWriter != null)
                debugWriter.println("<TMC>Create stage begins here (ellapsed to=" + start + " remaining to=" + spec.getExecutionTimeout() + ") ===</TMC>");

            // Unlike cleanup and destroy, the create stage checks the boolean result. execute
            // returns false when no screen is recognized before the budget runs out or when
            // encoding an auto-reply fails.
            boolean ret = execute(null,spec,null,new TerminalIndexedRecord(this));

            if(_debug_ && debugWriter != null) {
                debugWriter.print("<TMC>Create stage ends here");
                if(!ret) {
                    debugWriter.print(" ERROR: Create automat failed ");
                    if(lastSqName != null)
                        debugWriter.print("(SQ=" + lastSqName + ") ") ;
                }
                debugWriter.println(" ==============================</TMC>") ;
            }

            // The failure message carries the last recognized qualifier name, if any, to show how
            // far the create sequence got.
            if(!ret) {
                String s = "Create automat failed";
                if(lastSqName != null)
                    s += " (SQ=" + lastSqName + ")";
                throw new ResourceAdapterInternalException(s);
            }

            if(_debug_ && debugWriter != null)
                debugWriter.println("<TMC> ######################### EXECUTE ######################### </TMC>");

        }
        else {

            if(_debug_ && debugWriter != null) {
                debugWriter.print("<TMC>No create stage (stepByStep=" + stepByStep + " screenManager=" + ((AbstractTerminalManagedConnectionFactory)mcf).screenManager);
                if(((AbstractTerminalManagedConnectionFactory)mcf).screenManager != null)
                    debugWriter.print(" CreateScreenQualifier=" + ((AbstractTerminalManagedConnectionFactory)mcf).screenManager.hasScreenQualifier(1)) ;
                debugWriter.println(") ===============</TMC>") ;
            }

            // In the create branch lifeCycle is left to execute, which moves it from 1 to 8 once
            // it matches a qualifier that has no auto-reply.
            lifeCycle = 8; // execute
        }

        // Reached only if no exception was thrown above. Only then can destroy run its destroy
        // stage.
        isConnected = true;

        state = 1;

    }


    /**
     * Runs one interaction on this connection and holds the instance lock for the whole call. The
     * nested calls it makes run on the same thread and re-enter the lock. Function names such as
     * addScreenQualifier, verify, setForcedValues, the extract family, cleanup and info are
     * answered without host I/O. Otherwise the method encodes inRecord, reads the reply, and in
     * recognize mode loops through auto-replies and NCC checks. Before most returns it restores
     * the caller's constraint, constraint result and timeout; the verb set for an auto-reply is
     * not among the restored values. It returns false on a timeout or failed encode, and throws on
     * a forced stop, an error screen or a communication failure.
     */
    @Override
    public synchronized boolean execute(Connection conn, InteractionSpec interactionSpec, Record inRecord, Record outRecord)
    throws ResourceException {

        // Stays true unless a synchro constraint is evaluated with a negative result.
        boolean returnValue = true;
        boolean doRecognizeMode = false;
        boolean tryRecognizeMode = false;
        boolean inAutoMode = false;
        // True while the NCC of a recognized screen is not yet satisfied. Both the outer loop and
        // the middle read loop repeat while it holds.
        boolean nccVerified = false;
        // True only for the first pass and for passes that must send an auto-reply. It is cleared
        // right after a successful encode so later passes only read.
        boolean doSend = true;
        // Holds the last decode result and decides whether the final extraction into container
        // takes place.
        boolean doExtract = false;
        boolean decodeDone = false;
        ScreenQualifier sq = null;

        ScreenQualifier lastSq = null;
        String nccString = null;
        Record autoReply = null;
        // Starts at -2 and is overwritten with the spec's current result before each restore on
        // the main exit paths.
        int saveConstraintResult = -2;
        // Start time of the call, used for the "in N ms" figures and turned into the total elapsed
        // time near the end.
        long et = System.currentTimeMillis();
        StringBuffer traceSb = null;
        boolean traced = false;
        Tracer tracer = null;

        boolean videoMode = false;
        String operation = null;

        // Read from the "videoMode" extra property. It switches extractFields and the final
        // extraction of an indexed record to the coder's video variants.
        if(conInfo.getExtraProperty("videoMode") != null) {
            try {
                videoMode = (Boolean)conInfo.getExtraProperty("videoMode");
            }
            catch(Exception toe) {}
        }



        try {
            // The JNDI lookup runs on every call. When no tracer is bound, the NamingException
            // leaves traced false, and it is also false when the tracer reports level 2 disabled.
            Context ctx = new InitialContext();
            tracer = (Tracer)ctx.lookup("java:comp/env/services/tracer");
            if(tracer != null)
                traced = tracer.isEnabled(2);

        }
        catch(NamingException nex) {
            // pas de tracer en environnement
        }

        ScreenManager sm = ((AbstractTerminalManagedConnectionFactory)mcf).screenManager;
        // The cast requires a SessInteractionSpec. The constraint and timeout are saved before
        // reset so they can be put back whatever reset changes.
        SessInteractionSpec sis = (SessInteractionSpec)interactionSpec;
        String saveConstraint = sis.getSynchroConstraint();
        int saveConstraintTimeout = sis.getExecutionTimeout();

        sis.reset();

        // Keeps the caller's output record. outRecord itself may be swapped for a temporary record
        // during decode, but the final extraction and naming use container.
        Record container = outRecord;

        // Both qualifier functions use only inRecord's record name and return the screen manager's
        // answer, or false when there is no screen manager.
        if("addScreenQualifier".equals(sis.getFunctionName())) {
            if(sm != null)
                return sm.addScreenQualifier(inRecord.getRecordName());
            else
                return false;
        }

        if("removeScreenQualifier".equals(sis.getFunctionName())) {
            if(sm != null)
                return sm.removeScreenQualifier(inRecord.getRecordName());
            else
                return false;
        }

        // pour forcer un StepByStep (cleanup, create, destroy)
        if(conInfo.getExtraProperty("stepByStep") != null) {
            try {
                // Re-read on every call so a change to the property takes effect without
                // reconnecting.
                stepByStep = (Boolean)conInfo.getExtraProperty("stepByStep");
            }
            catch(Exception rse) {}
        }

        // pour forcer un cycle (cleanup, create ou destroy)
        if(conInfo.getExtraProperty("forcedCycle") != null) {
            try {
                // Example: 4 is kept, while 3, a missing cast target or a non-Integer value all
                // end as 0.
                forcedCycle = ((Integer)conInfo.getExtraProperty("forcedCycle")).intValue();
                if(forcedCycle != 1 &&
                   forcedCycle != 2 &&
                   forcedCycle != 4 &&
                   forcedCycle != 8)
                    forcedCycle = 0;
            }
            catch(Exception rse) {
                forcedCycle = 0;
            }
        }

        KeysRecord kr = null;
        // Everything after "keys=" becomes a KeysRecord that replaces inRecord, so a function name
        // of "keys=abc" sends "abc" as keystrokes through the normal encode path.
        if(sis.getFunctionName() != null && sis.getFunctionName().startsWith("keys=")) {
            kr = new KeysRecord();
            kr.add(sis.getFunctionName().substring("keys=".length()));
            inRecord = kr;
        }
        
        
        // The trace text is built in traceSb and handed to the tracer under "JCA" at each exit
        // point. During lifeCycle 8, calls coming from the gateway class named below turn tracing
        // off for the extract and user-data functions listed.
        if(traced) {

            traceSb = new StringBuffer();

            if(lifeCycle == 8) {

                StackTraceElement[] stack = new Exception().getStackTrace();
                for(int i = 0; i < stack.length; i++) {

                    if(stack[i].getClassName().equals("zenvizo.server.system.connectorgw.TerminalGW")) {

                        if("extractFields".equals(sis.getFunctionName()) ||
                                "extractScreen".equals(sis.getFunctionName()) ||
                                "extractLines".equals(sis.getFunctionName()) ||
                                "set-user-data".equals(sis.getFunctionName()) ||
                                "get-user-data".equals(sis.getFunctionName()) ||
                                "set-state-name".equals(sis.getFunctionName()))
                            traced = false;

                        break;

                    }
                }

                if(traced) {

                    traceSb.append("\t<mode>" + SynchroInteractionSpec.debugModeName[sis.getInteractionVerb()] + "</mode>").append(nl);

                    if(sis.getFunctionName() != null)
                        traceSb.append("\t<functionName>" + sis.getFunctionName() + "</functionName>").append(nl);

                    traceSb.append("\t<called-in>").append(nl);

                    // Records as the caller the first stack frame whose class is outside the
                    // java., sun., org. and connector package prefixes.
                    for (int i = 0; i < stack.length; i++) {

                        if(!stack[i].getClassName().startsWith("java.") &&
                                !stack[i].getClassName().startsWith("sun.") &&
                                !stack[i].getClassName().startsWith("org.") &&
                                !stack[i].getClassName().startsWith("zenvizo.")) {
                            traceSb.append("\t\t").append(stack[i].toString()).append(nl);
                            break;
                        }
                    }
                    traceSb.append("\t</called-in>").append(nl);


                    traceSb.append("\t<constraint>" + sis.getSynchroConstraint() + "</constraint>").append(nl);
                }

            }

            // The timeout and lifecycle lines are added for every traced call, whatever the
            // lifecycle, unless the gateway check above turned tracing off.
            if(traced) {

                traceSb.append("\t<timeout>" + sis.getExecutionTimeout() + "</timeout>").append(nl);

                traceSb.append("\t<lifeCycle>");
                switch(lifeCycle) {
                case 1:
                    traceSb.append("CREATE");
                    break;
                case 2:
                    traceSb.append("DESTROY");
                    break;
                case 4:
                    traceSb.append("CLEANUP");
                    break;
                case 8:
                    traceSb.append("EXECUTE");
                    break;
                }
                traceSb.append("</lifeCycle>").append(nl);
            }

        }
        
        // A forced stop makes every call fail except during destroy (lifeCycle 2), so the destroy
        // stage can still talk to the host. The same test runs again inside the read loops and
        // after each pass.
        if((getForceStop() == true) && (lifeCycle != 2)) {

            if(traced) {
                traceSb.append("\t<execute>stop forced</execute>").append(nl);
                tracer.trace("JCA",traceSb.toString());
            }

            if(_debug_ && debugWriter != null)
                debugWriter.println("<TMC>EXECUTE call but stop forced</TMC>");
            throw new ResourceException("stop forced");
        }

        if(_debug_ && debugWriter != null) {
            debugWriter.println("<TMC>EXECUTE call");
            debugWriter.println("\t<time>" + formatter.format(new Date(et)) + "</time>");
            if(lifeCycle == 8) {
                debugWriter.println("\t<mode>" + SynchroInteractionSpec.debugModeName[sis.getInteractionVerb()] + "</mode>");
                if(sis.getFunctionName() != null)
                    debugWriter.println("\t<functionName>" + sis.getFunctionName() + "</functionName>");
                if((debugLevel & 1) != 0) {
                    StackTraceElement[] stack = new Exception().getStackTrace();
                    StringBuffer sb = new StringBuffer();
                    // i walks the stack while j counts the frames printed, so at most three
                    // application frames are shown. Frames from the listed library and connector
                    // prefixes and classes whose name contains "_JRMP" after the first character
                    // are skipped.
                    for (int i = 0, j=0; j < 3 && i < stack.length; i++) {
                        if(!stack[i].getClassName().startsWith("java.") &&
                                !stack[i].getClassName().startsWith("javax.") &&
                                !stack[i].getClassName().startsWith("sun.") &&
                                !stack[i].getClassName().startsWith("org.") &&
                                !stack[i].getClassName().startsWith("zenvizo.connector") &&
                                !stack[i].getClassName().startsWith("zenvizo.server") &&
                                !stack[i].getClassName().startsWith("zenvizo.jwt") &&
                                 stack[i].getClassName().indexOf("_JRMP") <= 0) {
                            sb.append("\t\t").append(stack[i].toString()).append(nl);
                            j++;
                        }
                    }
                    if(sb.length() > 0) {
                        debugWriter.println("\t<called-in>");
                        debugWriter.print(sb.toString());
                        debugWriter.println("\t</called-in>");
                    }
                }

                debugWriter.println("\t<constraint>" + sis.getSynchroConstraint() + "</constraint>");
            }
            debugWriter.println("\t<timeout>" + sis.getExecutionTimeout() + "</timeout>");
            if(debugLevel > 1) {
                debugWriter.print("\t<lifeCycle forcedCycle=\"" + forcedCycle + "\" stepByStep=\"" + stepByStep + "\">");
                switch(lifeCycle) {

                case 1:
                    debugWriter.print("CREATE");
                    break;
                case 2:
                    debugWriter.print("DESTROY");
                    break;
                case 4:
                    debugWriter.print("CLEANUP");
                    break;
                case 8:
                    debugWriter.print("EXECUTE");
                    break;
                }
                debugWriter.println("</lifeCycle>");
            }
        }

        String s;
        // Any constraint starting with "doRecognize" turns on recognition and clears the
        // constraint so decode does not evaluate it. For "doRecognize(login)", operation becomes
        // "login" and must be known to the screen manager, or the call throws. Only the exact
        // "tryRecognize" enables the softer mode, which does not fail when no qualifier matches.
        if((s = sis.getSynchroConstraint()) != null) {
            if(s.startsWith("doRecognize")) {
                sis.setSynchroConstraint(null);
                usedSQ = new ArrayList();
                doRecognizeMode = true;

                if(s.startsWith("doRecognize(") && s.endsWith(")")) {
                    operation = s.substring("doRecognize(".length(), s.length() - 1);
                    if(sm != null) {
                        if(!sm.hasOperation(operation))
                            throw new ResourceException(operation + ": no such operation");
                    }
                }

            }
            else if(s.equals("tryRecognize")) {
                sis.setSynchroConstraint(null);
                usedSQ = new ArrayList();
                tryRecognizeMode = true;
            }
        }

        // "force-error" sends nothing: it sets state 3, fires CONNECTION_ERROR_OCCURRED so the
        // pool can discard the connection, and returns true.
        if((sis.getInteractionVerb() == InteractionSpec.SYNC_SEND)
                && "force-error".equals(sis.getFunctionName())) { // Localsend
            state = 3;

            dispatchEvent(new ConnectionEvent(this,ConnectionEvent.CONNECTION_ERROR_OCCURRED));

            saveConstraintResult = sis.getConstraintResult();

            sis.setSynchroConstraint(saveConstraint);
            sis.setConstraintResult(saveConstraintResult);

            if(_debug_ && debugWriter != null)
                debugWriter.println("\tReturns true (localSend) in " + (System.currentTimeMillis()-et) + " ms." + nl
                        + "</TMC>");

            if(traced) {
                traceSb.append("\tReturns true (localSend) in " + (System.currentTimeMillis()-et) + " ms.").append(nl);
                tracer.trace("JCA",traceSb.toString());
            }

            return true;
        }

        if((sis.getInteractionVerb() == InteractionSpec.SYNC_SEND)
                && "register-thread".equals(sis.getFunctionName())) { // Localsend

            // Only an AbstractConnection handle can register the calling thread; any other handle
            // is ignored, yet the call still returns true.
            if(conn != null && conn instanceof AbstractConnection)
                ((AbstractConnection)conn).registerThread();

            saveConstraintResult = sis.getConstraintResult();

            sis.setSynchroConstraint(saveConstraint);
            sis.setConstraintResult(saveConstraintResult);
            sis.setExecutionTimeout(saveConstraintTimeout);

            if(_debug_ && debugWriter != null)
                debugWriter.println("\tReturns true (localSend) in " + (System.currentTimeMillis()-et) + " ms." + nl
                        + "</TMC>");

            if(traced) {
                traceSb.append("\tReturns true (localSend) in " + (System.currentTimeMillis()-et) + " ms.").append(nl);
                tracer.trace("JCA",traceSb.toString());
            }

            return true;
        }

        if((sis.getInteractionVerb() == InteractionSpec.SYNC_RECEIVE)
                && sis.getFunctionName() != null
                && sis.getFunctionName().startsWith("verify")) { // LocalSend with output - verify

            // The formula comes from the text after "verify=", or else from the current synchro
            // constraint, which is already null if that constraint was a doRecognize form. The
            // verify result stays in the constraint result, -1 by default, and the call returns
            // true only when it is 0 or more. Exceptions are logged and give false.
            sis.setConstraintResult(-1); // default is error

            boolean b = false;
            try {

                String n = sis.getSynchroConstraint();
                if(sis.getFunctionName().startsWith("verify="))
                    n = sis.getFunctionName().substring("verify=".length());

                 if(n != null) {
                     int x = coder.recognizer.verify(n,coder.tdf);
                     if(x >= 0)
                         b = true;
                     sis.setConstraintResult(x);
                 }

            }
            catch (Exception e) {
                if(_debug_ && debugWriter != null)
                    debugWriter.println("\tcaugth Exception " + e.getClass().getName() + " : " + e.getMessage());
                if(traced)
                    traceSb.append("\tcaugth Exception " + e.getClass().getName() + " : " + e.getMessage());
            }

            if(_debug_ && debugWriter != null)
                debugWriter.println("\tReturns " + b + " (localSend) in " + (System.currentTimeMillis()-et) + " ms." + nl
                        + "</TMC>");

            if(traced) {
                traceSb.append("\tReturns " + b + " (localSend) in " + (System.currentTimeMillis()-et) + " ms.").append(nl);
                tracer.trace("JCA",traceSb.toString());
            }

            return b;
        }

         if((sis.getInteractionVerb() == InteractionSpec.SYNC_RECEIVE)
                 && sis.getFunctionName() != null
                 && sis.getFunctionName().startsWith("setForcedValues")) {

             ScreenQualifier sq2;
             ArrayList l;
             // The qualifier is found by the container's real record name. For each field whose
             // forced client value is non-empty, that value replaces the field. For example,
             // forced values ["", "X"] on a three-field record change field 1 only; field 2 ends
             // the loop's work through the caught IndexOutOfBoundsException.
             if((sq2 = sm.getScreenQualifier(DelegateCon.getRecordRealName((TerminalIndexedRecord)container))) != null &&
                (l = sq2.getForcedClientValues()) != null) {

                 if(_debug_ && debugWriter != null)
                     debugWriter.println("<TMC>Setup ForcedClientValues from SQ " + sq2.getName() + "</TMC>");
                 if(traced)
                     traceSb.append("\tSetup ForcedClientValues from SQ " + sq2.getName()).append(nl);

                 for(int i=0; i < ((TerminalIndexedRecord)container).size(); i++) {
                     try {
                         if((s = (String)l.get(i)) != null && s.length() > 0)
                            ((TerminalIndexedRecord)container).set(i,s);
                     }
                     catch(IndexOutOfBoundsException ie) {}
                 }
             }

            return true;
        }

        // The extract family reads the screen already held by the coder and does no host I/O.
        // Whether the output is an indexed record or a mapped record, the work is done on the
        // indexed record. extractScreen, extractLines and extractFields clear that record first.
        if((sis.getInteractionVerb() == InteractionSpec.SYNC_RECEIVE) && sis.getFunctionName() != null &&
                (sis.getFunctionName().startsWith("extractSQ") ||
                 "extract".equals(sis.getFunctionName()) ||
                 "extractScreen".equals(sis.getFunctionName()) ||
                 "extractLines".equals(sis.getFunctionName()) ||
                 "extractFields".equals(sis.getFunctionName()))) {

        	TerminalIndexedRecord tir = null;
            if(outRecord instanceof TerminalIndexedRecord) {

                tir = (TerminalIndexedRecord)outRecord;

                if(sis.getFunctionName().equals("extractScreen") || sis.getFunctionName().equals("extractLines") || sis.getFunctionName().equals("extractFields"))
                	tir.clear();

                if(_debug_ && debugWriter != null) {
                    debugWriter.println("\t<output>Record is TerminalIndexedRecord '" + DelegateCon.getRecordRealName(tir) + "'</output>");
                    if(!sis.getFunctionName().startsWith("extractSQ")) {
                        debugWriter.println(DelegateCon.simpleDisplay(tir,"\t"));
                    }
                }

                if(traced) {
                    traceSb.append("\t<output>Record is TerminalIndexedRecord '" + DelegateCon.getRecordRealName(tir) + "'</output>").append(nl);
                    if(!sis.getFunctionName().startsWith("extractSQ")) {
                        traceSb.append(DelegateCon.simpleDisplay(tir,"\t"));
                    }
                }

            }

            else if(outRecord instanceof TerminalMappedRecord) {

                tir = ((TerminalMappedRecord)outRecord).sir;

                if(sis.getFunctionName().equals("extractScreen") || sis.getFunctionName().equals("extractLines") || sis.getFunctionName().equals("extractFields"))
                	tir.clear();

                if(_debug_ && debugWriter != null) {
                    debugWriter.println("\t<output>Record is TerminalMappedRecord '" + DelegateCon.getRecordRealName(tir) + "'</output>");
                    if(!sis.getFunctionName().startsWith("extractSQ")) {
                        debugWriter.println(DelegateCon.simpleDisplay(tir,"\t"));
                    }
                }

                if(traced) {
                    traceSb.append("\t<output>Record is TerminalMappedRecord '" + DelegateCon.getRecordRealName(tir) + "'</output>").append(nl);
                    if(!sis.getFunctionName().startsWith("extractSQ")) {
                        traceSb.append(DelegateCon.simpleDisplay(tir,"\t"));
                    }
                }

            }

            if(tir != null) {

                DelegateCon.setAbstractManagedConnection(tir,this);

                boolean extractSQDone = false;
                if(sis.getFunctionName().startsWith("extractSQ")) {

                    // extractSQ needs a screen manager, and an operation in parentheses must be
                    // one the manager knows. When no qualifier matches the current screen, the
                    // call throws a ResourceException naming the record and operation.
                    if(sm == null)
                        throw new ResourceException(DelegateCon.getRecordRealName(tir) + ": Record not found in execute");

                    if(sis.getFunctionName().startsWith("extractSQ(") && sis.getFunctionName().endsWith(")")) {
                        operation = sis.getFunctionName().substring("extractSQ(".length(), sis.getFunctionName().length() - 1);
                        if(!sm.hasOperation(operation))
                            throw new ResourceException(operation + ": no such operation");
                    }

                    if((sq = sm.verify(this,lastSq,operation)) == null) {

                        if(traced) {
                            traceSb.append("\t" + DelegateCon.getRecordRealName(tir) + ": Record not found in execute");
                            if(operation != null)
                               traceSb.append(" for operation ").append(operation);
                            traceSb.append(nl);
                            tracer.trace("JCA",traceSb.toString());
                        }

                        throw new ResourceException(DelegateCon.getRecordRealName(tir) + ": Record not found in execute" +
                             (operation != null ? " for operation " + operation : ""));
                    }
                    lastSq = sq;

                    // There are three outcomes. A grid record fills and renames tir. With
                    // stepByStep off, an auto-reply is sent through a nested doRecognize call into
                    // tir. Otherwise tir only takes the qualifier's name, and extractSQDone stays
                    // false.
                    if(sq.getGridRecord() != null) {
                        tir.fill(sq.getGridRecord());
                        DelegateCon.setRecordRealName(tir,sq.getGridRecord().getRecordName());
                        tir.setRecordName(sq.getGridRecord().getRecordName());
                        extractSQDone = true;
                    }
                    else if(!stepByStep && (sq.getReplyRecord() != null || sq.getReplyString() != null)) { // send autoReply
                        SynchroInteractionSpec ss = new SynchroInteractionSpec();
                        ss.setInteractionVerb(InteractionSpec.SYNC_RECEIVE);

                        if(operation ==  null)
                        	ss.setSynchroConstraint("doRecognize");
                        else
                        	ss.setSynchroConstraint("doRecognize(" + operation + ")");

                        // A timeout of -1 lets the nested call recognize the current screen first
                        // and then use the stage or default timeout for the auto-reply.
                        ss.setExecutionTimeout(-1);

                        if(debugWriter != null && (debugLevel & 2) != 0)
                            debugWriter.println("<data-manager>Send AutoReply record (INPUT DATA) " + sq.getName()+ "</data-manager>");

                        if(debugWriter != null)
                            debugWriter.println("<!-- AUTO-REPLY PAR extractSQ -=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-= -->");

                        execute(conn,ss,null,tir);

                        if(debugWriter != null)
                            debugWriter.println("<!-- =-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-= -->");

                        extractSQDone = true;
                    }
                    else {
                        DelegateCon.setRecordRealName(tir,sq.getName());
                        tir.setRecordName(sq.getName());
                        extractSQDone = false;
                    }
                }

                // These fixed real names are set only for the duration of getData and are released
                // again after it.
                if(sis.getFunctionName().equals("extractScreen"))
                	DelegateCon.setRecordRealName(tir,"zenvizoScreen");
                else if(sis.getFunctionName().equals("extractLines"))
                	DelegateCon.setRecordRealName(tir,"zenvizoLines");


                // Only the exact name "extractSQ" fills data when extractSQDone is true.
                // "extractSQ(op)" does not equal that name and falls to the last else, like
                // extract, extractScreen and extractLines. extractFields is the only one that
                // honours videoMode here.
                if(sis.getFunctionName().equals("extractFields"))
                	coder.getData(tir,videoMode);
                else if(sis.getFunctionName().equals("extractSQ")) {
                    if(extractSQDone) {

                        coder.getData(tir,false);

                        // Setup les forcedClientValues - dupliqué de ci-dessous
                        ArrayList l;
                        // Applies the same forced client values rule as setForcedValues, with the
                        // qualifier matched above.
                        if((l = sq.getForcedClientValues()) != null) {

                            if(_debug_ && debugWriter != null)
                                debugWriter.println("<TMC>Setup ForcedClientValues from SQ " + sq.getName() + "</TMC>");
                            if(traced)
                                traceSb.append("\tSetup ForcedClientValues from SQ " + sq.getName()).append(nl);

                            for(int i=0; i < tir.size(); i++) {
                                try {
                                    if((s = (String)l.get(i)) != null && s.length() > 0)
                                       tir.set(i,s);
                                }
                                catch(IndexOutOfBoundsException ie) {}
                            }
                        }

                    }
                }
                else
                	coder.getData(tir,false);


                if(sis.getFunctionName().equals("extractScreen") || sis.getFunctionName().equals("extractLines"))
                	DelegateCon.setRecordRealName(tir,null); // Libère le nom de l'écran


                if((!sis.getFunctionName().equals("extractScreen")) || (sis.getFunctionName().equals("extractLines")))
                    if(tir.getMetaData().size() == 0)
                        tir.setMetaData((TerminalMetaData)coder.getMetaData());

                if(_debug_ && debugWriter != null) {
                    debugWriter.println("\t<output>OUTPUT RecordName=" + outRecord.getRecordName() + "</output>");
                    if((!sis.getFunctionName().equals("extractScreen")) &&
                        (!sis.getFunctionName().equals("extractLines")))
                        debugWriter.println(DelegateCon.simpleDisplay(tir,"\t"));
                    // The screen is printed for extractScreen and extractLines, and for every
                    // extract when debugLevel is exactly 1.
                    if((debugLevel == 1) || ("extractScreen".equals(sis.getFunctionName())) ||
                        sis.getFunctionName().equals("extractLines"))
                        coder.tdf.vs.printScreen(128,false);
                }

                if(traced) {
                    traceSb.append("\t<output>OUTPUT RecordName=" + outRecord.getRecordName() + "</output>").append(nl);

                    if((!sis.getFunctionName().equals("extractScreen")) &&
                            (!sis.getFunctionName().equals("extractLines")))
                            traceSb.append(DelegateCon.simpleDisplay(tir,"\t"));

                    coder.tdf.vs.printScreen(traceSb);

                }

            }

            if(_debug_ && debugWriter != null)
                debugWriter.println("\tReturns true (localSend) in " + (System.currentTimeMillis()-et) + " ms." + nl
                        + "</TMC>");


            if(traced) {
                traceSb.append("\tReturns true (localSend) in " + (System.currentTimeMillis()-et) + " ms.").append(nl);
                tracer.trace("JCA",traceSb.toString());
            }

            // The spec is restored here, because this path returns before the main exit.
            sis.setSynchroConstraint(saveConstraint);
            sis.setConstraintResult(saveConstraintResult);
            sis.setExecutionTimeout(saveConstraintTimeout);

            return true;
        }

        // Runs the same cleanup stage as cleanup(), without checking stepByStep or stateName and
        // without touching state. It returns true even when the screen manager has no qualifiers
        // of kind 4.
        if((sis.getInteractionVerb() == InteractionSpec.SYNC_RECEIVE) && "cleanup".equals(sis.getFunctionName())) { // Localsend with cleanup

            if(_debug_ && debugWriter != null)
                debugWriter.println("<TMC> ######################### CLEANUP (functionName) ########## </TMC>");

            lifeCycle = 4; // cleanup

            if(((AbstractTerminalManagedConnectionFactory)mcf).screenManager != null &&
                ((AbstractTerminalManagedConnectionFactory)mcf).screenManager.hasScreenQualifier(4)) {

                try {
                    cleanupTimeout = ((Integer)conInfo.getExtraProperty("cleanupTimeout")).intValue();
                }
                catch(Exception rse) {}

                // Provoke the Cleanup stage
                SynchroInteractionSpec spec = new SynchroInteractionSpec();
                spec.setInteractionVerb(InteractionSpec.SYNC_RECEIVE);
                spec.setSynchroConstraint("doRecognize");
                spec.setExecutionTimeout(-1);

                if(_debug_ && debugWriter != null)
                    debugWriter.println("<TMC>Cleanup stage begins here - cleanupTimeout=" + cleanupTimeout + " ==================</TMC>");

                execute(null,spec,null);

                if(_debug_ && debugWriter != null)
                    debugWriter.println("<TMC>#################### CLEANUP stage ends here ####################</TMC>");
            }

            lifeCycle = 8; // execute

            return true;

        }

        // Builds a record of connection facts in parallel lists: a value and a metadata field with
        // the same position. The fields are USER, PASS, device, caller and then one field for each
        // security attribute. Properties.propertyNames does not sort, so the attribute fields may
        // come in any order.
        if((sis.getInteractionVerb() == InteractionSpec.SYNC_RECEIVE) && "info".equals(sis.getFunctionName())) { // utilisé dans JSR 16 - Java AuthN & AuthZ SPI

            TerminalIndexedRecord tir = null;
            if(outRecord instanceof TerminalIndexedRecord)
                tir = (TerminalIndexedRecord)outRecord;
            else if(outRecord instanceof TerminalMappedRecord)
                tir = ((TerminalMappedRecord)outRecord).sir;

            // Returns true without filling anything when the output is neither kind of terminal
            // record.
            if(tir == null)
                return true;

            tir.clear();

            tir.setMetaData(new TerminalMetaData());
            ScreenField sf = new ScreenField();
            sf.setName("USER");
            tir.add(logUser);
            tir.getMetaData().addField(sf);

            sf = new ScreenField();
            sf.setName("PASS");
            tir.add(logPassword);
            tir.getMetaData().addField(sf);

            sf = new ScreenField();
            sf.setName("device");
            tir.add(device); // Device allocated in the connect()
            tir.getMetaData().addField(sf);

            sf = new ScreenField();
            sf.setName("caller");
            // The caller is the name of the first principal the subject's set returns; with no
            // subject the field is null.
            if(callerSubject != null) {
                Iterator it = callerSubject.getPrincipals().iterator();
                Principal p = (Principal)it.next();
                tir.add(p.getName());
            }
            else
                tir.add(null);
            tir.getMetaData().addField(sf);

            if(connectionAttributes != null) {

                Enumeration en = connectionAttributes.propertyNames();
                while(en.hasMoreElements()) {
                    String lab = (String)en.nextElement();
                    String val = connectionAttributes.getProperty(lab);
                    tir.add(val);
                    sf = new ScreenField();
                    sf.setName(lab);
                    tir.getMetaData().addField(sf);
                }

            }

            return true;

        }
        
        DebugTrace.method();
        // The host I/O path starts here. The connection handle is checked only when one is given.
        if(conn != null)
            checkState(conn);

        // When localSend or localReceive handles the request, the call ends with true and the spec
        // restored, and no host I/O takes place.
        if(localSend(interactionSpec,inRecord)) {

            if(_debug_ && debugWriter != null)
                debugWriter.println("\tReturns true (localSend) in " + (System.currentTimeMillis()-et) + " ms." + nl
                        + "</TMC>");

            if(traced) {
                traceSb.append("\tReturns true (localSend) in " + (System.currentTimeMillis()-et) + " ms.").append(nl);
                tracer.trace("JCA",traceSb.toString());
            }

            saveConstraintResult = sis.getConstraintResult();

            sis.setSynchroConstraint(saveConstraint);
            sis.setConstraintResult(saveConstraintResult);
            sis.setExecutionTimeout(saveConstraintTimeout);

            return true;
        }

        if(localReceive(interactionSpec,outRecord)) {

            if(_debug_ && debugWriter != null)
                debugWriter.println("\tReturns true (localReceive) in " + (System.currentTimeMillis()-et) + " ms." + nl
                    + "</TMC>");

            if(traced) {
                traceSb.append("\tReturns true (localReceive) in " + (System.currentTimeMillis()-et) + " ms.").append(nl);
                tracer.trace("JCA",traceSb.toString());
            }

            saveConstraintResult = sis.getConstraintResult();

            sis.setSynchroConstraint(saveConstraint);
            sis.setConstraintResult(saveConstraintResult);
            sis.setExecutionTimeout(saveConstraintTimeout);

            return true;
        }

        // Setup les forcedHostValues
        if(sm != null && inRecord != null && sis.getInteractionVerb() != InteractionSpec.SYNC_RECEIVE) {

            TerminalIndexedRecord tirfv = null;
            if(inRecord instanceof TerminalIndexedRecord)
                tirfv = (TerminalIndexedRecord)inRecord;
            else if(inRecord instanceof TerminalMappedRecord)
                tirfv = (TerminalIndexedRecord)((TerminalMappedRecord)inRecord).getIndexedRecord();

            ArrayList l;
            if(tirfv != null &&
               (sq = sm.getScreenQualifier(DelegateCon.getRecordRealName(tirfv))) != null &&
               (l = sq.getForcedHostValues()) != null) {

                boolean doneOnce = false;
                for(int i=0; i < tirfv.size() && i < l.size(); i++) {
                    try {
                        if((s = (String)l.get(i)) != null && s.length() > 0) {
                            tirfv.set(i,s);
                            doneOnce = true;
                        }
                    }
                    catch(IndexOutOfBoundsException ie) {}
                }

                if(_debug_ && debugWriter != null)
                    debugWriter.println("\t<forcedHostValues>true</forcedHostValues>");
                if(traced)
                    traceSb.append("\t<forcedHostValues>true</forcedHostValues>").append(nl);
            }
        }

        if(_debug_ && debugWriter != null) {
            if(inRecord != null && sis.getInteractionVerb() != InteractionSpec.SYNC_RECEIVE) {
                if(inRecord instanceof TerminalIndexedRecord) {
                    debugWriter.println("\t<input>INPUT DATA is TerminalIndexedRecord '" + inRecord.getRecordName() + "'");
                    debugWriter.println(DelegateCon.displayTransmitable(inRecord,"\t"));
                    debugWriter.println("\t</input>");
                }
                else if(inRecord instanceof TerminalMappedRecord) {
                    debugWriter.println("\t<input>INPUT DATA is TerminalMappedRecord '" + inRecord.getRecordName() + "'");
                    debugWriter.println(DelegateCon.displayTransmitable(inRecord,"\t"));
                    debugWriter.println("\t</input>");
                }
                else if(inRecord instanceof KeysRecord) {
                    debugWriter.println("\t<input>INPUT DATA is KeysRecord :");
                    debugWriter.println(((KeysRecord)inRecord).display());
                    debugWriter.println("\t</input>");
                }
            }
            if(debugLevel != 1)
                debugWriter.println("</TMC>");
        }

        if(traced && inRecord != null && sis.getInteractionVerb() != InteractionSpec.SYNC_RECEIVE) {
            if(inRecord instanceof TerminalIndexedRecord) {
                traceSb.append("\t<input>INPUT DATA is TerminalIndexedRecord '" + inRecord.getRecordName() + "'").append(nl);
                traceSb.append(DelegateCon.displayTransmitable(inRecord,"\t")).append(nl);
                traceSb.append("\t</input>").append(nl);
            }
            else if(inRecord instanceof TerminalMappedRecord) {
                traceSb.append("\t<input>INPUT DATA is TerminalMappedRecord '" + inRecord.getRecordName() + "'").append(nl);
                traceSb.append(DelegateCon.displayTransmitable(inRecord,"\t")).append(nl);
                traceSb.append("\t</input>").append(nl);
            }
            else if(inRecord instanceof KeysRecord) {
                traceSb.append("\t<input>INPUT DATA is KeysRecord :").append(nl);
                traceSb.append(((KeysRecord)inRecord).display()).append(nl);
                traceSb.append("\t</input>").append(nl);
            }
        }

        // Each pass may send, then reads and recognizes. The loop repeats while an auto-reply is
        // pending, while recognition wants more time (inAutoMode), or while an NCC is still
        // unsatisfied.
        do { // Boucle pour automates à retours multiples ex réponse à voeu de recherche de SQ ORS

            long ts = System.currentTimeMillis();

            try {
                // Sending needs an input record, a verb other than SYNC_RECEIVE, and doSend, so
                // auto-reply passes send while plain re-read passes do not.
                if(inRecord != null && sis.getInteractionVerb() != InteractionSpec.SYNC_RECEIVE && doSend) {

                    boolean encodeDone = false;

                    coder.resetLocalKey();

                    if(debugWriter != null && (debugLevel & 0x10) == 16) {
                        debugWriter.print("<TMC>Encode " + inRecord.getClass().getName());
                        debugWriter.print(" '" + inRecord.getRecordName() + "' ");
                        if(inRecord instanceof TerminalIndexedRecord)
                            debugWriter.println("(RT=" + ((TerminalIndexedRecord)inRecord).getRecordRuntimeValues() + ")");
                        debugWriter.println("</TMC>");
                    }

                    long to = System.currentTimeMillis();

                    // The transport read timeout is the spec's remaining time when positive, and
                    // defaultReadTo otherwise.
                    if(sis.getExecutionTimeout() > 0) {
                        if(_debug_ && debugWriter != null)
                            debugWriter.println("<TMC>before encode setExecutionTimeout " + sis.getExecutionTimeout() + "</TMC>");
                        access.setReadTo((sis.getExecutionTimeout()));
                    }
                    else {
                        if(_debug_ && debugWriter != null)
                            debugWriter.println("<TMC>before encode setdefaultReadTo:" + defaultReadTo + "</TMC>");
                        access.setReadTo(defaultReadTo);
                    }


                    // Prétraitement des $USER $PASS $variables :

                    if(inRecord instanceof TerminalIndexedRecord) {
                        DelegateCon.setAbstractManagedConnection(((TerminalIndexedRecord)inRecord),this);
                        processRuntimeValues((TerminalIndexedRecord)inRecord);
                        encodeDone = coder.encode(inRecord,null);
                    }
                    else if(inRecord instanceof TerminalMappedRecord) {

                        ((TerminalMappedRecord)inRecord).setAbstractManagedConnection(this);
                        processRuntimeValues(((TerminalMappedRecord)inRecord).sir);
                        encodeDone = coder.encode(((TerminalMappedRecord)inRecord).sir,null);
                    }
                    else if(inRecord instanceof PrinterIndexedRecord) {
                        ((PrinterIndexedRecord)inRecord).setAbstractManagedConnection(this);
                        encodeDone = coder.encode(inRecord,null);
                    }
                    else if(inRecord instanceof KeysRecord) {
                        ((KeysRecord)inRecord).setAbstractManagedConnection(this);
                        encodeDone = coder.encode((KeysRecord)inRecord,null);
                    }

                    // A failed encode makes execute return false at once, before any read.
                    if(!encodeDone) {

                        if(debugWriter != null && _debug_) {
                            if(debugLevel != 1)
                                debugWriter.print("<TMC>EXECUTE");
                            debugWriter.println("\tencode returns false</TMC>");
                        }
                        return false;
                    }

                    doSend = false; // For automata with multiple RT and/or AR prompted


                    if(outRecord instanceof TerminalIndexedRecord) {
                        DelegateCon.setAbstractManagedConnection(inRecord,this);
                    }
                    else if(outRecord instanceof TerminalMappedRecord) {
                        DelegateCon.setAbstractManagedConnection(inRecord,this);
                    }

                    // The encode time comes off the budget. For example, 30000 ms minus 120 ms of
                    // encoding leaves 29880 ms for the reads.
                    sis.setExecutionTimeout(sis.getExecutionTimeout() - (int)(System.currentTimeMillis()-to));

                }
            }
            catch(CommException cex) {  // Failed to write

                // A write failure sets state 3, fires a connection error event, restores the spec
                // and rethrows.
                state = 3;

                dispatchEvent(new ConnectionEvent(this,ConnectionEvent.CONNECTION_ERROR_OCCURRED));

                if(debugWriter != null && _debug_) {
                    if(debugLevel != 1)
                        debugWriter.print("<TMC>EXECUTE");
                    debugWriter.println("\tCaugth CommException (" + cex.getMessage() + ")</TMC>");
                }

                if(traced) {
                    traceSb.append("\tCaugth CommException (" + cex.getMessage() + ")").append(nl);
                    tracer.trace("JCA",traceSb.toString());
                }

                saveConstraintResult = sis.getConstraintResult();

                sis.setSynchroConstraint(saveConstraint);
                sis.setConstraintResult(saveConstraintResult);
                sis.setExecutionTimeout(saveConstraintTimeout);

                throw cex;
            }


            if((debugLevel & 0x10) == 16 && debugWriter != null && sis.getInteractionVerb() != InteractionSpec.SYNC_RECEIVE) {
                ts = System.currentTimeMillis() - ts;
                debugWriter.println("<TMC>Send in " + ts + " ms.</TMC>");
            }

            ts = System.currentTimeMillis() ;

            if(_debug_ && debugWriter != null)
                debugWriter.println("<TMC>Before decode loop executionTimeout: " + sis.getExecutionTimeout() + "</TMC>");

            try {

                // A timeout of exactly -1 skips reading and the budget is taken from the lifecycle
                // instead, see the else branch. SYNC_SEND never reads.
                if(sis.getExecutionTimeout() != -1) {

                    if(sis.getInteractionVerb() != InteractionSpec.SYNC_SEND) {

                        // The middle loop repeats the whole read sequence while an NCC set by a
                        // previous recognition is still unsatisfied.
                        do {

                            long to = System.currentTimeMillis();
                            boolean readSomeMore = false;

                            // The inner loop keeps decoding until a decision is made. Each pass
                            // resets readSomeMore, and only a branch that wants more data sets it
                            // again.
                            do {
                                readSomeMore = false;

                                if(sis.getExecutionTimeout() > 0) {
                                    if(_debug_ && debugWriter != null)
                                        debugWriter.println("<TMC>setExecutionTimeout " + sis.getExecutionTimeout() + "</TMC>");
                                    access.setReadTo(sis.getExecutionTimeout());
                                }
                                else {
                                    if(_debug_ && debugWriter != null)
                                        debugWriter.println("<TMC>setdefaultReadTo:" + defaultReadTo + "</TMC>");
                                    access.setReadTo(defaultReadTo);
                                }

                                if(_debug_ && debugWriter != null) {
                                    String o = (outRecord == null ? "null object" : outRecord.getClass().getName());
                                    if(o.startsWith("zenvizo.connector.")) o = o.substring("zenvizo.connector.".length());
                                    debugWriter.println("<TMC>Decode (to=" + access.getReadTo() + ") output object is " + o + " </TMC>");
                                    debugWriter.println("<TMC>AVANT decode : appData=" + sis.applicationDataReceived() + " ctrlData=" + sis.controlDataReceived() + " assoData=" + sis.associatedDataReceived() + "</TMC>");
                                }

                                if(outRecord instanceof TerminalIndexedRecord) {
                                    DelegateCon.setAbstractManagedConnection(((TerminalIndexedRecord)outRecord),this);
                                    doExtract = coder.decode(sis,outRecord,null);
                                    decodeDone = true;
                                }

                                else if(outRecord instanceof TerminalMappedRecord) {
                                    DelegateCon.setAbstractManagedConnection(((TerminalMappedRecord)outRecord),this);
                                    doExtract = coder.decode(sis,((TerminalMappedRecord)outRecord).sir,null);
                                    decodeDone = true;
                                }

                                else if(outRecord instanceof PrinterIndexedRecord) {
                                    ((PrinterIndexedRecord)outRecord).setAbstractManagedConnection(this);
                                    doExtract = coder.decode(sis,outRecord,null);
                                    decodeDone = true;
                                }

                                else if(outRecord == null) {
                                    outRecord = new TerminalIndexedRecord();
                                    DelegateCon.setAbstractManagedConnection(((TerminalIndexedRecord)outRecord),this);
                                    doExtract = coder.decode(sis,outRecord,null);
                                    decodeDone = true;
                                    outRecord = null;
                                }

                                // Decode time comes off the budget. For example, 5000 ms minus
                                // 1200 ms of waiting leaves 3800 ms for the next decode.
                                sis.setExecutionTimeout(sis.getExecutionTimeout() - (int)(System.currentTimeMillis()-to));
                                to = System.currentTimeMillis();

                                if(_debug_ && debugWriter != null) {
                                    debugWriter.println("<TMC>Decode returns " + doExtract + " (remaining to=" + sis.getExecutionTimeout() + ")");
                                    debugWriter.print("\tappData=" + sis.applicationDataReceived());
                                    debugWriter.print(" ctrlData=" + sis.controlDataReceived());
                                    debugWriter.print(" assoData=" + sis.associatedDataReceived());
                                    debugWriter.println(" DRM=" + doRecognizeMode + " readSomeMore=" + readSomeMore);
                                    if(sis.getSynchroConstraint() != null)
                                        debugWriter.println("\tgetConstraintResult=" + sis.getConstraintResult());
                                    debugWriter.println("</TMC>");
                                }

                                // In recognize mode, only application data counts as an answer.
                                // Without it the call fails once the budget is spent (ORS timeout
                                // 1), and keeps reading otherwise.
                                if(doRecognizeMode && !sis.applicationDataReceived()) {

                                    if(sis.getExecutionTimeout() <= 0) {

                                        if(_debug_ && debugWriter != null) {
                                            if(debugLevel != 1)
                                                debugWriter.print("<TMC>EXECUTE");
                                            debugWriter.println("\tGot ORS Timeout (1) in " + (System.currentTimeMillis()-et) + " ms.</TMC>");
                                        }

                                        if(traced) {
                                            traceSb.append("\tGot ORS Timeout (1) in " + (System.currentTimeMillis()-et) + " ms. - current screen:").append(nl);
                                            coder.tdf.vs.printScreen(traceSb);
                                            tracer.trace("JCA",traceSb.toString());
                                        }

                                        saveConstraintResult = sis.getConstraintResult();

                                        sis.setSynchroConstraint(saveConstraint);
                                        sis.setConstraintResult(saveConstraintResult);
                                        sis.setExecutionTimeout(saveConstraintTimeout);

                                        return false;
                                    }
                                    else {

                                        if(_debug_ && debugWriter != null)
                                            debugWriter.println("<TMC>Nothing received, ORS continues</TMC>");

                                        if(traced)
                                            traceSb.append("\tNothing received, ORS continues for " + sis.getExecutionTimeout() + " ms").append(nl);

                                        readSomeMore = true;
                                    }

                                }

                                else if(sis.getSynchroConstraint() != null) {
                                    // With a constraint in force, decode has evaluated it; a
                                    // result of 0 or more means success, and reading stops.
                                    returnValue = sis.getConstraintResult() >= 0;
                                }

                                else if(sis.getSynchroConstraint() == null && !doRecognizeMode) {

                                    // A plain receive ends as soon as application or associated
                                    // data arrives. Otherwise, once the budget is spent it returns
                                    // false. Before that, control data after a reset key ends the
                                    // read successfully and clears the reset flag; anything else
                                    // keeps reading.
                                    if(sis.applicationDataReceived() ||
                                       sis.associatedDataReceived()) {
                                        returnValue = true;
                                        readSomeMore = false;
                                    }
                                    else {

                                        if(sis.getExecutionTimeout() <= 0) {

                                            if(_debug_ && debugWriter != null) {
                                                if(debugLevel != 1)
                                                    debugWriter.print("<TMC>EXECUTE");
                                                debugWriter.println("\tReturns false (Timeout) in " + (System.currentTimeMillis()-et) + " ms." + nl
                                                        + "</TMC>");
                                            }
                                            if(traced) {
                                                traceSb.append("\tReturns false (Timeout) in " + (System.currentTimeMillis()-et) + " ms.").append(nl);
                                                tracer.trace("JCA",traceSb.toString());
                                            }

                                            saveConstraintResult = sis.getConstraintResult();

                                            sis.setSynchroConstraint(saveConstraint);
                                            sis.setConstraintResult(saveConstraintResult);
                                            sis.setExecutionTimeout(saveConstraintTimeout);

                                            return false;
                                        }
                                        else {

                                            if(coder.hasSentReset() && sis.controlDataReceived()) {
                                                if(debugWriter != null && (debugLevel & 0x10) == 16)
                                                    debugWriter.println("<TMC>[reset] key returns true</TMC>");
                                                coder.setSentReset(false);
                                                returnValue = true;
                                                readSomeMore = false;
                                            }
                                            else {
                                                if(debugWriter != null && (debugLevel & 0x10) == 16)
                                                    debugWriter.println("<TMC>Null constraint continue</TMC>");

                                                readSomeMore = true;
                                            }
                                        }
                                    }
                                }

                                if((getForceStop() == true) && (lifeCycle != 2)) {

                                    if(traced) {
                                        traceSb.append("\t<execute>stop forced</execute>").append(nl);
                                        tracer.trace("JCA",traceSb.toString());
                                    }

                                    if(_debug_ && debugWriter != null)
                                        debugWriter.println("<TMC>EXECUTE call but stop forced</TMC>");
                                    throw new ResourceException("stop forced");
                                }

                            }
                            while(readSomeMore);


                            // Checks the NCC of the previously recognized qualifier against the
                            // new screen. When it is not satisfied yet, it becomes the synchro
                            // constraint, so the next decode evaluates it, and the middle loop
                            // runs again.
                            if(nccString != null) {
                                int ret = coder.recognizer.verify(nccString,coder.tdf);
                                if(_debug_ && debugWriter != null)
                                    debugWriter.println("<TMC>ORS: NCC returns "+ ret + "</TMC>");
                                if(traced)
                                    traceSb.append("\tORS: NCC returns " + ret).append(nl);
                                if(ret < 0) {
                                    sis.setSynchroConstraint(nccString);                                 // Verify the NCC
                                    nccVerified = true;
                                }
                                else
                                    nccVerified = false;
                            }

                            if((getForceStop() == true) && (lifeCycle != 2)) {

                                if(traced) {
                                    traceSb.append("\t<execute>stop forced</execute>").append(nl);
                                    tracer.trace("JCA",traceSb.toString());
                                }

                                if(_debug_ && debugWriter != null)
                                    debugWriter.println("<TMC>EXECUTE call but stop forced</TMC>");
                                throw new ResourceException("stop forced");
                            }

                        } while(nccVerified);
                    }
                }
                else { // no execution timeout given

                    // With no timeout given, the budget for recognition and any auto-reply comes
                    // from the lifecycle: 4 uses cleanupTimeout, 2 uses destroyTimeout, and
                    // anything else uses defaultReadTo.
                    if(lifeCycle == 4)
                        sis.setExecutionTimeout(cleanupTimeout);
                    else if(lifeCycle == 2)
                        sis.setExecutionTimeout(destroyTimeout);
                    else
                        sis.setExecutionTimeout(defaultReadTo);
                }

                if(doRecognizeMode || tryRecognizeMode) {

                    // The previous match, lastSq, is passed in so the screen manager can take the
                    // sequence into account, and each match becomes the new lastSq.
                    if(sm != null && (sq = sm.verify(this,lastSq,operation)) != null) {

                        lastSq = sq;
                        lastSqName = sq.getName();

                        if(_debug_ && debugWriter != null) {
                            if(debugLevel != 1)
                                debugWriter.print("<TMC>");
                            debugWriter.print("*** ScreenManager found SQ \"" + sq.getName() + "\" OP=" + ScreenQualifier.getOperationString(sq.getOperationMark()));
                            debugWriter.print(" autoReply=" + ((sq.getReplyRecord() == null && sq.getReplyString() == null) ? "no" : "yes") + " to=" + sis.getExecutionTimeout());
                            if(debugLevel != 1)
                                debugWriter.println("</TMC>");
                            else
                                debugWriter.println();
                        }

                        if(traced) {
                            traceSb.append("\t*** ScreenManager found SQ \"" + sq.getName() + "\" OP=" + ScreenQualifier.getOperationString(sq.getOperationMark()));
                            traceSb.append(" autoReply=" + ((sq.getReplyRecord() == null && sq.getReplyString() == null) ? "no" : "yes")).append(nl);
                        }

                        // Bit 8 of the operation mark marks an error screen. The trimmed field
                        // values of a copy of its grid record are joined with spaces, so "ERR01 "
                        // and " Bad input" give "ERR01 Bad input". That text is thrown as an
                        // EISSystemException, or added as a warning when stepByStep is on.
                        if((sq.getOperationMark() & 8) == 8) { // error SQ

                            StringBuffer allFields = new StringBuffer();
                            TerminalIndexedRecord sir = sq.getGridRecord();
                            if(sir != null) {
                                sir = (TerminalIndexedRecord)sir.clone();
                                sir = (TerminalIndexedRecord)coder.tdf.extract(sir);
                                for(int ii = 0; ii < sir.size(); ii++) {
                                    if(ii > 0)
                                        allFields.append(" ");
                                    allFields.append(((String)sir.get(ii)).trim());
                                }
                            }

                            if(_debug_ && debugWriter != null) {
                                if(debugLevel != 1)
                                    debugWriter.print("<TMC>EXECUTE");
                                debugWriter.println("\tORS got ERROR ScreenQualifier(" + allFields.toString() + ") in " + (System.currentTimeMillis()-et) + " ms.</TMC>");
                            }

                            if(traced) {
                                traceSb.append("\tORS got ERROR ScreenQualifier(" + allFields.toString() + ") in " + (System.currentTimeMillis()-et) + " ms.").append(nl);
                                tracer.trace("JCA",traceSb.toString());
                            }

                            if(!stepByStep)
                                throw new EISSystemException(allFields.toString());
                            else
                                addWarning(new ResourceWarning(allFields.toString()));
                        }

                        // Bit 4 adds the joined field text as a warning and lets execution go on.
                        if((sq.getOperationMark() & 4) == 4) { // warning SQ

                            StringBuffer allFields = new StringBuffer();
                            TerminalIndexedRecord sir = sq.getGridRecord();
                            if(sir != null) {
                                sir = (TerminalIndexedRecord)coder.tdf.extract(sir);
                                for(int ii = 0; ii < sir.size(); ii++) {
                                    if(ii > 0) allFields.append(" ");
                                    allFields.append(((String)sir.get(ii)).trim());
                                }
                            }

                            addWarning(new ResourceWarning(allFields.toString()));
                        }

                        // An auto-reply is due (bit 2 clear, stepByStep off) but the budget is
                        // spent, so the call fails with ORS timeout 2 instead of sending.
                        if(sis.getExecutionTimeout() <= 0 &&
                           (sq.getReplyRecord() != null || sq.getReplyString() != null) &&
                           (sq.getOperationMark() & 2) != 2 &&
                           !stepByStep) {
                            if(_debug_ && debugWriter != null) {
                                if(debugLevel != 1)
                                    debugWriter.print("<TMC>EXECUTE");
                                debugWriter.println("\tGot ORS Timeout (2) in " + (System.currentTimeMillis()-et) + " ms.</TMC>");
                            }

                            if(traced) {
                                traceSb.append("\tGot ORS Timeout (2) in " + (System.currentTimeMillis()-et) + " ms. - current screen:").append(nl);
                                coder.tdf.vs.printScreen(traceSb);
                                tracer.trace("JCA",traceSb.toString());
                            }

                            saveConstraintResult = sis.getConstraintResult();

                            sis.setSynchroConstraint(saveConstraint);
                            sis.setConstraintResult(saveConstraintResult);
                            sis.setExecutionTimeout(saveConstraintTimeout);

                            return false;
                        }

                        else if(!stepByStep && (autoReply = sq.getReplyRecord()) != null &&
                            ((sq.getOperationMark() & 2) != 2)) {
                            try {
                                autoReply = (TerminalIndexedRecord)autoReply.clone();

                                if(debugWriter != null && (debugLevel & 2) != 0) {
                                    debugWriter.println("<data-manager>Send AutoReply record (INPUT DATA) :");
                                    debugWriter.println(DelegateCon.displayTransmitable(autoReply,"\t"));
                                    debugWriter.println("</data-manager>");
                                }

                            }
                            catch (CloneNotSupportedException e) {
                                // Just for the compiler
                            }
                            sis.setInteractionVerb(InteractionSpec.SYNC_SEND_RECEIVE);
                            inRecord = autoReply;
                            inAutoMode = true;
                            doSend = true; // Send a autoReply
                            sis.reset();
                        }

                        else if(!stepByStep && sq.getReplyString() != null &&
                            ((sq.getOperationMark() & 2) != 2)) {

                            autoReply = new KeysRecord();
                            ((KeysRecord)autoReply).add(sq.getReplyString());

                            sis.setInteractionVerb(InteractionSpec.SYNC_SEND_RECEIVE);
                            inRecord = autoReply;
                            inAutoMode = true;
                            doSend = true; // Send a autoReply
                            sis.reset();

                            if(debugWriter != null && (debugLevel & 2) != 0) {
                                debugWriter.println("<data-manager>Send AutoReply string (INPUT DATA) :");
                                debugWriter.println(sq.getReplyString());
                                debugWriter.println("</data-manager>");
                            }
                        }

                        else {

                            // A match with no auto-reply, or with bit 2 set, ends the recognition.
                            // This is also where a create stage moves lifeCycle from 1 to 8.
                            inAutoMode = false;
                            doRecognizeMode = false;

                            if(lifeCycle == 1)
                                lifeCycle = 8; // fin du lifeCycle create

                        }


                        // A qualifier carrying an NCC formula is checked at once. If the formula
                        // fails, it becomes the constraint, and nccVerified keeps the loops
                        // running until it holds or time runs out.
                        if(!stepByStep &&
                           (nccString = sq.getNcc()) != null) {

                            if(_debug_ && debugWriter != null)
                                debugWriter.println("<TMC>ORS: SQ is NCC</TMC>");
                            if(traced)
                                traceSb.append("\tORS: SQ is NCC").append(nl);

                            if((coder.recognizer.verify(nccString,coder.tdf)) < 0) {
                                sis.setSynchroConstraint(nccString);                                    // Verify the NCC
                                nccVerified = true;
                            }
                            else
                                nccVerified = false;
                        }

                    }
                    else {

                        // When no qualifier matched and time remains, doRecognize keeps reading by
                        // setting inAutoMode, while tryRecognize leaves it unchanged. When the
                        // budget is spent, doRecognize fails with ORS timeout 3 and tryRecognize
                        // ends the loop without failing.
                        if(sis.getExecutionTimeout() > 0) {

                            if((sm != null && sq == null && sis.getExecutionTimeout() > 0) &&
                                !tryRecognizeMode) {
                                if(debugWriter != null && (debugLevel & 2) != 0)
                                    debugWriter.println("<TMC>As ORS didn't found any SQ, read some more for " + sis.getExecutionTimeout() + " ms.</TMC>");
                                inAutoMode = true;
                            }
                        }
                        else {
                            if(doRecognizeMode) {
                                if(_debug_ && debugWriter != null) {
                                    if(debugLevel != 1)
                                        debugWriter.print("<TMC>EXECUTE");
                                    debugWriter.println("\tGot ORS Timeout (3) in " + (System.currentTimeMillis()-et) + " ms.</TMC>");
                                }

                                if(traced) {
                                    traceSb.append("\tGot ORS Timeout (3) in " + (System.currentTimeMillis()-et) + " ms. - current screen:").append(nl);
                                    coder.tdf.vs.printScreen(traceSb);
                                    tracer.trace("JCA",traceSb.toString());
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

            }

            catch(ResourceWarning wex) {

                // A ResourceWarning with no screen change is treated as a timeout and returns
                // false. After a change it is rethrown, and it is first logged as a missing
                // qualifier when a decode happened in doRecognize mode.
                if(coder.hasChanged() == false) {

                    if(_debug_ && debugWriter != null) {
                        if(debugLevel != 1)
                            debugWriter.print("<TMC>EXECUTE");
                        debugWriter.println("\tReturns false (TO ?) in " + (System.currentTimeMillis()-et) + " ms." + nl
                                + "</TMC>");
                    }

                    if(traced) {
                        traceSb.append("\tReturns false (TO ?) in " + (System.currentTimeMillis()-et) + " ms.").append(nl);
                        tracer.trace("JCA",traceSb.toString());
                    }

                    saveConstraintResult = sis.getConstraintResult();

                    sis.setSynchroConstraint(saveConstraint);
                    sis.setConstraintResult(saveConstraintResult);
                    sis.setExecutionTimeout(saveConstraintTimeout);

                    return false;
                }

                if(decodeDone && doRecognizeMode) {
                    log("error","connector.smc","ORS","connector.data-sq-missing",wex);
                }

                if(_debug_ && debugWriter != null) {
                    if(debugLevel != 1)
                        debugWriter.print("<TMC>EXECUTE");
                    debugWriter.print("\tThrows ResourceWarning (ORS : SQ missing)" +
                        " in " + (System.currentTimeMillis()-et) + " ms.");

                    if(debugLevel != 1)
                        debugWriter.println("</TMC>");
                    else
                        debugWriter.println();
                }

                if(traced) {
                    traceSb.append("\tThrows ResourceWarning (ORS : SQ missing)" +
                        " in " + (System.currentTimeMillis()-et) + " ms.").append(nl);
                    tracer.trace("JCA",traceSb.toString());
                }

                saveConstraintResult = sis.getConstraintResult();

                sis.setSynchroConstraint(saveConstraint);
                sis.setConstraintResult(saveConstraintResult);
                sis.setExecutionTimeout(saveConstraintTimeout);

                throw wex;
            }

            catch(CommException cex) {

                // A read failure is logged, sets state 3, fires a connection error event, restores
                // the spec and rethrows.
                log("error","connector.io-broken","detail",cex.getMessage(),cex);

                state = 3;

                dispatchEvent(new ConnectionEvent(this,ConnectionEvent.CONNECTION_ERROR_OCCURRED));

                if(_debug_ && debugWriter != null) {
                    if(debugLevel != 1)
                        debugWriter.print("<TMC>EXECUTE");
                    debugWriter.println("\tCaugth CommException (" + cex.getMessage() + ")" +
                        " in " + (System.currentTimeMillis()-et) + " ms.</TMC>");
                }

                if(traced) {
                    traceSb.append("\tCaugth CommException (" + cex.getMessage() + ")" +
                        " in " + (System.currentTimeMillis()-et) + " ms.").append(nl);
                    tracer.trace("JCA",traceSb.toString());
                }

                saveConstraintResult = sis.getConstraintResult();

                sis.setSynchroConstraint(saveConstraint);
                sis.setConstraintResult(saveConstraintResult);
                sis.setExecutionTimeout(saveConstraintTimeout);

                throw cex;
            }

            if(debugWriter != null && (debugLevel & 0x10) == 16) {
                ts = System.currentTimeMillis() - ts;
                debugWriter.println("<TMC>Receive in " + ts + " ms.</TMC>");
            }

            if((getForceStop() == true) && (lifeCycle != 2)) {

                if(traced) {
                    traceSb.append("\t<execute>stop forced</execute>").append(nl);
                    tracer.trace("JCA",traceSb.toString());
                }

                if(_debug_ && debugWriter != null)
                    debugWriter.println("<TMC>EXECUTE call but stop forced</TMC>");
                throw new ResourceException("stop forced");
            }

        }
        while(inAutoMode || nccVerified);


        // When decode asked for extraction, an empty indexed container is filled from a copy of
        // the matched qualifier's grid record. Otherwise the container's own fields are extracted
        // in place. A mapped container works on its indexed record and never uses the video
        // variant.
        if(doExtract && container != null) {

            if(debugWriter != null && (debugLevel & 0x10) == 16) {
                debugWriter.println("<TMC>Extract (FunctionName=" + sis.getFunctionName() + " - stepByStep=" + stepByStep + " container is " + container.getClass().getName() + ") </TMC>");
            }

            if(container instanceof TerminalIndexedRecord) {

                if(((IndexedRecord)container).size() == 0 && sq != null && sq.getGridRecord() != null) {

                    if(debugWriter != null && (debugLevel & 0x10) == 16) {
                        debugWriter.println("<TMC>GOT GridRecord name=" + sq.getGridRecord().getRecordName() + " from SQ " + sq.getName() + " (1)</TMC>");
                    }

                    TerminalIndexedRecord sir = sq.getGridRecord();

                    sir = (TerminalIndexedRecord)sir.clone();

                    if(videoMode)
                    	sir = (TerminalIndexedRecord)coder.tdf.videoExtract(sir);
                    else
                    	sir = (TerminalIndexedRecord)coder.tdf.extract(sir);

                    ((TerminalIndexedRecord)container).fill(sir);
                }
                else
                	if(videoMode)
                		container = coder.tdf.videoExtract((IndexedRecord)container);
                	else
                		container = coder.tdf.extract((IndexedRecord)container);
            }
            else if(container instanceof TerminalMappedRecord) {

                if(((TerminalMappedRecord)container).getIndexedRecord().size() == 0 && sq != null && sq.getGridRecord() != null) {

                    if(debugWriter != null && (debugLevel & 0x10) == 16) {
                        debugWriter.println("<TMC>GOT GridRecord name=" + sq.getGridRecord().getRecordName() + " from SQ " + sq.getName() + " (1)</TMC>");
                    }

                    TerminalIndexedRecord sir = sq.getGridRecord();

                    sir = (TerminalIndexedRecord)sir.clone();
                    sir = (TerminalIndexedRecord)coder.tdf.extract(sir);

                    ((TerminalIndexedRecord)((TerminalMappedRecord)container).getIndexedRecord()).fill(sir);
                }

                else
                    coder.tdf.extract(((TerminalMappedRecord)container).getIndexedRecord());
            }
            else if(container instanceof PrinterIndexedRecord) {
                container = coder.tdf.extract((IndexedRecord)container);
            }


            ScreenQualifier sq2;
            ArrayList l;
            // Forced client values are applied only to an indexed container, with stepByStep off
            // and a qualifier matched by the container's real name.
            if(container instanceof TerminalIndexedRecord && stepByStep == false && sm != null &&
                (sq2 = sm.getScreenQualifier(DelegateCon.getRecordRealName((TerminalIndexedRecord)container))) != null &&
               (l = sq2.getForcedClientValues()) != null) {

                if(_debug_ && debugWriter != null)
                    debugWriter.println("<TMC>Setup ForcedClientValues from SQ " + sq2.getName() + "</TMC>");

                if(traced)
                    traceSb.append("\tSetup ForcedClientValues from SQ " + sq2.getName()).append(nl);

                for(int i=0; i < ((TerminalIndexedRecord)container).size(); i++) {
                    try {
                        if((s = (String)l.get(i)) != null && s.length() > 0)
                            ((TerminalIndexedRecord)container).set(i,s);
                    }
                    catch(IndexOutOfBoundsException ie) {}
                }
            }


            if(debugWriter != null && (debugLevel & 0x10) == 16) {
                debugWriter.println("<TMC>Extract done</TMC>");
            }
        }

        // The output record takes the qualifier's name only when that qualifier has a grid record,
        // a reply record or a reply string.
        if(container != null && sq != null) {

            if(_debug_ && debugWriter != null) {

                String rn = (sq.getGridRecord() != null) ? "GridRecord" : "ReplyRecord";
                String rnn = sq.getName();

                if(debugLevel != 1)
                    debugWriter.print("<TMC>EXECUTE");
                debugWriter.print("\tGOT " + rn + " name=" + rnn + " (2)");
                if(debugLevel != 1)
                    debugWriter.println("</TMC>");
                else
                    debugWriter.println();
            }

            if(traced) {
                traceSb.append("\tGOT " + ((sq.getGridRecord() != null) ? "GridRecord" : "ReplyRecord") + " name=" + sq.getName() + " (2)").append(nl);
            }

            if(sq.getGridRecord() != null ||
               sq.getReplyRecord() != null ||
               sq.getReplyString() != null) { // Matched an SQ

                container.setRecordName(sq.getName());

                if(_debug_ && debugWriter != null) {
                    debugWriter.println("<TMC>set OUTPUT RecordName to " + sq.getName() + "</TMC>");
                }
            }

        }

        // Main exit: the caller's constraint, result and timeout are put back, while returnValue
        // reflects this call.
        saveConstraintResult = sis.getConstraintResult();

        sis.setSynchroConstraint(saveConstraint);
        sis.setConstraintResult(saveConstraintResult);
        sis.setExecutionTimeout(saveConstraintTimeout);

        et = System.currentTimeMillis() - et;

        if(_debug_ && debugWriter != null) {
            if(debugLevel != 1)
                debugWriter.print("<TMC>EXECUTE");
            debugWriter.print("\tReturns " + returnValue);
            // The constraint result is printed only when a real constraint could have set it, that
            // is not for sends and not for the two recognition forms.
            if(sis.getInteractionVerb() != InteractionSpec.SYNC_SEND &&
                !"doRecognize".equals(saveConstraint) &&
                !"tryRecognize".equals(saveConstraint))
                debugWriter.print(" (" + sis.getConstraintResult() + ")");
            debugWriter.println(" in " + et + " ms.");
            if(outRecord != null)
                debugWriter.println("\t<output>OUTPUT RecordName=" + outRecord.getRecordName() + "</output>");
            else
                debugWriter.println("\t<output>OUTPUT Record is null</output>" );
            if(debugLevel == 1)
                coder.tdf.vs.printScreen(128,false);
            debugWriter.println("</TMC>");
        }

        if(traced) {

            traceSb.append("\tReturns " + returnValue);
            if(sis.getInteractionVerb() != InteractionSpec.SYNC_SEND &&
                     !"doRecognize".equals(saveConstraint) &&
                     !"tryRecognize".equals(saveConstraint))
                traceSb.append(" (" + sis.getConstraintResult() + ")");
            traceSb.append(" in " + et + " ms.").append(nl);
            if(outRecord != null) {
                traceSb.append("\t<output>OUTPUT RecordName=" + outRecord.getRecordName() + "</output>").append(nl);
                if(outRecord.getRecordName() != null)
                    traceSb.append(DelegateCon.simpleDisplay(outRecord,"\t"));
            }
            else
                traceSb.append("\t<output>OUTPUT Record is null</output>");
            coder.tdf.vs.printScreen(traceSb);

            tracer.trace("JCA",traceSb.toString());
        }

        // The reset flag is cleared so a reset sent in this call cannot end a later plain read.
        coder.setSentReset(false);

        // Counts only calls that reach this main exit.
        interactions++;
        return returnValue;
    }



    /**
     * Chooses an output record from the shape of the input and returns it only when the
     * four-argument execute succeeds, and null otherwise. With no input and a verb other than
     * SYNC_SEND, it builds a printer record when screenType starts with the tested prefix, and a
     * terminal record otherwise. A mapped input gets a mapped output wrapping a new indexed
     * record. Indexed and key inputs get an indexed record. Any other input, or no input with
     * SYNC_SEND, leaves the output null.
     */
    @Override
    public synchronized Record execute(Connection conn, InteractionSpec interactionSpec, Record inRecord)
    throws ResourceException {

        Record out = null;

        if(conn != null)
            checkState(conn);

        SessInteractionSpec sis = (SessInteractionSpec)interactionSpec;

        if(inRecord == null && sis.getInteractionVerb() != InteractionSpec.SYNC_SEND) {
            String scr = conInfo.getProperty("screenType");
            if(scr != null && scr.startsWith("IBM-3287"))
                out = new PrinterIndexedRecord(this);
            else
                out = new TerminalIndexedRecord(this);
        }
        else if(inRecord instanceof TerminalIndexedRecord) {
            out = new TerminalIndexedRecord(this);
        }
        else if(inRecord instanceof TerminalMappedRecord)
            out = new TerminalMappedRecord(new TerminalIndexedRecord(this));
        else if(inRecord instanceof KeysRecord) {
            out = new TerminalIndexedRecord(this);
        }

        if(!execute(conn,interactionSpec,inRecord,out))
            return null;

        return out;
    }


    /**
     * Printing still held by the terminal description is turned into a PrintWarning before the
     * handle is removed, so it reaches the caller.
     */
    @Override
    void remove(Object con) {

        if(_debug_ && debugWriter != null)
            debugWriter.println("<TMC>remove : hasPrinting=" + coder.tdf.remainsPrinting() + "</TMC>");

        if(coder.tdf.remainsPrinting())
           addWarning(new PrintWarning("",new Print(coder.tdf.getPrinting(true))));

        super.remove(con);

    }


    String getDevice() {
        return device;
    }

    @Override
    public TerminalMetaData getTerminalMetaData() {
        // Delegates to the coder, which was created in connect.
        return((TerminalMetaData)coder.getMetaData());
    }

    @Override
    public int verifyScreen(String formula) {
        // Uses the same recognizer as the "verify" function; execute treats a result of 0 or more
        // as a match.
        return(coder.recognizer.verify(formula,coder.tdf));
    }

    /**
     * The metadata object is built once. Its product name is the URL protocol plus " application",
     * so "telnet" gives "telnet application". maxConnections, the user name and the device are
     * applied again on every call, and a missing or mistyped maxConnections is ignored.
     */
    @Override
    public ManagedConnectionMetaData getMetaData() throws ResourceException {

        if(mcmd == null) {
            mcmd = new ManagedConnectionMetaDataImpl();
            URLParser parsed = (URLParser)conInfo.getExtraProperty("parsedURL");
            StringBuffer sb = new StringBuffer(parsed.getProtocol());
            sb.append(" application");
            mcmd.setEISProductName(sb.toString());
            mcmd.setEISProductVersion("");
        }

        try {
            int max = ((Integer)conInfo.getExtraProperty("maxConnections")).intValue();
            mcmd.setMaxConnections(max);
        }
        catch(Exception x) {}

        mcmd.setUserName(logUser);
        mcmd.setDeviceName(device);

        return mcmd;

    }

    @Override
    ConnectionMetaData getConnectionMetaData() {

        // Built once, the same way as getMetaData, with an empty version; only the user name is
        // updated on later calls.
        if(comd == null) {
            URLParser parsed = (URLParser)conInfo.getExtraProperty("parsedURL");
            StringBuffer sb = new StringBuffer(parsed.getProtocol());
            sb.append(" application");
            comd = new ConnectionMetaDataImpl(sb.toString(),"",this);
        }

        comd.setUserName(logUser);

        return comd;

    }


    /**
     * Replaces $USER, $PASS and $attribute values of the record before sending.
     */
    void processRuntimeValues(TerminalIndexedRecord sir) {

        // Each field must match "$USER" or "$PASS" exactly. If the matching login value is null,
        // the field falls through to the attribute lookup, with "USER" or "PASS" as the key.
        for(int i=0; i < sir.size(); i++) {

            boolean done = false;

            String s = (String)sir.get(i);

            if("$USER".equals(s)) {

                if(logUser != null) {
                    sir.set(i,logUser);
                    if(_debug_ && debugWriter != null) {
                        debugWriter.println("<data-manager>");
                        debugWriter.println("\t$USER replaced by [" + logUser + "]");
                        debugWriter.println("</data-manager>");
                    }
                    done = true;
                }

            }
            else if("$PASS".equals(s)) {

                if(logPassword != null) {
                    sir.set(i,logPassword);
                    if(_debug_ && debugWriter != null) {
                        debugWriter.println("<data-manager>");
                        debugWriter.println("\t$PASS replaced by [*****]");
                        debugWriter.println("</data-manager>");
                    }
                    done = true;
                }
            }

            if(!done && (connectionAttributes != null) && (s != null)) {
                // A field such as "$dept" becomes the "dept" attribute, for example "42". Fields
                // with no matching attribute stay unchanged.
                if(s.startsWith("$") && (s = connectionAttributes.getProperty(s.substring(1))) != null) {
                    // IndexedRecord is a List, so set returns the replaced value, here the
                    // original "$name" text shown in the debug line.
                    String key = (String)sir.set(i,s);
                    if(_debug_ && debugWriter != null) {
                            debugWriter.println("<data-manager>");
                            debugWriter.println("\t" + key + " replaced by [" + s + "]");
                            debugWriter.println("</data-manager>");
                    }
                }
            }

        }
    }



    /**
     * Passes the lookup to the factory's screen manager and returns null when there is none.
     */
    ScreenQualifier getScreenQualifier(int where, String name) {

        if(((AbstractTerminalManagedConnectionFactory)mcf).screenManager != null)
            return(((AbstractTerminalManagedConnectionFactory)mcf).screenManager.getScreenQualifier(where,name));

        return null;
    }

}
