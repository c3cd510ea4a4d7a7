/*
 * Provides the client-facing connection handle that delegates to one managed connection until it
 * is closed. Construction records the managed connection's string form as the current thread's
 * connection id and keeps a copy of its metadata. close() detaches the handle from the managed
 * connection and drops the reference. After that the debug accessors return null or 0, and
 * toString uses the default form. Equality is decided by the underlying managed connection, not by
 * which handle object it is.
 */
package zenvizo.connector;

import java.io.PrintWriter;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;

import zenvizo.util.DebugTrace;
import zenvizo.util.LogRecord;

/**
 * Wrapper class for the connector Connection
 */

public abstract class AbstractConnection implements Connection
{
    /**
     * Null once close() has run; every null check in this class treats that as the closed state.
     */
    protected AbstractManagedConnection mcon;
    int activeLevel;
    /**
     * Held from construction so getMetaData keeps answering after close().
     */
    ConnectionMetaData connectionMetaData;

    protected AbstractConnection(AbstractManagedConnection mcon)
    {
		DebugTrace.method();
        activeLevel = 0;
        this.mcon = mcon;
        ThreadConnectionId.set(mcon.toString());
        connectionMetaData = mcon.getConnectionMetaData();
    }

    public void close() throws ResourceException
    {
		DebugTrace.method();
        // A second close() fails here instead of calling remove again.
        if (mcon == null) {
            throw new javax.resource.spi.IllegalStateException(LogRecord.getConnectorString("connection.closed"));
        }
        // Tells the managed connection this handle is gone before the reference is dropped.
        mcon.remove(this);
        mcon = null;
    }
    public abstract Interaction createInteraction() throws ResourceException;
    public abstract LocalTransaction getLocalTransaction() throws ResourceException;
    public abstract ResultSetInfo getResultSetInfo() throws ResourceException;
    public ConnectionMetaData getMetaData() throws ResourceException
    {
		DebugTrace.method();
        return connectionMetaData;
    }

    PrintWriter getDebugWriter()
    {
        if (mcon == null)
            return null;
        else
            return mcon.getDebugWriter();
    }

    int getDebugLevel()
    {
        if (mcon == null)
            return 0;
        else
            return mcon.getDebugLevel();
    }

    void setActiveLevel(int level)
    {
        activeLevel = level;
    }

    int getActiveLevel()
    {
        return activeLevel;
    }

    boolean isActive()
    {
        return activeLevel == 0;
    }

    void registerThread()
    {
        ThreadConnectionId.set(mcon.toString());
    }

    AbstractManagedConnection getManagedConnection()
    {
        return mcon;
    }
    
    public String toString()
    {
       if (mcon == null)
            return super.toString();
        return mcon.toString();
    }

    public boolean equals(Object other)
    {
        if (!(other instanceof AbstractConnection))
            return false;
        AbstractManagedConnection cmcon = ((AbstractConnection)other).getManagedConnection();
        // Two closed handles compare equal, and a closed handle never equals an open one.
        return mcon==null ? cmcon==null : mcon.equals(cmcon);
    }
};
