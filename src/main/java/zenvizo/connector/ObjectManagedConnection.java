/*
 * Implements a managed connection that hands each interaction to a process object, which is
 * created locally or, when connectionURL is set, obtained from a factory looked up through RMI
 * Naming. The factory calls connect once after creation; it chooses security attributes, reads
 * settings from conInfo, sets up the process object and leaves the connection idle in state 1.
 * getConnection hands out ObjectConnection handles, and checkState moves the connection to state 2
 * before use. The three-argument execute unwraps the input record, optionally traces the caller
 * and returns the result in the same record kind that was passed. The four-argument execute copies
 * that result into a caller record through extract.
 */
package zenvizo.connector;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;
import javax.resource.spi.CommException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;

import zenvizo.connector.cci.ObjectField;
import zenvizo.connector.cci.ObjectIndexedRecord;
import zenvizo.connector.cci.ObjectInteractionSpec;
import zenvizo.connector.cci.ObjectMappedRecord;
import zenvizo.connector.cci.ObjectRecordBuilder;
import zenvizo.connector.cci.ProcessObject;
import zenvizo.connector.cci.ProcessObjectFactory;
import zenvizo.connector.manager.AbstractResourceSecurity;
import zenvizo.connector.manager.SubjectClonage;
import zenvizo.util.DebugTrace;
import zenvizo.util.LogRecord;
import zenvizo.util.Tracer;
import zenvizo.util.URLParser;

/**
 * This class is the implementation of a ManagedConnection
 * This implementation is specific to the object access type
 * @see zenvizo.connector.ObjectConnection
 * 
 */
public class ObjectManagedConnection extends AbstractManagedConnection implements DebugLevel
{
    static final String EISProductName = "Object Oriented Applications";
    static final String EISProductVersion = "X.X.X";
    /**
     * Formats the time element of debug traces; the kk pattern prints hours 1 to 24, so midnight
     * appears as hour 24, not 00.
     */
    static SimpleDateFormat formatter = new SimpleDateFormat ("yyyy:MM:dd kk:mm:ss:SSS");

     
    /**
     * Set in connect from bit 0 of debugLevel; together with a non-null debugWriter it gates every
     * debug print in this class.
     */
    boolean _debug_ = false ;
    /**
     * Read from the key property in connect, and reported as the device name by getMetaData.
     */
    String key = null;
    int cleanupTimeout = 0;
    int destroyTimeout = 0;
    /**
     * Keeps 10000 unless connect finds an Integer defaultReadTo extra property.
     */
    int defaultReadTo = 10000;
    int readSpacing;
     
    /** A Properties that can be null ( interface or remote selection path)
     */
    Properties connectionAttributes ;    
    /**
     * Receives every interaction; it is assigned in connect and closed in destroy.
     */
    ProcessObject process;
     

    /**
     * Package-private; the fields are filled later by connect, not here.
     */
    ObjectManagedConnection () {}

    /**  Create a Connection object for this ManagedConnection.
     */
    public Object getConnection(Subject subject, ConnectionRequestInfo crinf)
      throws ResourceException
    {
      DebugTrace.method();
      // Each call makes a new handle bound to this managed connection and registers it through
      // setActive; the subject and request info are not examined.
      ObjectConnection con = new ObjectConnection ( this ) ;
      setActive ( con ) ;
      return con ;
    }

    public boolean isIdle()
    {
      // State 1 is set at the end of connect and of cleanup.
      return ( state == 1 );
    }

