/*
 * Managed connection factory for the SNA adapter. Setters validate and store configuration in
 * conInfo, some values also in fields; createConnectionFactory loads the message manager once,
 * from a JDBC or file-system repository, before building an SnaConnectionFactory, which reads
 * messageManager and the key from this object. createManagedConnection runs the license check once
 * per factory instance, then creates and connects an SnaManagedConnection, destroying it if
 * connect fails. The createDone and useQualifiersEvaluated flags are the shared state that keeps
 * license handling and repository loading to a single successful run.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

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

   /**
    *  Managed connection factory for the SNA adapter;
    *  its properties are kept in conInfo and it builds
    *  the SnaConnectionFactory and SnaManagedConnection instances.
    */

public class SnaManagedConnectionFactory
   extends AbstractManagedConnectionFactory
   {
   //----- Constants
   static final String[]
              protocolsOk = {"ibm-lu6.2", "ibm-lu0"};
   //----- Fields
   int        defaultReadTo;
   /**
    * Write timeout taken from setDefaultWriteTo; also kept in conInfo as an extra property.
    */
   int        defaultWriteTo;
   int        readSpacing;
   /**
    * Set only through setProtocol, so it is either null or one of protocolsOk.
    */
   String     protocol;
   /**
    * Class loaded by setConnectionURL and published to conInfo under "accessClass".
    */
   Class      accessClass;
   Class      screenClass;
   protected transient DomMessageManager messageManager; // not modified after bld; no sync needed
   /**
    * Guarded by synchronizing on this in createManagedConnection; becomes true only after
    * manageLicense returns normally.
    */
   boolean    createDone = false;
   /**
    * Set at the end of loadDataManager, so a load that throws leaves it false and the next call
    * tries again.
    */
   transient boolean useQualifiersEvaluated = false;

   Exception screenManagerError;

      /**
       * A null timeout is ignored and the previous value kept; otherwise it goes to the field and
       * to conInfo as the Integer object.
       */
      public void setDefaultReadTo(Integer timeout)
         {
         if (  timeout != null )
            {
            defaultReadTo = timeout.intValue();
            conInfo.putExtraProperty("defaultReadTo", timeout);
            }
         }

      public void setDefaultWriteTo(Integer timeout)
         {
         if (  timeout != null )
            {
            defaultWriteTo = timeout.intValue();
            conInfo.putExtraProperty("defaultWriteTo", timeout);
            }
         }

      Class getAccessClass()
         {
         return accessClass;
         }

      Class getScreenClass()
         {
         return screenClass;
         }

      /**
       * After the superclass stores the URL, the fixed access class is loaded; if it is not on the
       * classpath the failure is reported as an IllegalArgumentException carrying the class name.
       */
      public void setConnectionURL(String url)
         {
         super.setConnectionURL(url);
         String accessClassName
            = "zenvizo.connector.io.ExternalClient";
         try
            {
            accessClass = Class.forName(accessClassName);
            }
         catch (ClassNotFoundException ex)
            {
            throw new IllegalArgumentException(accessClassName);
            }
         conInfo.putExtraProperty("accessClass", accessClass);
         }

      /**
       * Matching is exact and case-sensitive against protocolsOk; null or any other value, for
       * example "IBM-LU0", throws IllegalArgumentException with the rejected value.
       */
      void setProtocol(String proto)
         {
         boolean ok = false;
         for ( int i = 0; i < protocolsOk.length; i++ )
            {
            if ( protocolsOk[i].equals(proto) )
               {
               protocol = new String(proto);
               conInfo.putProperty("protocol", protocol);
               ok = true;
               break;
               }
            }
         if ( !ok )
            throw new IllegalArgumentException(proto);
         }

      String getProtocol()
         {
         return protocol;
         }

      public void setEndPoint(String ep)
         {
         conInfo.putProperty("endPoint", ep);
         }
      public String getEndPoint()
         {
         return conInfo.getProperty("endPoint");
         }
      /**
       * Only "tps" and "ibm" are accepted; null fails both comparisons and is rejected too.
       */
      public void setProvider(String p)
         {
         if ( !"tps".equals(p) && !"ibm".equals(p) )
            throw new IllegalArgumentException(p);
         conInfo.putProperty("provider", p);
         }
      public String getProvider()
         {
         return conInfo.getProperty("provider");
         }

   //----- ManagedConnectionFactory interface methods

      public Object createConnectionFactory()
         throws ResourceException
         {
         // This form first calls prepareCreateConnectionFactory and then uses the cmgr field,
         // while the other form takes the manager as a parameter and skips that preparation.
         prepareCreateConnectionFactory();
         loadDataManager();
         return new SnaConnectionFactory(cmgr, this);
         }

      /**
       * Every failure is printed and then rethrown as the same object, so callers see the original
       * exception type.
       */
      public Object createConnectionFactory(ConnectionManager cmgr)
         throws ResourceException
         {
         try
            {
            loadDataManager();
            return new SnaConnectionFactory(cmgr, this);
            }
         catch ( ResourceException x )
            {
            x.printStackTrace();
            throw x;
            }
         catch ( RuntimeException x )
            {
            x.printStackTrace();
            throw x;
            }
         catch ( Error x )
            {
            x.printStackTrace();
            throw x;
            }
         }

   /**
    *    Checks the license once, then creates and connects
    *    a new SnaManagedConnection.
    *    @return the connected ManagedConnection
    */
      public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo info)
         throws ResourceException
         {
         String screenClassName = null;

         // Printed on every call; if setProtocol was never called the tag reads "ra.null".
         System.err.println("LICENSE:ra." + protocol);
         // Synchronizing on this lets only one thread run manageLicense; if it throws, createDone
         // stays false and the next call checks again.
         synchronized (this)
            {
            if ( !createDone )
               {
               manageLicense("ra." + protocol, info);
               createDone = true;
               }
            }
         // The superclass builds the connection object; the cast assumes it produced an
         // SnaManagedConnection.
         SnaManagedConnection adapt =
            (SnaManagedConnection) super.createManagedConnection(subject, info);
         try
            {
            // A connection that fails to connect is destroyed before the error leaves, so no
            // half-built connection is returned to the pool.
            adapt.connect();
            }
         catch (Exception cx)
            {  // must destroy what we created
            cx.printStackTrace();
            adapt.destroy();
            // The cast rethrows a ResourceException unchanged; any other exception fails the cast
            // and is wrapped below with its message and the original as linked exception.
            try
               {
               // if connect throws a ResourceException, rethrow it (raw)
               throw (ResourceException) cx;
               }
            catch ( ClassCastException ccx )
               {
               ccx.printStackTrace();
               // other types of Exception, throw as ResourceException
               ResourceException rx = new ResourceException(cx.getMessage());
               rx.setLinkedException(cx);
               throw rx;
               }
            }
         return adapt;
         }

      /**
       * Null or blank input is ignored and the earlier key kept; the same rule holds for
       * repositoryURL, jdbcDriver and characterSet, while jdbcUser and jdbcPassword are stored as
       * given.
       */
      public void setKey(String s)
         {
         if ( s != null && s.trim().length() > 0 )
            conInfo.putProperty("key", s);
         }
      public String getKey()
         {
         return conInfo.getProperty("key");
         }
      public void setRepositoryURL(String s)
         {
         if ( s != null && s.trim().length() > 0 )
            conInfo.putProperty("repositoryURL", s);
         }
      public String getRepositoryURL()
         {
         return conInfo.getProperty("repositoryURL");
         }
      public void setJdbcDriver(String s)
         {
         if ( s != null && s.trim().length() > 0 )
            conInfo.putProperty("jdbcDriver", s);
         }
      public String getJdbcDriver()
         {
         return conInfo.getProperty("jdbcDriver");
         }
      public void setJdbcUser(String s)
         {
         conInfo.putProperty("jdbcUser", s);
         }
      public String getJdbcUser()
         {
         return conInfo.getProperty("jdbcUser");
         }
      public void setJdbcPassword(String s)
         {
         conInfo.putProperty("jdbcPassword", s);
         }
      public String getJdbcPassword()
         {
         return conInfo.getProperty("jdbcPassword");
         }
      public void setCharacterSet(String cs)
         {
         if ( cs != null && cs.trim().length() > 0 )
            conInfo.putProperty("characterSet", cs);
         }
      public String getCharacterSet()
         {
         return conInfo.getProperty("characterSet");
         }

      // loads the message manager once, from a database or a file system repository
      synchronized void loadDataManager()
            throws ResourceAllocationException
         {
         // With the method synchronized, concurrent callers wait and then return here once one
         // load has completed.
         if ( useQualifiersEvaluated )
            return;
         boolean useScreenQualifiers = true;   // default
         String repository = conInfo.getProperty("repository");
         String repositoryURL = conInfo.getProperty("repositoryURL");

         // repositoryURL takes precedence over repository; with neither set no message manager is
         // built.
         if ( repositoryURL != null )
            {
            Connection conn = null;
            // The system property is read inside doPrivileged so the permission check is made
            // against this code rather than its callers.
            String zenvizoBase = (String) AccessController.doPrivileged
               (new PrivilegedAction()
                               {
                               public Object run()
                                  {
                                  return System.getProperty("zenvizo.base");
                                  }
                               }
                );

            // "INTERNAL" gets a connection from the server's manager through reflection; when
            // zenvizo.base is unset no connection is made, conn stays null and no message manager
            // is built.
            if ( "INTERNAL".equals(repositoryURL) )
               {
               try
                  {
                  // the following is the equivalent of
                  // zenvizo.server.Manager.getInstance().getConnection();
                  // but using instead reflection so a missing class
                  // can be reported as an error
                  Class manager = null;
                  manager = Class.forName("zenvizo.server.Manager");
                  if ( zenvizoBase != null )
                     {
                     Object [] param = {};   // empty arglist
                     // Passing null as the parameter types selects the no-argument method;
                     // getInstance is static, so it is invoked with a null target.
                     Method method = manager.getDeclaredMethod("getInstance", (Class []) null);
                     Object managerInstance = method.invoke(null, param);
                     method = manager.getDeclaredMethod("getConnection", (Class []) null);
                     conn = (Connection) method.invoke(managerInstance, param);
                     }
                  else   // !zenvizoBase
                     useScreenQualifiers = false;
                  }
               catch (ClassNotFoundException e)
                  {
                  throw new ResourceAllocationException("Can't use INTERNAL outside of a Zenvizo Server: " + e.getMessage());
                  }
               catch (NoSuchMethodException e)
                  {
                  throw new ResourceAllocationException("Can't use INTERNAL outside of a Zenvizo Server: " + e.getMessage());
                  }
               catch (InvocationTargetException e)
                  {
                  throw new ResourceAllocationException("Can't use INTERNAL outside of a Zenvizo Server: " + e.getMessage());
                  }
               catch (IllegalAccessException e)
                  {
                  throw new ResourceAllocationException("Can't use INTERNAL outside of a Zenvizo Server: " + e.getMessage());
                  }
               }
            else if ( repositoryURL.startsWith("jdbc:") )
               {
               try
                  {
                  // Loading and instantiating the driver class makes it available to DriverManager
                  // before getConnection is called.
                  String jdbcDriver = conInfo.getProperty("jdbcDriver");
                  Class.forName(jdbcDriver).newInstance();

                  String jdbcUser = conInfo.getProperty("jdbcUser");
                  String jdbcPassword = conInfo.getProperty("jdbcPassword");
                  // A relative HSQLDB path is rebased under zenvizo.base; for example
                  // "jdbc:hsqldb:repo" with base "/opt/z" splits at the last colon (index 11) into
                  // "jdbc:hsqldb" and "repo" and becomes "jdbc:hsqldb:/opt/z/db/hsql/repo".
                  if ( "org.hsqldb.jdbcDriver".equals(jdbcDriver) && zenvizoBase != null )
                     {  // translate relative path into absolute
                     int pos = repositoryURL.lastIndexOf(':');
                     if ( pos > 0 )
                        {
                        String d = repositoryURL.substring(0, pos);
                        String e = repositoryURL.substring(pos+1);
                        File       f = new File(e);
                        // An absolute path such as "jdbc:hsqldb:/data/repo" is left unchanged.
                        if ( !f.isAbsolute() )
                           {
                           repositoryURL
                              = d+':' + zenvizoBase + File.separator + "db" + File.separator + "hsql" + File.separator + e;
                           }
                        }
                     }
                  // Without a user name the URL alone is used, so credentials can be embedded in
                  // the URL.
                  if ( jdbcUser == null || jdbcUser.length() == 0 )
                     conn = DriverManager.getConnection(repositoryURL);
                  else conn = DriverManager.getConnection(repositoryURL, jdbcUser, jdbcPassword);
                  }
               catch (ClassNotFoundException e)
                  {
                  throw new ResourceAllocationException(e.getMessage());
                  }
               catch (InstantiationException e)
                  {
                  throw new ResourceAllocationException(e.getMessage());
                  }
               catch (IllegalAccessException e)
                  {
                  throw new ResourceAllocationException(e.getMessage());
                  }
               catch (SQLException e)
                  {
                  throw new ResourceAllocationException(e.getMessage());
                  }
               }
            // Also null when repositoryURL is neither "INTERNAL" nor a "jdbc:" URL, which leaves
            // messageManager unset.
            if ( conn != null )
               {
               messageManager = new DomMessageManager();

               DomDbManagerRepository mr = new DomDbManagerRepository(conn, repository);
               mr.setConnectionInfo(conInfo);
               messageManager.setManagerRepository(mr);
               try
                  {
                  // The debug level is the numeric anchor of the debugURL extra property; a
                  // missing property or a non-numeric anchor throws and is silently ignored,
                  // keeping the default level.
                  URLParser dbg = (URLParser)conInfo.getExtraProperty("debugURL");
                  int dlevel = Integer.parseInt(dbg.getAnchor());
                  mr.setDebug(dlevel);
                  messageManager.setDebug(dlevel);
                  }
               catch ( Exception e )   { }
               messageManager.setConnectionInfo(conInfo);

               String key = conInfo.getProperty("key");
               // The key's qualifier map is the base; then for each resource name k only the entry
               // k of that resource's own map is copied in, so resources A and B add A and B
               // entries and overwrite same-named ones.
               Map keyMap = mr.readMessageQualifier(key);

               // add the qualifier of every resource
               HashMap resources = mr.getResources();
               Iterator it = resources.keySet().iterator();
               while ( it.hasNext() )
                  {
                  String          k = (String) it.next();
                  Map    map = mr.readMessageQualifier(k);
                  keyMap.put(k, map.get(k));
                  }
               messageManager.setMap(keyMap);
               try
                  {
                  // The connection is needed only while the map is read; a failure to close it is
                  // ignored.
                  conn.close();
                  }
               catch (SQLException e)   { }
               }
            else useScreenQualifiers = false;
            }
         else if ( repository != null )
            {  // no jdbc ..
            // File-system repository, used only when no repositoryURL is set.
            messageManager = new DomMessageManager();

            DomFsManagerRepository mr = new DomFsManagerRepository(repository);
            mr.setConnectionInfo(conInfo);
            messageManager.setManagerRepository(mr);
            try
               {
               // Same debug-level lookup as the database branch, but a failure here prints its
               // stack trace.
               URLParser dbg = (URLParser)conInfo.getExtraProperty("debugURL");
               int dlevel = Integer.parseInt(dbg.getAnchor());
               mr.setDebug(dlevel);
               messageManager.setDebug(dlevel);
               }
            catch ( Exception e )
               {
               e.printStackTrace();
               }
            messageManager.setConnectionInfo(conInfo);

            String key = conInfo.getProperty("key");
            Map keyMap = mr.readMessageQualifier(key);
            // add the qualifier of every resource
            HashMap resources = mr.getResources();
            Iterator it = resources.keySet().iterator();
            while ( it.hasNext() )
               {
               String          k = (String) it.next();
               Map    map = mr.readMessageQualifier(k);
               keyMap.put(k, map.get(k));
               }
            messageManager.setMap(keyMap);
            }
         else useScreenQualifiers = false;
         // Reached only when no step above threw, so a failed load is retried on the next call.
         useQualifiersEvaluated = true;
         }
   }
