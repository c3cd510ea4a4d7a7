package zenvizo.connector.manager;

import java.io.PrintWriter;
import java.io.Serializable;
import java.security.AccessController;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAllocationException;
import javax.security.auth.Subject;

import zenvizo.connector.AbstractManagedConnectionFactory;
import zenvizo.connector.RequestInfo;
import zenvizo.manager.AbstractPool;
import zenvizo.manager.PoolManager;
import zenvizo.transaction.TxContext;
import zenvizo.util.DebugTrace;
import zenvizo.util.LogRecord;

/**
 * The DefaultManager is an implementation of javax.resource.spi.ConnectionManager.
 * It allocates connections from the ConnectionPool-s found in the PoolManager. 
 * There is a ConnectionPool for every different ManagedConnectionFactory instance;
 * a pool is created the first time a factory is used.<br>
 */

public class DefaultManager implements ConnectionManager, Serializable {
  protected static DefaultManager instance;

  transient volatile PoolManager poolManager;
  transient PrintWriter debugWriter;
  protected boolean zenvizoServer = false;

  protected DefaultManager(PoolManager pm) {
    poolManager = pm;
  }

  /**
   * Provides access to the singleton DefaultManager instance
   */
  public static synchronized DefaultManager getInstance() {
    if (instance == null)
      instance = new DefaultManager(new PoolManager());
    return instance;
  }

  /**
   * @param mcf The ManagedConnectionFactory instance. <b>Do not create more than one 
   * ManagedConnectionFactory instance with the same properties</b>, otherwise several 
   * separate Pool instances will be created for the "same" data source.
   * @param cri The resource-specific authentication and configuration data.
   * @return the connection handle obtained from the allocated ManagedConnection
   */
  public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo cri) throws ResourceException {
    ManagedConnection mc = null;
    DebugTrace.method();
    ConnectionPool pool = null;

    // Allow DefaultManager usage without Manager configuration
    if (poolManager == null)
      poolManager = new PoolManager();

    // If the pool does not exist, create it
    synchronized (poolManager) {
      pool = (ConnectionPool)poolManager.get(mcf);
      if (pool == null) {
        pool = (ConnectionPool)createPool(mcf);
        poolManager.put(mcf, pool);
      }
    }

    // Connection allocate from pool
    traceAllocate(mcf, pool, cri);
    Object[] args = new Object[4];
    args[0] = mcf;
    Subject subject = null;
    AbstractResourceSecurity cred = null;
    LogRecord logRecord = LogRecord.newInstance();    
    PrintWriter logWriter = null;
    try {
      logWriter = mcf.getLogWriter();
    } catch (Exception ex) { }
    
    try {
      long start = System.currentTimeMillis();
      cred = pool.getResourceSecurity();
      if ( !(mcf instanceof AbstractManagedConnectionFactory) ) {
        subject = Utils.createSubject(mcf);
        if (subject == null)
          subject = poolManager.getSubject();
      }
      else
        subject = poolManager.getSubject();
      args[1] = subject;
      cri = manageApilinkClient(cri, true);
      args[2] = cri;
      args[3] = cred;
      AccessController.doPrivileged(new CredentialsUpdate(subject, mcf));
      mc = (ManagedConnection)pool.getSession(args);
      if (logWriter != null && logRecord.fill("connector.connection-granted")) {
        try {
          logRecord.addField("eis", mc.getMetaData().getEISProductName());
        } catch (Exception ex) { }
        if (mcf instanceof AbstractManagedConnectionFactory)
          ((AbstractManagedConnectionFactory)mcf).log("name", logRecord);
        logRecord.addField("id", mc.toString());
        try {
          logRecord.addField("user", mc.getMetaData().getUserName());
        } catch (Exception ex) { }
        String sid = TxContext.getSessId();
        if (sid != null)
          logRecord.addField("sess-id", sid);
        logRecord.addField("waited", Integer.toString((int)(System.currentTimeMillis() - start)));
        try {
          logWriter.print(logRecord);
          logWriter.flush();
        } catch (Exception ex) { }
      }
    }
    catch (Throwable x) {
      cri = manageApilinkClient(cri, false);
      if (logRecord.fill("error", "connector.connection-error")) {
        try {
          logRecord.addField("eis", mc.getMetaData().getEISProductName());
        } catch (Exception ex) { }
        if (mcf instanceof AbstractManagedConnectionFactory)
          ((AbstractManagedConnectionFactory)mcf).log("name", logRecord);
        String sid = TxContext.getSessId();
        if (sid != null)
          logRecord.addField("sess-id", sid);
        logRecord.setError(x);
        try {
          if (logWriter != null) {
            logWriter.print(logRecord);
            logWriter.flush();
          }
        } catch (Exception ex) { }
      }
      try {
        throw (ResourceException)x;
      } catch (ClassCastException xx) {
        ResourceAllocationException rx = new ResourceAllocationException(x.getMessage());
        if (x instanceof Exception)
          rx.setLinkedException((Exception)x);
        throw rx;
      }
    }

    // get the subject associated with the current connection (if stored in pool)
    Subject s = pool.getSubjectInfo(mc);
    if (s != null)
      subject = s;
    cri = manageApilinkClient(cri, false);

    // Get connection from ManagedConnection
    return mc.getConnection(subject, cri);
  }

  private ConnectionRequestInfo manageApilinkClient(ConnectionRequestInfo cri, boolean how) {
    if (cri != null && !(cri instanceof RequestInfo))
      return cri;

    RequestInfo ri = (RequestInfo)cri;
    if (!how) {
      if (cri != null)
        ri.remove("$nol");
      return cri;
    }

    try {
      Context ctx = new InitialContext();
      
      // only "aplk" clients get the "$nol" marker
      String os = (String)ctx.lookup("java:/comp/env/zenvizo/clientOS");
      if (!"aplk".equals(os))
        return cri;
      
      // force the cri to be a RequestInfo with the appropriated property
      if (ri == null)
        ri = new RequestInfo();
      ri.put("$nol", "$nol");
    }
    catch (Throwable x) {
    }

    return ri;
  }

  protected AbstractPool createPool(ManagedConnectionFactory mcf) {
    return new ConnectionPool(mcf);
  }

  public void setDebugWriter(PrintWriter pw) {
    debugWriter = pw;
  }

  public PrintWriter getDebugWriter() {
    return debugWriter;
  }

  protected void traceAllocate(ManagedConnectionFactory mcf, AbstractPool p, ConnectionRequestInfo cri) {    
  }
}