    /**  Check the intern state: raise an exception if the broker is inactive or error
     *  and otherwise mark the broker as active 
     * @param c the connection handle
     * @throws ResourceException if the broker is inactive or in error
     */
    void checkState ( Connection c ) throws ResourceException
    {
      // The state codes are tested before the handle, so a connection in state 3 or 4 reports that
      // condition even when the handle is also inactive; a handle that is not an ObjectConnection
      // fails the cast.
      if ( state == 3 )
      {
        String msg = LogRecord.getConnectorString("connector.io-broken");
	throw new javax.resource.spi.IllegalStateException( msg );
      }
      else if ( state == 4 )
      {
        String msg = LogRecord.getConnectorString("connector.io-destroyed");
	throw new javax.resource.spi.IllegalStateException( msg );
      }
      else if ( ! ((ObjectConnection) c).isActive () )
      {
        String msg = LogRecord.getConnectorString("connector.io-inactive");
	throw new javax.resource.spi.IllegalStateException( msg );
      }
      else state = 2 ;
    }

    public void cleanup() throws ResourceException
    {
      // The connection reads as idle again only after super.cleanup returns; if that throws, state
      // stays 5 and lifeCycle stays 4.
      lifeCycle = 4;
      DebugTrace.method ();
      state = 5;
      super.cleanup();
      lifeCycle = 8;
      state = 1;
    }
    public boolean needsCleanup ()
    {
      // Returns false whether or not stateName is set.
      if ( stateName != null ) return false;
      return false;
    }

