/*
 * Client-side ACP connection handle: it builds interactions over its managed connection and
 * reports that connection's protocol state and session id, with no local transactions or result
 * sets.
 */
package zenvizo.connector;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;

import zenvizo.util.DebugTrace;
import zenvizo.util.LogRecord;

public class AcpConnection
extends AbstractConnection
{
	public static final int IDLE = 0;
	public static final int RECEIVE = 1;
	public static final int SEND = 2;
	public static final int CONFIRM = 3;
	
	AcpConnection(AbstractManagedConnection mcon)
	{
		super(mcon); DebugTrace.method();
	}

	//AcpInteraction
	public Interaction createInteraction() throws ResourceException
	{
        DebugTrace.method();
		// A null managed connection marks the handle as closed, so no interaction can be made.
		if (mcon == null)
		{
			throw new javax.resource.spi.IllegalStateException(LogRecord.getConnectorString("connection.closed"));
		}
		return new AcpInteraction(mcon, this);
	}
	
	//NotSupportedException(NO_TRANSACTION)
	public LocalTransaction getLocalTransaction() throws ResourceException
	{
        DebugTrace.method();
		throw new NotSupportedException("NO_TRANSACTION");
	}
	
	//NotSupportedException
	public ResultSetInfo getResultSetInfo() throws ResourceException{throw new NotSupportedException("");}
	
	//{IDLE, RECEIVE, SEND, CONFIRM, -1=null}
	public int getState()
	{
		if (mcon == null) return -1;
		// Casts the managed connection to AcpManagedConnection and returns its acpState field on
		// each call, so the value follows the connection instead of being cached here.
		return ((AcpManagedConnection)mcon).acpState;
	}
	
	public String getFunctionId()
	{
		// Returns null rather than throwing when the handle has no managed connection.
		if (mcon == null) return null;
		return ((AcpManagedConnection)mcon).sessionId;
	}
}
