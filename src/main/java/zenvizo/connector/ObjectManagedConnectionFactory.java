/*
 * Creates object-access connection factories and managed connections, keeping bean settings such
 * as key, repository URL and JDBC credentials in conInfo. Creating a connection factory first runs
 * loadDataManager, which once per factory builds a message manager from a database repository (an
 * INTERNAL server connection or a jdbc: URL) or from a file-system repository, and loads the
 * message qualifiers for key. Connections created by this factory read that shared manager during
 * connect. createManagedConnection runs the license check on the first creation only, builds the
 * connection through the superclass, connects it, and destroys it if connecting fails.
 */
package zenvizo.connector;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ResourceAllocationException;
import javax.security.auth.Subject;

import zenvizo.record.DomDbManagerRepository;
import zenvizo.record.DomFsManagerRepository;
import zenvizo.record.DomMessageManager;
import zenvizo.util.URLParser;

/**  This class is the implementation of a ManagedConnectionFactory
 *  The connection descriptor is accessible through the connectionURL
 *    (connectionURL is inherited from AbstractManagedConnectionFactory)
 */
public class ObjectManagedConnectionFactory extends AbstractManagedConnectionFactory  
{
	
    int defaultReadTo;
    int readSpacing;
    Class accessClass;
    Class screenClass;
    
    /**
     * Shared by every connection from this factory, and null when no repository is configured;
     * transient, so it is not serialized.
     */
    transient protected DomMessageManager messageManager ;
    /**
     * Guards the one-time license check in createManagedConnection.
     */
    boolean createDone = false;
     
    /**
     * Set once loadDataManager completes so that later calls return at once; being transient, it
     * is false again after deserialization, so loading reruns.
     */
    transient boolean useQualifiersEvaluated = false;
    Exception screenManagerError;
     
    /** 
     * Default constructor
     */
     
    public ObjectManagedConnectionFactory ()
    {
      super ();
    }
   
    public void setConnectionURL( String url )
    { super.setConnectionURL ( url); 
     }
     
    public Object createConnectionFactory()  throws  ResourceException
    {
     	// The no-argument form runs prepareCreateConnectionFactory and uses the inherited cmgr;
     	// the other form uses the manager it is given.
     	prepareCreateConnectionFactory ();
      	loadDataManager ();
      	return new ObjectConnectionFactory ( cmgr, this );
    }
    public Object createConnectionFactory( ConnectionManager cmgr) throws  ResourceException
    {
      loadDataManager ();
      return new ObjectConnectionFactory ( cmgr, this );
    }
     
    /** Create a managed connection and connect it
     * @param subject the security qualifier
     * @param info configuration element
     * @return a ManagedConnection
     * @throws ResourceException
     */
     
    public ManagedConnection createManagedConnection (Subject subject, ConnectionRequestInfo info)
      throws ResourceException
    {
      ObjectManagedConnection adapt;
      String screenClassName = null;
      synchronized ( this )
      { 
        // Checked under the factory lock; if manageLicense throws, createDone stays false and the
        // next creation checks again.
        if ( ! createDone ) 
        {
          manageLicense ( "ra.object",  info );
          createDone = true;
        }
      }
      adapt = (ObjectManagedConnection) super.createManagedConnection ( subject, info);
      try
      { 
        adapt.connect (); 
      } 
      catch ( Exception cx )
      {
        // A failed connect destroys the half-built connection; the cast inside try rethrows a
        // ResourceException unchanged, while a ClassCastException marks any other exception, which
        // is wrapped with its cause linked.
        adapt.destroy ();
        try { throw (ResourceException) cx; }
        catch ( ClassCastException ccx )
        {
          ResourceException rx = new ResourceException ( cx.getMessage () );
          rx.setLinkedException ( cx );
          throw rx;
        }
      }
      return adapt;
    }
    public void setObjectContentAccesMode ( int mode )
    {
      // Only modes 1 to 7 are stored, the same range execute accepts; other values are ignored and
      // the previous mode is kept.
      if ( mode > 0 && mode < 8 )
      conInfo.putExtraProperty ( "objectContentAccesMode", new Integer ( mode ) );
    }
    public int getObjectContentAccesMode ()
    {
    	// Unboxing fails with a NullPointerException when no mode has been set.
    	return ( ( Integer  )  conInfo.getExtraProperty ( "objectContentAccesMode" ) ).intValue ( );
    }
    public void setKey ( String value )
    {
      // Blank or null values are ignored, so the previous key stays.
      if ( value != null && value.trim ().length() > 0 ) 
      conInfo.putProperty ( "key", value );
    }

