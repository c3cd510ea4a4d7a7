/*
 * CCI connection for the native adapter. It hands out NativeInteraction objects bound to its
 * managed connection and rejects local transactions and result-set info with
 * NotSupportedException. Closing is left to the base class.
 */
package zenvizo.connector;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;

import zenvizo.util.DebugTrace;
import zenvizo.util.LogRecord;

public class NativeConnection extends AbstractConnection{

  NativeConnection(AbstractManagedConnection mcon){
    super(mcon);
    DebugTrace.method();
  }

  public Interaction createInteraction()
    throws ResourceException{
    DebugTrace.method();
    // A null managed connection means this handle has no live connection behind it, so no
    // interaction may be created from it.
    if(mcon==null)
      throw new javax.resource.spi.IllegalStateException(LogRecord.getConnectorString("connection.closed"));
    return new NativeInteraction(mcon,this);
  }

  public LocalTransaction getLocalTransaction()throws ResourceException{
    DebugTrace.method();
    throw new NotSupportedException("NO_TRANSACTION");
  }

  public ResultSetInfo getResultSetInfo()throws ResourceException{
    throw new NotSupportedException("");
  }

  public void close()throws ResourceException{
    super.close();
  }
}
