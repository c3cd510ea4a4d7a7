/*
 * Provides a closable interaction that runs records through the managed connection behind a
 * connection handle and collects warnings. Each execute first checks that neither the interaction
 * nor the handle is closed. It then tags the thread with the managed connection id if none is set,
 * clears the managed connection's warnings, delegates, and appends any warnings reported to this
 * interaction's chain. A ResourceWarning thrown by the delegate is caught and chained too, and the
 * call returns null or false instead of failing.
 */
package zenvizo.connector;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;

import zenvizo.util.DebugTrace;
import zenvizo.util.LogRecord;

/**
 * Wrapper class for the connector Interaction
 */

public abstract class AbstractInteraction implements Interaction 
{
    protected Connection con;
	protected AbstractManagedConnection mcon;
    /**
     * Head of a linked chain; addWarning appends at the tail and clearWarnings drops the whole
     * chain.
     */
    ResourceWarning warnings;
    boolean closed;

    protected AbstractInteraction (AbstractManagedConnection mcon, Connection con)
    {
		this.mcon = mcon;
        this.con = con;
    }

    public void clearWarnings() throws ResourceException
    {
		DebugTrace.method();
        warnings = null;
    }
    public void close() throws ResourceException
    {
		DebugTrace.method();
        closed = true;
    }
    public Record execute(InteractionSpec spec, Record record) throws ResourceException
    {
		DebugTrace.method();
        if (closed) {
            throw new javax.resource.spi.IllegalStateException(LogRecord.getConnectorString("interaction.closed"));
        }
		
		// The handle's closed state is read from its managed-connection field, so con must be an
		// AbstractConnection.
		if (((AbstractConnection)con).mcon == null)
		{
            throw new javax.resource.spi.IllegalStateException(LogRecord.getConnectorString("connection.closed"));
		}
		
		// An id already set for this thread is kept, not replaced.
		if (ThreadConnectionId.get() == null)
        {
            ThreadConnectionId.set(mcon.toString());
        }
		
        try
        {
			mcon.clearWarnings();
			Record retr = mcon.execute(con, spec, record);
			ResourceWarning w =  mcon.getWarnings();
			if (w != null)
				addWarning(w);
			return retr;
        }
        catch(ResourceWarning rw) {
            addWarning(rw);
            return null;
        }
    }
    public boolean execute(InteractionSpec spec, Record record, Record record2) throws ResourceException
    {
		DebugTrace.method();
        if (closed) {
            throw new javax.resource.spi.IllegalStateException(LogRecord.getConnectorString("interaction.closed"));
        }
		
		if (((AbstractConnection)con).mcon == null)
		{
            throw new javax.resource.spi.IllegalStateException(LogRecord.getConnectorString("connection.closed"));
		}

        if (ThreadConnectionId.get() == null)
        {
			ThreadConnectionId.set(mcon.toString());
        }
        try 
        {
			mcon.clearWarnings();
			boolean ret =  mcon.execute(con, spec, record, record2);
			ResourceWarning w =  mcon.getWarnings();
			if (w != null)
				addWarning(w);
			// Unlike the single-record execute, this one clears the managed connection's warnings
			// again after copying them.
			mcon.clearWarnings();
			return ret;
        }
        catch(ResourceWarning rw) {
            addWarning(rw);
            return false;
        }
    }
    public Connection getConnection()
    {
        if (closed)
            return null;
        else
            return con;
    }
    public ResourceWarning getWarnings() throws ResourceException
    {
		// Once the handle is closed, accumulated warnings are hidden instead of returned.
		if (((AbstractConnection)con).mcon == null)
		{
            return null;
		}
        return warnings;
    }

    void addWarning(ResourceWarning rw)
    {
		DebugTrace.method();
        if (warnings == null)
        {
            warnings = rw;
            return;
        }
        ResourceWarning cur = warnings;
        // Example: with A linked to B, adding C walks to B and links C there, giving A, B, C.
        while (cur.getLinkedWarning() != null)
            cur = cur.getLinkedWarning();
        cur.setLinkedWarning(rw);
    }
};
