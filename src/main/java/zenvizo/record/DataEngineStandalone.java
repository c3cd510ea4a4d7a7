/*
 * Runs the data engine outside a container. Each constructor stores one source of configuration (a
 * JDBC connection, a DataSource or a repository directory) and a debug flag, then calls ejbCreate.
 * A CreateException from ejbCreate is rethrown as an IllegalArgumentException that keeps it as the
 * cause. The protected getters return the stored values and fail when the needed one was not
 * supplied. The record getters return a clone of what the superclass lookup yields. main and
 * createConnection build a JDBC connection from an XML resource file, then parse and assemble one
 * message from a file for tracing.
 */
package zenvizo.record;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.sql.DataSource;

import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.sql.StandaloneContext;
import zenvizo.util.FileContent;

public class DataEngineStandalone extends DataEngineEJB
{
  /**
   * Set only by the directory constructor; otherwise null, so getRepositoryDir throws.
   */
  String     repositoryDir;
  boolean    debug;
  DataSource repository;

  public DataEngineStandalone( )
  {
    try
      {
      // No source is set here, so a later connection or directory lookup fails unless a subclass
      // supplies one.
      ejbCreate();
      }
    catch ( CreateException x )
      {
      // The unchecked exception lets the constructor stay free of a throws clause, and initCause
      // keeps the original stack for diagnosis.
      IllegalArgumentException iax = new IllegalArgumentException( x.toString() );
      iax.initCause( x );
      throw iax;
      }
  }

  public DataEngineStandalone( Connection con, boolean dbg )
  {
    // The fields are assigned before ejbCreate, so anything read during creation already sees the
    // given connection and debug flag.
    connection = con;
    debug = dbg;
    try
      {
      ejbCreate();
      }
    catch ( CreateException x )
      {
      IllegalArgumentException iax = new IllegalArgumentException( x.toString() );
      iax.initCause( x );
      throw iax;
      }
  }

  public DataEngineStandalone( DataSource ds, boolean dbg )
  {
    repository = ds;
    debug = dbg;
    try
      {
      ejbCreate();
      }
    catch ( CreateException x )
      {
      IllegalArgumentException iax = new IllegalArgumentException( x.toString() );
      iax.initCause( x );
      throw iax;
      }
  }

  public DataEngineStandalone( String dir, boolean dbg )
  {
    repositoryDir = dir;
    debug = dbg;
    try
      {
      ejbCreate();
      }
    catch ( CreateException x )
      {
      IllegalArgumentException iax = new IllegalArgumentException( x.toString() );
      iax.initCause( x );
      throw iax;
      }
  }

  protected Connection getConnection( )
    throws Exception
  {
    // A DataSource takes priority and yields a connection per call. The directly supplied
    // connection is returned as is on every call.
    if ( repository != null )
      return repository.getConnection();
    if ( connection == null )
      throw new NullPointerException( "No JDBC Connection provided" );
    return connection;
  }

  protected String getRepositoryDir( )
    throws Exception
  {
    // A missing directory surfaces as NullPointerException with a message rather than as a null
    // path.
    if ( repositoryDir == null )
      throw new NullPointerException( "No repository directory provided" );
    return repositoryDir;
  }

  protected boolean getDebug( )
    throws Exception
  {
    return debug;
  }

  public MappedRecord getDomMappedRecord( String name, String key )
    throws MissingResourceException
  {
    DomMappedRecordImpl rec = (DomMappedRecordImpl)super.getDomMappedRecord( name, key );
    // Callers get their own clone, so later changes to it are made on the clone.
    return (MappedRecord)rec.clone( );
  }

  public IndexedRecord getDomIndexedRecord( String name, String key )
    throws MissingResourceException
  {
    DomIndexedRecordImpl rec = (DomIndexedRecordImpl)super.getDomIndexedRecord( name, key );
    return (IndexedRecord)rec.clone( );
  }

  public static void main( String[] args )
    throws Exception
  {
    // args[0] is the path of the JDBC resource XML and args[1] the message file to parse.
    DataEngineImpl mgr = new DataEngineImpl( createConnection( args[0] ), false );
    System.err.println( "ADT-COMMON in HL7_MSG" );
    DomMappedRecordImpl rec = (DomMappedRecordImpl)mgr.getMappedRecord( "ORN", "HPRIM_MSG" );
    rec.getMetaData().put( "data-engine", mgr );
    rec.getMetaData().put( "indent", "true" );
    rec.getMetaData().put( "xmlns", "false" );
    rec.getMetaData().put( "noxml", "false" );
    rec.getMetaData().put( "parse-trace", "true" );
    // The bytes are decoded with the platform default charset.
    String content = new String( FileContent.getContent( new File( args[1] ) ) );
    rec.parse( content );
    // endOfRecord is set only after parsing, so it affects assembly and not the parse.
    rec.getMetaData().put( "endOfRecord", "\r" );
    rec.getMetaData().put( "assemble-trace", "true" );
    System.err.println( rec.assemble() );
  }

  public static Connection createConnection( String conf )
    throws Exception
  {
    byte[] xml = FileContent.getContent( conf );

    XMLJava conv = new XMLJava();
    // The format line tells the XML converter which package to map elements into, so the result
    // can be cast to JdbcResource.
    conv.setFormat( "package.1=zenvizo.server.deploy.runtime" );
    JdbcResource res = (JdbcResource)conv.convert( xml );
    Properties prop = new Properties();
    // prepareEnv fills prop and returns either a DataSource, used directly, or a Driver.
    Object drv = StandaloneContext.prepareEnv( res, (String)null, prop );
    if ( drv instanceof DataSource )
      return ((DataSource)drv).getConnection();
    Driver driver = (Driver)drv;
    // driver-url is removed so that the remaining properties passed to connect hold only
    // connection settings.
    String driverUrl = (String)prop.remove( "driver-url" );
    return driver.connect( driverUrl, prop );
  }
}
