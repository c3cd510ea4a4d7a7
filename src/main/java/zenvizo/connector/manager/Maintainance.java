package zenvizo.connector.manager;

import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

import zenvizo.connector.AbstractManagedConnectionFactory;
import zenvizo.connector.DelegateCon;
import zenvizo.connector.RequestInfo;
import zenvizo.util.DebugTrace;
import zenvizo.util.LogRecord;

/**
 * This class handles ManagedConnection objects in different
 * threads.
 * It actually encapsulates a thread, which is used by the pool as a worker for
 * asynchronous operations.
 * <p>The type of operation to be executed is set in the various call<i>operation</i>
 * methods.
 * @see #callCreate
 * @see #callDestroy
 * @see #callCleanup
 */
public class Maintainance extends Thread {

  /**
   * A logical thread priority.
   */
  final static int priority = 2;

  final static int CREATE = 1;
  final static int CLEANUP = 2;
  final static int DESTROY = 4;
  final static int KEEPALIVE = 8;

  int operation = 0;
  volatile boolean done = false;

  boolean async = true;

  ManagedConnection mc;
  ManagedConnectionFactory mcf;

  ConnectionPool pool;
  volatile Exception error;

  String id ;
  Object [] args;


  /**
  * Create maintainance manager
  */
  public Maintainance(ConnectionPool pool,ManagedConnection mc) {
    this.pool = pool;
    setName("MP-" + getName());
    this.mc = mc;
  }

  /**
  * Create maintainance manager
  */
  public Maintainance(ConnectionPool pool,Object [] args, String id) {
    this.pool = pool;
    setName("MP-" + getName());
    this.args = args;
    this.id = id;
  }

  /**
  * Creates a managed connection, either in this thread (when <b>async</b>)
  * or directly in the calling thread.
  *
  * @return true if the creation was executed by the calling thread
  */
  public boolean callCreate() {
    DebugTrace.method() ;
    if (async) {
      operation = CREATE;
      AccessController.doPrivileged(
        new PrivilegedAction () {
          @Override
          public Object run() {
            start();
            return null;
          }
        });
    } else {
      doCreate();
      return true;
    }
    return false;
  }

  /**
  * Calls 'mc.cleanup()', either in this thread (when <b>async</b>)
  * or directly in the calling thread.
  *
  * @return true if mc.cleanup() was executed by the calling thread
  */
  public boolean callCleanup() {
    DebugTrace.method() ;
    if (async) {
      operation = CLEANUP;
      AccessController.doPrivileged(
        new PrivilegedAction () {
          @Override
          public Object run() {
            start();
            return null;
          }
        });
    } else {
      doCleanup();
      return true;
    }
    return false;
  }

  /**
  * Calls 'mc.destroy()', either in this thread (when <b>async</b>)
  * or directly in the calling thread.
  *
  * @return true if mc.destroy() was executed by the calling thread
  */
  public boolean callDestroy() {
    DebugTrace.method() ;
    if (async) {
      operation = DESTROY;
      AccessController.doPrivileged(
        new PrivilegedAction () {
          @Override
          public Object run() {
            start();
            return null;
          }
        });
    } else {
      doDestroy();
      return true;
    }
    return false;
  }

  /*
  * Callback for the thread. Depending on the operation, call create, destroy, cleanup
   */
  @Override
  public void run() {

    switch(operation) {
      case CREATE :
        setPriority(priority);
        doCreate();
        break;
      case CLEANUP :
        setPriority(priority);
        doCleanup();
        break;
      case DESTROY :
        setPriority(priority);
        doDestroy();
        break;
    }
    done = true;
  }

  /**
  * Creates the connection and hands it to the pool; on failure logs and reports the error.
  */
  private void doCreate () {
    DebugTrace.method("Priority:" + getPriority());
    try {
      mc = startSession(pool,args);
      pool.setAvailable(mc);
    } catch (Exception t) {
        try {
        PrintWriter pw = ((ManagedConnectionFactory)args[0]).getLogWriter();
        if (pw != null) {
          LogRecord lr = LogRecord.newInstance();
          lr.fill("error", "connector.connection-error");
          if (args[0] instanceof AbstractManagedConnectionFactory) {
            ((AbstractManagedConnectionFactory)args[0]).log("factory", lr);
          }
          lr.setError(t);
          pw.print(lr);
          pw.flush();
        }
      } catch (Exception x) {}

      pool.setError(id,t);
    }
    done = true;

  }

