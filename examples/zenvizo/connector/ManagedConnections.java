package zenvizo.connector;

import javax.resource.cci.Connection;
import javax.resource.cci.IndexedRecord;

import zenvizo.connector.cci.SessInteractionSpec;

/**
 * What the examples do in the container's place, behind the licence check
 * of a factory: connect a managed connection of the factory and get its
 * connection handle; send a text and read the reply.
 */
class ManagedConnections
{
	static Connection behindTheCheck(AbstractManagedConnectionFactory mcf, AbstractManagedConnection mc) throws Exception
	{
		mc.setManagedConnectionFactory(mcf);
		mc.setConnectionInfo(mcf.conInfo);
		mc.connect();
		return (Connection) mc.getConnection(null, null);
	}

	/**
	 * @return the reply to the text, null when none came within 5 s
	 */
	static String sendReceive(Connection con, String text) throws Exception
	{
		MessageRecordFactory rf = new MessageRecordFactory();
		IndexedRecord input = rf.createIndexedRecord(null);
		input.add(text);
		IndexedRecord output = rf.createIndexedRecord(null);
		SessInteractionSpec spec = new SessInteractionSpec();
		spec.setExecutionTimeout(5000);
		if(!con.createInteraction().execute(spec, input, output)) {
			return null;
		}
		return new String((byte[]) output.get(0));
	}
}