    public void destroy() throws ResourceException
    {
      if ( _debug_ && debugWriter != null )
	debugWriter.println ( "<SMC> ######################### DESTROY ######################### </SMC>");
    	DebugTrace.method ();
      // The prior state is saved so a connection in state 3 keeps that code after destruction; any
      // other prior state ends as 4.
      int saveState = state;
      lifeCycle = 2;
      state = 5;
      if ( process != null ) 
      {
      	// A RemoteException from closing the process object is swallowed, so superclass
      	// destruction still runs.
      	try { process.close (); }
      	catch ( RemoteException re ) { }
      }
      super.destroy();
      state = saveState ;
      if ( state != 3 ) 
        state = 4;
    }
    /** Connect to the specified target (connectionURL)
     * @throws ResourceException
     * @see zenvizo.connector.AbstractManagedConnection#connect()
     */
    void connect() throws ResourceException
    {
    	int waitConnection = 60000;
    	long st = System.currentTimeMillis();
    	DebugTrace.method ();
    
      	// Bit 0 (value 1) enables this connection's own debug output; bit 1 (value 2) is passed
      	// further down to the factory's message manager.
      	_debug_ = ( debugLevel & 1 ) == 1 ;
      	// With a valid caller subject and mapped security, attributes come from the subject;
      	// otherwise they come from the pool slot number; with no security object,
      	// connectionAttributes stays null.
      	AbstractResourceSecurity rc = mcf.getAbstractResourceSecurity ();

      // if there is mapping qualifiers with a valid subject -> there is an authentification
 
      	if (SubjectClonage.isSubjectValid ( callerSubject ) && rc != null && rc.isMapped ())
        	connectionAttributes = rc.getAttributes ( callerSubject );
      	else if (rc != null)
           connectionAttributes = rc.getAttributes ( slotNumber );
             
      // get the processObject and process parameters

      	key = conInfo.getProperty ( "key" );
      	// A missing extra property (null unboxing) or a non-Integer value (failed cast) is
      	// swallowed, so defaultReadTo keeps its previous value.
      	try
      	{
        	defaultReadTo = ((Integer) conInfo.getExtraProperty ( "defaultReadTo" )).intValue ();
      	}
      	catch ( Exception toe )	{ }

      	// Without connectionURL the process object is local; with it, the URL must name an
      	// RMI-bound ProcessObjectFactory that creates the process object.
      	if ( conInfo.getProperty ( "connectionURL" ) == null )
      	{
            process = new ProcessObjectImpl ();
      	}
      	else
      	{
        	try
        	{
          		ProcessObjectFactory pof = (ProcessObjectFactory) Naming.lookup ( conInfo.getProperty ( "connectionURL" ) );
          		process = pof.createProcessObject ();
        	}
        	catch ( Exception iox )
        	{
          		// Any lookup, cast or creation failure surfaces as a CommException that links the
          		// original cause.
          		CommException ex = new CommException ( iox.toString() );
          		ex.setLinkedException ( iox );
          		throw ex;
        	}
      	}
        try
        {
          // The trace level and any configured content access mode reach the process object before
          // its first interaction; a RemoteException keeps only its message.
          process.setTrace(debugLevel);
          if ( conInfo.getExtraProperty ( "objectContentAccesMode" ) != null )
          process.setObjectContentAccesMode ( ((Integer) conInfo.getExtraProperty( "objectContentAccesMode" )).intValue() );
       	}
        catch ( RemoteException e )
        {
      	   throw new ResourceException ( e.getMessage() ) ;
        }

        if ( debugWriter != null )
      	{
        	debugWriter.println ( "<!-- Connector Enabled at "+   new Date(System.currentTimeMillis() ).toString()+" traceLevel="+debugLevel+" -->");
        	// The message manager exists only if the factory's loadDataManager built one from a
        	// repository.
        	if ( ((ObjectManagedConnectionFactory) mcf).messageManager != null )
        	{
          		((ObjectManagedConnectionFactory) mcf).messageManager.setDebug ( ( debugLevel & 2 ) == 2 ) ;
          		((ObjectManagedConnectionFactory) mcf).messageManager.setDebugWriter ( debugWriter );
        	}
      	}
      // this resource is ready
      	state = 5 ;
      	// Ready states are set last, so an exception earlier in connect leaves state untouched,
      	// and createManagedConnection then destroys the connection.
      	lifeCycle = 8;
      	state = 1 ;
    }
    /** Execute an interaction 
     * @param conn the parent connection
     * @param is the interaction specification
     * @param r the record describing the command
     * @return the record that is the value of the command
     */
    public synchronized Record execute (
          Connection conn, InteractionSpec is, Record r)
      throws ResourceException
    {
      long et = System.currentTimeMillis ();
      String nl = System.getProperty ( "line.separator" );
      StringBuffer traceSb = null;
      boolean traced = false;
      Tracer tracer = null;
      // A null input record leaves rin null and passes it to the process object as is; a mapped
      // record is unwrapped to its indexed record; any other record type is rejected.
      ObjectIndexedRecordImpl rin= null, rout = null;
      if ( r != null )
      {
        if ( r instanceof ObjectIndexedRecordImpl )
          rin = ( ObjectIndexedRecordImpl ) r;
        else if ( r instanceof ObjectMappedRecordImpl )
          rin = ( ObjectIndexedRecordImpl ) ((ObjectMappedRecordImpl) r).getIndexedRecord();
        else throw new ResourceException ( r.getClass().getName() + ": unsupported object" );
      }

      try
      {
        // The tracer is looked up in the component environment on every call; if the lookup fails
        // with NamingException or returns null, traced stays false.
        Context ctx = new InitialContext ();
        tracer = (Tracer) ctx.lookup ( "java:comp/env/services/tracer" );
        if ( tracer != null ) traced = tracer.isEnabled ( 2 );
      }
      catch ( NamingException ne ) { }
      // The spec must be an ObjectInteractionSpec, or the cast fails.
      ObjectInteractionSpec sis = (ObjectInteractionSpec) is ;
      sis.reset ();
      if ( traced )
      {
        traceSb = new StringBuffer ();
        // The interaction verb is used as an array index, so it must be a valid position in
        // debugModeName.
        traceSb.append ( "\t<mode>" + ObjectInteractionSpec.debugModeName [ sis.getInteractionVerb() ] + "</mode>" ).append ( nl );
        if ( sis.getFunctionName() != null )
      	  traceSb.append ( "\t<functionName>" + sis.getFunctionName() + "</functionName>" ).append ( nl );
        // the "called in" information
        ByteArrayOutputStream bos = new ByteArrayOutputStream ();
        PrintWriter pw = new PrintWriter ( bos, true );
        try
        {
          // The exception is thrown and caught only to print the current stack into a string; the
          // first token skipped below is the exception line itself.
          throw new Exception ();
        }
        catch ( Exception e )
        {
          e.printStackTrace ( pw );
          StringTokenizer tk = new StringTokenizer ( bos.toString (), nl ); 
          traceSb.append ( "\t<called-in>" ).append ( nl );
          if ( tk.hasMoreTokens () ) tk.nextToken ();
          // Skipped frames do not advance i, so only the first frame outside the java., sun., org.
          // and zenvizo. packages is kept; for example, "at app.Billing.run(Billing.java:42)" is
          // recorded as "app.Billing.run(Billing.java:42)".
          for ( int i = 0 ; i < 1 && tk.hasMoreTokens () ; )
          { 
            String s = tk.nextToken ().trim ();
            if ( s.startsWith ( "at " ) ) s = s.substring( 3 );
            if ( s.startsWith ( "java." ) ) continue;
            if ( s.startsWith ( "sun." ) ) continue;
            if ( s.startsWith ( "org." ) ) continue;
            if ( s.startsWith ( "zenvizo." ) ) continue;
            traceSb.append ( "\t\t" + s ).append ( nl );
            i++;
          }
          traceSb.append ( "\t</called-in>" ).append ( nl );
        }
      }
      if ( _debug_ && debugWriter != null )
      {
        debugWriter.println ( "<OMC>EXECUTE call" );
        debugWriter.println ( "\t<time>" + formatter.format ( new Date ( et ) ) + "</time>" );
        debugWriter.println ( "\t<mode>" + ObjectInteractionSpec.debugModeName [ sis.getInteractionVerb() ] + "</mode>" );
        if ( sis.getFunctionName() != null ) 
      	  debugWriter.println ( "\t<functionName>" + sis.getFunctionName() + "</functionName>" );
        // This runs only when debugLevel equals exactly 1, not merely when bit 0 is set; up to
        // three frames are kept after the connector, reflection, server and Thread frames are
        // filtered out.
        if ( debugLevel == 1 )
        {
          // the "called in" information
          ByteArrayOutputStream bos = new ByteArrayOutputStream ();
          PrintWriter pw = new PrintWriter ( bos, true );
          try
          {
            throw new Exception ();
          }
          catch ( Exception e )
          {
            e.printStackTrace ( pw );
            StringTokenizer tk = new StringTokenizer ( bos.toString (), nl ); 
          	debugWriter.println ( "\t<called-in>" );
            if ( tk.hasMoreTokens () ) tk.nextToken ();
            for ( int i = 0 ; i < 3 && tk.hasMoreTokens () ; )
            { 
              String s = tk.nextToken ().trim ();
              if ( s.startsWith ( "at " ) ) s = s.substring( 3 );
              if ( s.startsWith ( "zenvizo.connector" ) ) continue;
              if ( s.startsWith ( "sun.reflect" ) ) continue;
              if ( s.startsWith ( "zenvizo.server.AcpService" ) ) continue;
              if ( s.startsWith ( "zenvizo.server.ServiceContainer" ) ) continue;
              if ( s.startsWith ( "zenvizo.server.AcpExecution" ) ) continue;
              if ( s.startsWith ( "java.lang.Thread" ) ) continue;
              debugWriter.println ( "\t\t" + s );
              i++;
            }
          	debugWriter.println ( "\t</called-in>" );
          }
        }
      }
      try
      {
        // A function name starting with objectContentAccesMode= is a control command that changes
        // the process object's mode instead of running an interaction.
        if ( sis.getFunctionName() == null || ! sis.getFunctionName().startsWith ( "objectContentAccesMode=" ) )
        {
      	  boolean gotException = false;
      	  // An InvocationTargetException becomes a warning carrying its cause's text; the call
      	  // then returns null instead of throwing.
      	  try { rout = (ObjectIndexedRecordImpl) process.execute ( sis, rin ); }
          catch ( java.lang.reflect.InvocationTargetException ite ) 
          {
          	java.lang.Throwable t = ((java.lang.Throwable) ite).getCause ();
          	addWarning (  new javax.resource.cci.ResourceWarning ( t.toString () ) );
          	gotException = true;
          }
      	  if ( traced )
      	  {
      	    // The process trace uses \n line ends, which are converted to the platform separator
      	    // here.
      	    traceSb.append ( process.getTrace ().replaceAll ( "\n", nl ) );
      	    if ( gotException ) traceSb.append ( nl ).append ( "\t<error>" ).append ( process.getError () ).append ( "</error>" ).append ( nl );
      	  }
          if ( _debug_ && debugWriter != null )
          {
            debugWriter.print ( process.getTrace ().replaceAll ( "\n", nl ) );
            if ( gotException ) debugWriter.println ( "\t<error>" + process.getError() + "</error>" );
            debugWriter.println ( "</OMC>");
          }
          // A null return is how a failed interaction is signalled; the four-argument execute maps
          // it to false.
          if ( gotException ) return null;
          // The result matches the input record's kind; a null input record is not an
          // ObjectIndexedRecordImpl, so it gets a mapped wrapper.
          if ( r instanceof ObjectIndexedRecordImpl )
            return ( Record ) rout;
          else
            return ( Record ) new ObjectMappedRecordImpl ( rout );
        }
        else
        {
          try
          {
            // For example, objectContentAccesMode=3 sets mode 3; =9 fails the 1 to 7 range and =x
            // fails parsing, and each failure becomes a warning with a null return.
            int mode = Integer.parseInt ( sis.getFunctionName().substring ( "objectContentAccesMode=".length () ) );
            if ( mode < 1 || mode > 7 )
              throw new IllegalArgumentException ( mode + ": unsupported value" );
            process.setObjectContentAccesMode ( mode );
            // An empty record of the caller's kind signals that the mode change succeeded.
            if ( r instanceof ObjectIndexedRecordImpl )
              return new ObjectIndexedRecordImpl ();
            else
              return new ObjectMappedRecordImpl ( new ObjectIndexedRecordImpl () );
          }
          catch ( IndexOutOfBoundsException iobe )
          {
            addWarning (  new javax.resource.cci.ResourceWarning ( iobe.toString () ) );
            return null;
          }
          catch ( NumberFormatException nfe )
          {
            addWarning (  new javax.resource.cci.ResourceWarning ( nfe.toString () ) );
            return null;
          }
          catch ( IllegalArgumentException iae )
          {
            addWarning (  new javax.resource.cci.ResourceWarning ( iae.toString () ) );
            return null;
          }
        }
      }
      catch ( RemoteException e )
      {
        // A RemoteException from the process object closes the debug block and is rethrown as a
        // ResourceException carrying only its message.
        if ( _debug_ && debugWriter != null )
        {
          debugWriter.println( "  Received exception:" );
          e.printStackTrace ( debugWriter );
          debugWriter.println ( "</OMC>");
        }
        throw new ResourceException ( e.getMessage() ) ;
      }
    }   