    public String getKey ()  { return conInfo.getProperty ( "key" ); }

    public void setRepositoryURL ( String value )
    {
      if ( value != null && value.trim ().length() > 0 ) 
      conInfo.putProperty ( "repositoryURL", value );
    }
    public String getRepositoryURL () { return conInfo.getProperty ( "repositoryURL" );}

    public void setJdbcDriver ( String value )
    {
      if ( value != null && value.trim ().length() > 0 ) 
      conInfo.putProperty ( "jdbcDriver", value );
    }
    public String getJdbcDriver () { return conInfo.getProperty ( "jdbcDriver" );}

    public void setJdbcUser ( String value )
    {
      // Stored as given, even when null or empty; an empty user makes loadDataManager connect
      // without credentials.
      conInfo.putProperty ( "jdbcUser", value );
    }
    public String getJdbcUser () { return conInfo.getProperty ( "jdbcUser" );}
    public void setJdbcPassword ( String value )
    {
      conInfo.putProperty ( "jdbcPassword", value );
    }
    public String getJdbcPassword () { return conInfo.getProperty ( "jdbcPassword" );}
    
     
    /**
      * Loads the message manager once, from the repository given by repositoryURL
      *   (INTERNAL server connection or a JDBC database) or else from the
      *   file system repository
      */
      
