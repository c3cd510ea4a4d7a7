package zenvizo.connector;

import java.io.File;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.RecordFactory;

import zenvizo.connector.cci.ConstraintInteractionSpec;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.FileContent;

/**
 * Example: the Native connector sends a message of the repository, through
 * the ExternalManager at the given port, to the native program named by the
 * executable, and recognizes the reply as a record of the repository.
 * The example plays the container's part, from the factory.
 * <pre>NativeExample port path executable key record message-file</pre>
 */
public class NativeExample
{
	public static void main(String[] args) throws Exception
	{
		NativeManagedConnectionFactory mcf = new NativeManagedConnectionFactory();
		mcf.setConnectionURL("tcp://127.0.0.1:" + args[0] + "/");
		mcf.setPath(new File(args[1]).getAbsolutePath());
		mcf.setExecutable(args[2]);
		mcf.setRepository("repository");
		mcf.setKey(args[3]);
		ConnectionFactory cf = (ConnectionFactory) mcf.createConnectionFactory();
		Connection con = cf.getConnection();
		RecordFactory rf = cf.getRecordFactory();
		IndexedRecord input = rf.createIndexedRecord(args[4]);
		((DomRecord) input).parse(new String(FileContent.getContent(args[5])));
		IndexedRecord output = rf.createIndexedRecord(args[4]);
		ConstraintInteractionSpec spec = new ConstraintInteractionSpec();
		spec.setExecutionTimeout(5000);
		spec.setSynchroConstraint("doRecognize");
		if(con.createInteraction().execute(spec, input, output)) {
			System.out.println("reply " + output.getRecordName() + ": " + ((DomRecord) output).assemble());
		} else {
			System.out.println("no reply");
		}
		con.close();
		System.exit(0);
	}
}
