/*
 * Configures a socket-based resource adapter. Bean setters store settings in conInfo. The two
 * createConnectionFactory methods load the message manager and return a SocketConnectionFactory,
 * and createManagedConnection builds and connects each physical connection. loadDataManager reads
 * message qualifiers once per instance, from the hosting server's own manager, a JDBC repository
 * or a file repository, and keeps the result in messageManager. Key, repositoryURL and the JDBC
 * settings must be set before the first factory is created, because loadDataManager does not read
 * them again once useQualifiersEvaluated is true.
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

public class SocketManagedConnectionFactory extends AbstractManagedConnectionFactory
{
	/**
	 * Set by setDefaultReadTo, which also copies the value into conInfo as the extra property
	 * defaultReadTo.
	 */
	int defaultReadTo;
	int readSpacing;
	Class accessClass;
	Class screenClass;
	protected transient DomMessageManager messageManager;
  /**
   * Set under the instance lock once manageLicense has run, so later createManagedConnection calls
   * skip it.
   */
  boolean createDone = false;

	/**
	 * Becomes true when loadDataManager completes, so later calls return at once. It is transient,
	 * so it starts false again after deserialization.
	 */
	transient boolean useQualifiersEvaluated = false;

	Exception screenManagerError;

	public SocketManagedConnectionFactory()
	{
	}

  public void setDefaultReadTo(Integer timeout)
  {
    // A null timeout leaves both the field and the extra property unchanged.
    if (timeout != null)
    {
      defaultReadTo = timeout.intValue();
      conInfo.putExtraProperty("defaultReadTo", timeout);
    }
  }
  public void setReadSpacing(Integer timeout)
  {
    // A null timeout throws NullPointerException in intValue. The exception is caught, so nothing
    // is stored.
    try {
      readSpacing = timeout.intValue();
      conInfo.putExtraProperty("readSpacing", timeout);
    }
    catch (NullPointerException x) {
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

  public void setConnectionURL(String url)
  {
	super.setConnectionURL(url);
	// The access class is the same fixed class whatever the URL is. A missing class surfaces as
	// IllegalArgumentException carrying only the class name.
	String accessClassName = "zenvizo.connector.io.SocketClient";
	try {
		accessClass = Class.forName(accessClassName);
	}
	catch (ClassNotFoundException x) {
		throw new IllegalArgumentException(accessClassName);
	}
    conInfo.putExtraProperty("accessClass", accessClass);
  }

	/**
	 * Create a connection factory.
	 */
	public Object createConnectionFactory()
		throws ResourceException
	{
		// Uses the cmgr field rather than a parameter, and runs prepareCreateConnectionFactory
		// before the data manager is loaded.
		prepareCreateConnectionFactory();
		loadDataManager();
		return new SocketConnectionFactory(cmgr, this);
	}

	/**
	 * Create a connection factory.
	 */
	public Object createConnectionFactory(ConnectionManager cmgr)
		throws ResourceException
	{
		loadDataManager();
		return new SocketConnectionFactory(cmgr, this);
	}

	public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo info)
		throws ResourceException
	{
    String screenClassName = null;
  // The check and the set share one lock, so concurrent first calls run manageLicense only once.
  synchronized(this) {
    if (!createDone) {
      manageLicense("ra.socket", info);
      createDone = true;
    }
  }
		// The superclass builds the connection, which is cast to SocketManagedConnection. If
		// connect fails, the connection is destroyed before the error is rethrown.
		SocketManagedConnection adapt = (SocketManagedConnection)super.createManagedConnection(subject, info);
		try {
			adapt.connect();
			return adapt;
		} catch (Exception cx) {
			cx.printStackTrace();
			adapt.destroy();
			// A ResourceException is rethrown as it is. Any other exception fails the cast and is
			// wrapped in a new ResourceException with the original linked to it.
			try {
				throw (ResourceException) cx;
			} catch (ClassCastException ccx) {
				ccx.printStackTrace();
				ResourceException rx = new ResourceException(cx.getMessage());
				rx.setLinkedException(cx);
				throw rx;
			}
		}
	}

	public void setKey(String s)
	{
		// Null or blank keys are ignored, keeping any earlier value. The other string setters
		// follow the same rule, except the JDBC user and password.
		if (s != null && s.trim().length() > 0)
		{
			conInfo.putProperty("key", s);
		}
	}

	public String getKey()
	{
		return conInfo.getProperty("key");
	}

	public void setRepositoryURL(String s)
	{
		if (s != null && s.trim().length() > 0)
		{
			conInfo.putProperty("repositoryURL", s);
		}
	}

	public String getRepositoryURL()
	{
		return conInfo.getProperty("repositoryURL");
	}

	public void setJdbcDriver(String s)
	{
		if (s != null && s.trim().length() > 0)
		{
			conInfo.putProperty("jdbcDriver", s);
		}
	}

	public String getJdbcDriver()
	{
		return conInfo.getProperty("jdbcDriver");
	}

	public void setJdbcUser(String s)
	{
		// Stored as given, including null or empty. When the user is null or empty,
		// loadDataManager connects without credentials.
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
		if (cs != null && cs.trim().length() > 0)
		{
			conInfo.putProperty("characterSet", cs);
		}
	}
	public String getCharacterSet()
	{
		return conInfo.getProperty("characterSet");
	}

	public void setAddHeader(String s)
	{
		if (s != null && s.trim().length() > 0)
		{
			conInfo.putProperty("addHeader", s);
		}
	}
	public String getAddHeader()
	{
		return conInfo.getProperty("addHeader");
	}

	public void setAddFooter(String s)
	{
		if (s != null && s.trim().length() > 0)
		{
			conInfo.putProperty("addFooter", s);
		}
	}
	public String getAddFooter()
	{
		return conInfo.getProperty("addFooter");
	}

	/**
	 * The value is discarded, and setDestroyTimeout does the same.
	 */
	public void setCleanupTimeout(Integer timeout)
	{
	}
	public void setDestroyTimeout(Integer timeout)
	{
	}

	synchronized void loadDataManager()
		throws ResourceAllocationException
	{
		// The method is synchronized, so the repository is read at most once per instance even
		// when factories are created concurrently. A call that throws leaves the flag false, so
		// the next call tries again.
		if (useQualifiersEvaluated) return;

		boolean useScreenQualifiers = true;

		String repository = conInfo.getProperty("repository");
		String repositoryURL = conInfo.getProperty("repositoryURL");

		if (repositoryURL != null && repositoryURL.length() > 0)
		{
			// data connection
			java.sql.Connection conn = null;
			// Read inside doPrivileged so the lookup runs with this code's own permissions. The
			// value decides both the INTERNAL path and the HSQLDB path rewrite.
			String zenvizoBase = (String) ( AccessController.doPrivileged(new PrivilegedAction() { 
				public Object run() { return System.getProperty("zenvizo.base"); }
			}));
			// INTERNAL asks the server Manager singleton, found by reflection, for its message
			// manager. Without zenvizo.base no manager is set, but the method still marks itself
			// evaluated. Each reflection failure becomes a ResourceAllocationException.
			if ("INTERNAL".equals(repositoryURL))
			{
				Class manager = null;
				try
				{
					manager = Class.forName("zenvizo.server.Manager");
					if (zenvizoBase != null)
					{
						Object[] param = new Object[0];
						Method method = manager.getDeclaredMethod("getInstance", (Class[]) null);

						Object managerInstance = method.invoke(null, param);
						method = manager.getDeclaredMethod("getMessageManager", (Class[]) null);

						messageManager = (DomMessageManager) method.invoke(managerInstance, param);
						useQualifiersEvaluated = true;
						return;
					}
					useScreenQualifiers = false;
				}
				catch (java.lang.ClassNotFoundException e)
				{
					throw new ResourceAllocationException("Can't use INTERNAL outside of a Zenvizo Server: "+e.getMessage());
				}
				catch (java.lang.NoSuchMethodException e)
				{
					throw new ResourceAllocationException("Can't use INTERNAL outside of a Zenvizo Server: "+e.getMessage());
				}
				catch (java.lang.reflect.InvocationTargetException e)
				{
					throw new ResourceAllocationException("Can't use INTERNAL outside of a Zenvizo Server: "+e.getMessage());
				}
				catch (java.lang.IllegalAccessException e)
				{
					throw new ResourceAllocationException("Can't use INTERNAL outside of a Zenvizo Server: "+e.getMessage());
				}
			}
			// if using a SQL access, get the driver
			else if (repositoryURL.startsWith("jdbc:"))
			{
				try
				{
					// Load the driver

					String jdbcDriver = conInfo.getProperty("jdbcDriver");

					// Loading and instantiating the driver class makes it available to
					// DriverManager. An unknown class name becomes a ResourceAllocationException.
					Class.forName(jdbcDriver).newInstance();
					// Get the credentials
					String jdbcUser = conInfo.getProperty("jdbcUser");
					String jdbcPassword = conInfo.getProperty("jdbcPassword");

					// set the repositoryURL
					// if HSQLDB, build the file name with relative path
					if ("org.hsqldb.jdbcDriver".equals(jdbcDriver)
						&& !repositoryURL.startsWith("jdbc:hsqldb:hsql://")
						&& zenvizoBase != null)
					{
						int pos = repositoryURL.lastIndexOf(':');
						if (pos > 0)
						{
							String d = repositoryURL.substring(0, pos);
							String e = repositoryURL.substring(pos+1);
							File f = new File(e);
							if (!f.isAbsolute())
							{
								// file has a relative path
								repositoryURL = d+":"+zenvizoBase+File.separator+"db"+File.separator+"hsql"+File.separator+e;
							}
						}
					}
					// With no user, the URL-only form of getConnection is used.
					if ( jdbcUser != null && jdbcUser.length() != 0)
					{
						conn = DriverManager.getConnection(repositoryURL, jdbcUser, jdbcPassword);
					}
					else
					{
						conn = DriverManager.getConnection(repositoryURL);
					}
				}
				catch (java.lang.ClassNotFoundException e)
				{
					ResourceAllocationException rax = new ResourceAllocationException(e.toString());
					rax.setLinkedException(e);
					throw rax;
				}
				catch (java.lang.InstantiationException e)
				{
					ResourceAllocationException rax = new ResourceAllocationException(e.toString());
					rax.setLinkedException(e);
					throw rax;
				}
				catch (java.lang.IllegalAccessException e)
				{
					ResourceAllocationException rax = new ResourceAllocationException(e.toString());
					rax.setLinkedException(e);
					throw rax;
				}
				catch (java.sql.SQLException e)
				{
					ResourceAllocationException rax = new ResourceAllocationException(e.toString());
					rax.setLinkedException(e);
					throw rax;
				}
			}
			// get the manager, if repository is a SQL DB
			if (conn != null)
			{
				// The database repository receives the open connection, the repository property
				// and conInfo.
				messageManager = new DomMessageManager();
				DomDbManagerRepository mr = new DomDbManagerRepository(conn, repository);
				mr.setConnectionInfo(conInfo);
				messageManager.setManagerRepository(mr);

        try {
          URLParser dbg = (URLParser)conInfo.getExtraProperty("debugURL");
          // The debug level is the anchor of the debugURL extra property, parsed as an int. If the
          // property is absent or the anchor is not numeric, the exception is swallowed and no
          // level is set.
          int dlevel = Integer.parseInt(dbg.getAnchor());
          mr.setDebug(dlevel);
		  messageManager.setDebug(dlevel);
        }
        catch (Exception x) {
        }
		messageManager.setConnectionInfo(conInfo);

				// get the qualifier of the given key

				String key = conInfo.getProperty("key");
				// The key's qualifier map is the base. For each resource name k, only entry k of
				// k's own qualifier map is copied in, replacing any entry of that name from the
				// key's map.
				Map keyMap = mr.readMessageQualifier(key);

				// get the qualifiers of the resources
				HashMap resources = mr.getResources();
				Iterator it = resources.keySet().iterator();
				while (it.hasNext())
				{
					String k = (String) it.next();
					Map map = mr.readMessageQualifier(k);
					keyMap.put(k, map.get(k));
				}
				messageManager.setMap(keyMap);
				try
				{
					// The connection is used only while reading the qualifiers, and a failure to
					// close it is ignored.
					conn.close();
				}
				catch (SQLException e)
				{
					// nothing to do
				}
			}
			else
			{
				// Reached for INTERNAL without zenvizo.base and for a repositoryURL that is
				// neither INTERNAL nor jdbc:. In both cases this call sets no messageManager.
				useScreenQualifiers = false;
			}
		}
		else
		{
			// file connection
			messageManager = new DomMessageManager();

			DomFsManagerRepository mr = new DomFsManagerRepository(repository);
			mr.setConnectionInfo(conInfo);
			messageManager.setManagerRepository(mr);

        try {
          URLParser dbg = (URLParser)conInfo.getExtraProperty("debugURL");
          int dlevel = Integer.parseInt(dbg.getAnchor());
          mr.setDebug(dlevel);
		  messageManager.setDebug(dlevel);
        }
        catch (Exception x) {
        }
		messageManager.setConnectionInfo(conInfo);

			// get the qualifier of the given key
			String key = conInfo.getProperty("key");
			Map keyMap = mr.readMessageQualifier(key);

			// get the qualifiers of the resources
			HashMap resources = mr.getResources();
			Iterator it = resources.keySet().iterator();
			while (it.hasNext())
			{
				String k = (String) it.next();
				Map map = mr.readMessageQualifier(k);
				keyMap.put(k, map.get(k));
			}
			messageManager.setMap(keyMap);
		}
		useQualifiersEvaluated = true;
	}
}