    synchronized void loadDataManager() throws ResourceAllocationException
    {
      if ( useQualifiersEvaluated ) return;
      boolean useScreenQualifiers = true;
      String repository = conInfo.getProperty ( "repository" );
      String repositoryURL = conInfo.getProperty ( "repositoryURL" );
      if ( repositoryURL != null && repositoryURL.length() > 0 )
      {
        Connection conn = null;
        // The base directory is read inside a privileged block so that a security manager does not
        // deny it.
        String zenvizoBase = (String) AccessController.doPrivileged (
          new PrivilegedAction () { public Object run() { return System.getProperty ( "zenvizo.base" ); } });
        // INTERNAL reaches the server's Manager through reflection; without the base directory no
        // connection is made, and any missing class or method becomes a
        // ResourceAllocationException.
        if ("INTERNAL".equals ( repositoryURL ))
        {
     		Object[] param = new Object [] {};
     		Class manager = null;
     		try 
     		{
     			manager = Class.forName ( "zenvizo.server.Manager" );
     			if ( zenvizoBase != null )
     			{
					Method method = manager.getDeclaredMethod ( "getInstance", (Class[]) null );
					Object managerInstance = method.invoke ( null, param );
					method = manager.getDeclaredMethod ( "getConnection", (Class[]) null );
					conn =(Connection) method.invoke ( managerInstance, param );
     			}
     			else useScreenQualifiers = false;  // no dialog with dataset, no screen !
     		}
     		catch ( ClassNotFoundException cnfe )
     		{ 
     			throw new ResourceAllocationException ( "Can't use INTERNAL outside of a Zenvizo Server: " + cnfe.getMessage() );
     		}
     		catch ( NoSuchMethodException nsme )
     		{
     			throw new ResourceAllocationException ( "Can't use INTERNAL outside of a Zenvizo Server: " + nsme.getMessage() );
     		}
     		catch ( InvocationTargetException ite )
     		{
     			throw new ResourceAllocationException ( "Can't use INTERNAL outside of a Zenvizo Server: " + ite.getMessage() );
     		}
     		catch ( IllegalAccessException iae )
     		{
     			throw new ResourceAllocationException ( "Can't use INTERNAL outside of a Zenvizo Server: " + iae.getMessage() );
     		}
     		
        }
        else if ( repositoryURL.startsWith ( "jdbc:" ) )
        {
          try 
          {
            String jdbcDriver = conInfo.getProperty ( "jdbcDriver" );
            Class.forName (  jdbcDriver ).newInstance();
			String jdbcUser = conInfo.getProperty ( "jdbcUser" );
			String jdbcPassword = conInfo.getProperty ( "jdbcPassword" ); 
            // For example, with base /srv/app, jdbc:hsqldb:file:mydb splits at its last colon into
            // jdbc:hsqldb:file and mydb; because mydb is relative, the URL becomes
            // jdbc:hsqldb:file:/srv/app/db/hsql/mydb.
            if ( "org.hsqldb.jdbcDriver".equals ( jdbcDriver ) ) // relative HSQL databases live under zenvizo.base
            {
        	  if ( zenvizoBase != null )
        	  {   
        		int pos = repositoryURL.lastIndexOf ( ':' ); 
        		if ( pos > 0 )
        		{
        	      	String d = repositoryURL.substring ( 0, pos);
        	       	String e = repositoryURL.substring ( pos + 1 );
        	       	File f = new File ( e );
        	    	if ( ! f.isAbsolute () ) repositoryURL = d + ":" + zenvizoBase + File.separator + "db" + File.separator + "hsql" + File.separator + e;
        		}
        	  } 
            }
            // Credentials are passed only when a non-empty user is configured.
            if ( jdbcUser == null || jdbcUser.length() == 0 )
            conn = DriverManager.getConnection ( repositoryURL );
            else 
            conn = DriverManager.getConnection ( repositoryURL, jdbcUser, jdbcPassword );
          }
          catch ( ClassNotFoundException e )
          { ResourceAllocationException rax = new ResourceAllocationException ( e.toString() );
            rax.setLinkedException ( e );
            throw rax;
          }
          catch ( InstantiationException e )
          {
            ResourceAllocationException rax = new ResourceAllocationException ( e.toString() );
            rax.setLinkedException ( e );
            throw rax;
          }
          catch ( IllegalAccessException e ) 
          { ResourceAllocationException rax = new ResourceAllocationException ( e.toString() );
            rax.setLinkedException ( e );
            throw rax;
          }
          catch ( SQLException e )
          { ResourceAllocationException rax = new ResourceAllocationException ( e.toString() );
            rax.setLinkedException ( e );
            throw rax;
          }
        }
        // The qualifiers for key are read through the database repository before the connection is
        // closed; the connection is closed in both the INTERNAL and the JDBC case.
        if ( conn != null )
        {
          messageManager = new DomMessageManager () ;
          DomDbManagerRepository mr = new DomDbManagerRepository ( conn, repository );
          mr.setConnectionInfo ( conInfo );
          messageManager.setManagerRepository ( mr );
          try
          {
            URLParser dbg = (URLParser) conInfo.getExtraProperty ( "debugURL" );
            // The debug level is the debugURL anchor parsed as an integer; a missing URL or
            // non-numeric anchor is swallowed and no debug level is set.
            int dlevel = Integer.parseInt ( dbg.getAnchor() );
            mr.setDebug ( dlevel );
            messageManager.setDebug ( dlevel );
          }
          catch ( Exception e ) { }
          messageManager.setConnectionInfo ( conInfo );
          String key = conInfo.getProperty ( "key" );
          messageManager.setMap ( mr.readMessageQualifier ( key ) );
          try { conn.close (); }
          catch ( SQLException sqle ) { }
        }
        else useScreenQualifiers = false;
      } 
      else if ( repository != null ) 
      {
        // Used only when no repositoryURL is set; with neither repositoryURL nor repository, no
        // message manager is created.
        messageManager = new DomMessageManager () ;
        DomFsManagerRepository mr = new DomFsManagerRepository ( repository );
        mr.setConnectionInfo ( conInfo );
        messageManager.setManagerRepository ( mr );
        try
        {
          URLParser dbg = (URLParser) conInfo.getExtraProperty ( "debugURL" );
          int dlevel = Integer.parseInt ( dbg.getAnchor() );
          mr.setDebug ( dlevel );
          messageManager.setDebug ( dlevel );
        }
        catch ( Exception e ) { }
        messageManager.setConnectionInfo ( conInfo );
        String key = conInfo.getProperty ( "key" );
        messageManager.setMap ( mr.readMessageQualifier ( key ) );
      } 
      // Reached only on success; a thrown exception leaves the flag false, so the next factory
      // creation retries the whole load.
      useQualifiersEvaluated = true;
    }
}
