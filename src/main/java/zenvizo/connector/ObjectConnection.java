package zenvizo.connector;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;

import zenvizo.util.DebugTrace;
import zenvizo.util.LogRecord;

/**
 *  An object that represents an Object adapter connection.
 */
public class ObjectConnection extends AbstractConnection {

    ObjectConnection(AbstractManagedConnection mcon) {
        super(mcon);
        DebugTrace.method();
    }

// Connection implementation

    /**
     * Create a new Object interaction
     *
     * @return Object interaction
     * @throws ResourceException Failed to create Object interaction
     */
    public Interaction createInteraction() throws ResourceException {
        DebugTrace.method();
        if (mcon == null)
            throw new javax.resource.spi.IllegalStateException(LogRecord.getConnectorString("connection.closed"));

        return new ObjectInteraction(mcon, this);
    }

    /**
     * Always throw NotSupportedException
     *
     * @return unusable LocalTransaction
     * @throws ResourceException  always
     */
    public LocalTransaction getLocalTransaction() throws ResourceException {
        DebugTrace.method();
        throw new NotSupportedException("NO_TRANSACTION");
    }

    /**
     * Always throw NotSupportedException
     *
     * @return ResultSetInfo instance (Not supported)
     * @throws ResourceException always
     */
    public ResultSetInfo getResultSetInfo() throws ResourceException {
        throw new NotSupportedException("");
    }

}