    /** Execute an interaction and copy its result into an output record
     * @param conn the parent connection
     * @param is the interaction specification
     * @param r the record describing the command
     * @param r2 the record receiving the result
     * @return false if the interaction produced no result
     */
    public synchronized boolean execute (Connection conn, InteractionSpec is, Record r, Record r2)
      throws ResourceException
    {
      // A null result, which is the warning case, gives false; with no r2 the result is dropped
      // but true is still returned.
      Record out = execute ( conn, is, r );
      if ( out == null ) return false;
      if ( r2 == null ) return true;
      // r2 is cleared before copying, and the output is reduced to its indexed record, whichever
      // record kind it is.
      if ( r2 instanceof ObjectIndexedRecord )
      {
        ((ObjectIndexedRecord) r2).clear ();
        if ( out instanceof ObjectIndexedRecord ) extract ( (ObjectIndexedRecord) out, (ObjectIndexedRecord) r2 );
        else if ( out instanceof ObjectMappedRecord ) extract ( ((ObjectMappedRecord) out).getIndexedRecord(), (ObjectIndexedRecord) r2 );
      }
               
      else if ( r2 instanceof ObjectMappedRecord )
      {
        ((ObjectMappedRecord) r2).clear ();
        if ( out instanceof ObjectMappedRecord ) extract ( ((ObjectMappedRecord) out).getIndexedRecord(), ((ObjectMappedRecord) r2).getIndexedRecord() );
        else if ( out instanceof ObjectIndexedRecord ) extract ( ((ObjectIndexedRecord) out), ((ObjectMappedRecord) r2).getIndexedRecord() );
      }
      return true;
    }   