  /**
  * Cleans up the connection; if that fails, it is destroyed.
  */
  private void doCleanup () {
    DebugTrace.method("Priority:" + getPriority());
    try {
      mc.cleanup();
      pool.setAvailable(mc);
    } catch (Throwable t) {
      try {
        pool.destroy(mc);
      } catch (Throwable x) {
        x.printStackTrace();
      }
      t.printStackTrace();
    }
    done = true;
  }

  /**
  * Destroys the connection.
  */
  private void doDestroy() {
    DebugTrace.method("Priority:" + getPriority());
    try {
      mc.destroy();
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
    done = true;
  }

  /**
   * Return the status of thread.
   *
   * @return true if the thread computation is finished
   */
  public boolean isDone() {
    return done;
  }


  /**
  * Creates a managed connection for the given arguments and registers the pool as its listener.
  */
  static ManagedConnection startSession(ConnectionPool cp, Object [] args) throws Exception {
   /* args[0] == mcf
      args[1] == subject
      args[2] == cxRequestInfo
      args[3] == rcred
    */
    int slot = -1;
    Subject subject = null;
    ManagedConnectionFactory mcf = (ManagedConnectionFactory)args[0];
      ConnectionRequestInfo cri = (ConnectionRequestInfo)args[2];
    ManagedConnection mc = null;

      Subject containerSubject = null;
    try {
      // CM SignOn: Subject maybe NULL. If it is, we pass NULL
      //            to the JCA framework
      if (cp.isComponentManagedSignOn(mcf)) {
         subject = null;
      } else if (args[3] == null) {
        subject = (Subject)AccessController.doPrivileged(new SubjectClonage((Subject)args[1]));
        AccessController.doPrivileged (new CredentialsUpdate(subject,mcf));
        if (!(args[0] instanceof AbstractManagedConnectionFactory)) {
          slot = cp.getEmptySlot();
        }
      } else if (args[3] != null) {
          boolean manage = true;
          if (args[0] instanceof AbstractManagedConnectionFactory) {
                AbstractManagedConnectionFactory f = (AbstractManagedConnectionFactory)args[0];
                if ( DelegateCon.getAbstractResourceSecurity(f) != null) {
                manage = false;
          }
        }

        if (manage) {
          slot = cp.getEmptySlot();
          // Slot info for the request
          if (args[0] instanceof AbstractManagedConnectionFactory) {
            if (cri == null)  {
               cri = new RequestInfo();
            }
            ((RequestInfo)cri).put("slotNumber",new Integer(slot));
          }
          // end slot info
          AbstractResourceSecurity rcred = (AbstractResourceSecurity)args[3];
          if (rcred != null) {
            Subject scred = null;
            if (rcred.isMapped()) {
              scred = rcred.getSubject((Subject)args[1]);
                      if (scred == null) {
                String message = new String (LogRecord.getConnectorString("security.no-map") + " " + scred);
                throw new javax.resource.spi.SecurityException(message);
            }
            } else {
          scred =  rcred.getSubject(slot);
                } // end else isMapped
                      subject = scred;
                // will be processed by CredentialsUpdate ...
                containerSubject = scred;
          } else {
            subject = (Subject)AccessController.doPrivileged(new SubjectClonage((Subject)args[1]));
          }
          AccessController.doPrivileged (new CredentialsUpdate (subject,mcf));
        } else {
          subject = (Subject) args[1];
        }
      }

      // CM SignOn: subject CAN BE NULL here
      mc = mcf.createManagedConnection(subject,cri);
      cp.mapSlot(slot,mc);
      cp.setSubjectInfo (mc, containerSubject);
    } catch (Exception x) {
      cp.setEmptySlot(slot);
      throw x;
    }
    mc.addConnectionEventListener(cp);
    return mc;
  }

  /**
  * Returns exception thrown in Maintainance thread.
  */
  public Exception getError() {
    return error;
  }

} // Maintainance
