/*
 * Application-side handle for a terminal session. It creates TerminalInteraction objects bound to
 * its managed connection, rejects local transactions and result set info, and reports the TnClient
 * device name.
 */
package zenvizo.connector;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;

import zenvizo.connector.io.TnClient;
import zenvizo.util.DebugTrace;
import zenvizo.util.LogRecord;

public class TerminalConnection extends AbstractConnection
{
	TerminalConnection(AbstractManagedConnection mcon)
	{
		super(mcon);
		DebugTrace.method();
	}

	public Interaction createInteraction()
		throws ResourceException
	{
		DebugTrace.method();
		// A null mcon means the handle has no managed connection. The message is looked up under
		// connection.closed.
		if (mcon == null) {
			throw new javax.resource.spi.IllegalStateException(
					LogRecord.getConnectorString("connection.closed"));
			}
		return new TerminalInteraction(mcon, this);
	}

    public LocalTransaction getLocalTransaction()
		throws ResourceException
	{
		DebugTrace.method();
		throw new NotSupportedException("NO_TRANSACTION");
	}

	public ResultSetInfo getResultSetInfo() throws ResourceException
	{
		throw new NotSupportedException("");
	}

	String getDeviceName()
	{
		if (!(mcon instanceof TerminalManagedConnection))
			return null;
		// Returns null for any other managed connection type. Otherwise its access object is cast
		// to TnClient.
		return ((TnClient)((TerminalManagedConnection)mcon).access).getDeviceName();
	}

	public void close()
		throws ResourceException
	{
		super.close();
	}
}
