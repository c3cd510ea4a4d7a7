/*
 * Base for terminal-style managed connections. getConnection wraps this connection in an active
 * TerminalConnection handle, and checkState guards each use through that handle.
 */
package zenvizo.connector;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;

import zenvizo.util.DebugTrace;
import zenvizo.util.LogRecord;

public abstract class AbstractTerminalManagedConnection
  extends AbstractManagedConnection {

  String screenType;
  int defaultReadTo = 10000;
  int readSpacing;

  protected AbstractTerminalManagedConnection() {
  }

  public void cleanup()
    throws ResourceException {
    super.cleanup();
  }

  public void destroy()
    throws ResourceException {
    super.destroy();
  }

  public Object getConnection(
    javax.security.auth.Subject subject,
    ConnectionRequestInfo crinf)
    throws ResourceException {
    DebugTrace.method();
    // The new handle is made the active one through setActive.
    TerminalConnection con = new TerminalConnection(this);
    setActive(con);
    return(con);
  }

  abstract void connect() throws ResourceException;

  public boolean isIdle() {
    // Idle means state 1.
    return(state == 1);
  }

  /**
   * Refuses states 3 and 4 and an inactive handle with IllegalStateException, then marks the
   * connection state 2.
   */
  void checkState(javax.resource.cci.Connection c)
    throws ResourceException {
    if (state == 3) {
      String msg = LogRecord.getConnectorString("connector.io-broken");
      throw new javax.resource.spi.IllegalStateException(msg);
    }
    if (state == 4) {
      String msg = LogRecord.getConnectorString("connector.io-destroyed");
      throw new javax.resource.spi.IllegalStateException(msg);
    }
    if (! ((TerminalConnection)c).isActive()) {
      String msg = LogRecord.getConnectorString("connector.io-inactive");
      throw new javax.resource.spi.IllegalStateException(msg);
    }
    state = 2;
  }

  public abstract TerminalMetaData getTerminalMetaData();

  public abstract int verifyScreen(String screen);
}