    /**
     * @param src source
     * @param dest destination
     */
    private void extract ( ObjectIndexedRecord src, ObjectIndexedRecord dest )
    {
      // Copies values and field metadata position by position, recursing into nested indexed
      // records; a null src or dest copies nothing.
      if ( src == null || dest == null ) return;
      dest.setRecordName ( src.getRecordName () );
      for ( int i = 0 ; i < src.size() ; i++ )
      {
        Object v = src.get ( i );
        ObjectField m = (ObjectField) src.getMetaData ().get ( i );
        // Missing metadata gets a fresh description, and unnamed fields are named by their 1-based
        // position, so the third becomes field_3; a non-null value with no type takes its runtime
        // class name.
        if ( m == null ) m = new ObjectDescription ();
        if ( m.getName() == null )
          m.setName ( "field_" + ( i +1 ) );
        if ( m.getJavaType () == null && v != null )
          m.setJavaType ( v.getClass().getName() );
        if ( v instanceof ObjectIndexedRecord )
        {
          // src must also be an ObjectRecordBuilder; each nested copy is a new record named after
          // its field.
          ObjectIndexedRecord r = ((ObjectRecordBuilder) src).newObjectIndexed ();
          r.setRecordName ( m.getName () );
          extract ( (ObjectIndexedRecord) v, r );
          dest.add ( r );
          dest.getMetaData().add ( m );
        } 
        else
        {
          dest.add ( v );
          dest.getMetaData().add ( m );
        }
      }
    }


