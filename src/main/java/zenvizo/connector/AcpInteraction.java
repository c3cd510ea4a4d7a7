/*
 * Thin ACP interaction that passes both execute forms to AbstractInteraction unchanged;
 * AcpConnection.createInteraction builds it around the managed connection and the connection
 * handle.
 */
package zenvizo.connector;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;

public class AcpInteraction
extends AbstractInteraction
{
	AcpInteraction(AbstractManagedConnection mcon, Connection con)
	{
		super(mcon, con);
	}
	
	public Record execute(InteractionSpec is, Record r) throws ResourceException
	{
		return super.execute(is, r);
	}

	public boolean execute(InteractionSpec is, Record r1, Record r2)
	throws ResourceException
	{
		return super.execute(is, r1, r2);
	}
}
