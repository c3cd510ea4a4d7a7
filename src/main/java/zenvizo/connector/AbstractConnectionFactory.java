/*
 * Provides the application-side factory that asks a connection manager to allocate connections
 * from one managed connection factory. An optional allocation timeout, where -1 means unset, is
 * turned into a connection spec. The managed factory then turns that spec into request info before
 * allocation, so the manager sees the wait limit. The log writer is transient and falls back to
 * the managed factory's writer. getTimeout falls back to the managed factory's waitConnection
 * property.
 */
package zenvizo.connector;

import java.io.PrintWriter;
import java.io.Serializable;

import javax.naming.Reference;
import javax.resource.Referenceable;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;

import zenvizo.connector.cci.SessConnectionSpec;
import zenvizo.connector.cci.StateConnectionSpec;
import zenvizo.util.DebugTrace;
import zenvizo.util.LogRecord;

/**
 * Wrapper class for the connector ConnectionFactory
 */

public abstract class AbstractConnectionFactory implements ConnectionFactory, Serializable, Referenceable
{
    ConnectionManager cmgr;
    AbstractManagedConnectionFactory mcf;
    transient PrintWriter logWriter;
    Reference reference;
    int timeout = -1;
    ResourceAdapterMetaDataImpl ramd;
    /**
     * Leaves cmgr and mcf null, so both getConnection variants throw IllegalStateException until
     * the other constructor is used.
     */
    AbstractConnectionFactory() {}

    AbstractConnectionFactory(ConnectionManager cmgr, AbstractManagedConnectionFactory mcf)
    {
		DebugTrace.method(true);
        this.cmgr = cmgr;
        this.mcf = mcf;
    }

    public Connection getConnection() throws ResourceException 
    {
		DebugTrace.method();
        if (cmgr == null || mcf == null) {
            throw new javax.resource.spi.IllegalStateException(LogRecord.getConnectorString("cci.default-constructor"));
        }
		ConnectionRequestInfo cri = null;
        // With no timeout set, the request info stays null and the manager is given no spec at
        // all.
        if (timeout != -1)
		{
			StateConnectionSpec cs = new StateConnectionSpec();
			cs.setAllocationTimeout(timeout);
			cri = mcf.createConnectionRequestInfo(cs);
		}
        Connection con = (Connection)cmgr.allocateConnection(mcf, cri);
        return con;
    }

    public Connection getConnection(ConnectionSpec cs) throws ResourceException 
    {
		DebugTrace.method();
        if (cmgr == null || mcf == null) {
            throw new javax.resource.spi.IllegalStateException(LogRecord.getConnectorString("cci.default-constructor"));
        }
        if (timeout != -1)
        {
            // Only a SessConnectionSpec whose own timeout is unset receives the factory default.
            // Any other spec type causes the cast failure, which is swallowed, so that spec passes
            // through unchanged.
            try {
                if (((SessConnectionSpec)cs).getAllocationTimeout() == null)
                    ((SessConnectionSpec)cs).setAllocationTimeout(timeout);
            }
            catch (ClassCastException ex) {}
        }
		ConnectionRequestInfo cri = mcf.createConnectionRequestInfo(cs);
        Connection con = (Connection)cmgr.allocateConnection(mcf, cri);
        return con;
    }

    void setLogWriter(PrintWriter writer) throws ResourceException
    {
        logWriter = writer;
    }

    PrintWriter getLogWriter() throws ResourceException
    {
        if (logWriter == null) {
            return mcf.getLogWriter();
        }
        return logWriter;
    }

    public ResourceAdapterMetaData getMetaData() throws ResourceException
    {
        return ramd;
    }

    int getTimeout() throws ResourceException
    {
        // Example: a timeout of -1 and a waitConnection property of 30 yield 30; with neither set,
        // -1 is returned.
        if (timeout != -1)
            return timeout;
		if (mcf != null)
		{
			Integer wc = (Integer)mcf.getSpecificProperty("waitConnection");
			if (wc != null)
				return wc.intValue();
		}
		return timeout;
    }

	void setTimeout(int timeout) throws ResourceException
	{
		this.timeout = timeout;
	}

    public void setReference(Reference ref)
    {
        reference = ref;
    }

    public Reference getReference()
    {
        return reference;
    }
};