    /** Returns the ManagedConnection meta data
     */
    public ManagedConnectionMetaData getMetaData() throws ResourceException
    {
      int max;
      // Built once from the parsed URL's protocol; for example, protocol rmi gives "rmi
      // application", with an empty version.
      if ( mcmd == null )
      {
      	mcmd = new ManagedConnectionMetaDataImpl ();
      	URLParser parsed = (URLParser) conInfo.getExtraProperty ( "parsedURL" );
      	StringBuffer sb = new StringBuffer ( parsed.getProtocol() ); 
      	sb.append ( " application" );
      	mcmd.setEISProductName ( sb.toString () );
      	mcmd.setEISProductVersion ( "" );
      }
      try
      {
        // Re-read on every call; a missing or non-Integer value leaves the previous maximum in
        // place.
        max =   ((Integer) conInfo.getExtraProperty ( "maxConnections" )).intValue ();
        mcmd.setMaxConnections ( max );
      }
      catch ( Exception x ) {} // ignore
      // The user and device name are refreshed on every call, and the device name is the key read
      // in connect.
      mcmd.setUserName ( logUser );
      mcmd.setDeviceName ( key );
      return mcmd;
    }

    /** Returns the Connection meta data
     */
    ConnectionMetaData getConnectionMetaData()
    {
      // Built once with the name " application" and an empty version; only the user name is
      // refreshed on later calls.
      if ( comd == null )
      {
        URLParser parsed = (URLParser) conInfo.getExtraProperty ( "parsedURL" );
        StringBuffer sb = new StringBuffer (  ); 
        sb.append ( " application" );
        comd = new ConnectionMetaDataImpl ( sb.toString (), "", this );
      }
      comd.setUserName ( logUser );
      return comd;
    }
}
