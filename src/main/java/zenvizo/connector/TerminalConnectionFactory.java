package zenvizo.connector;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.spi.ConnectionManager;

public class TerminalConnectionFactory
	extends AbstractConnectionFactory
{
	transient TerminalRecordFactory srf = new TerminalRecordFactory(mcf);
	static final String adapterName = "Screen adapter";
	static final String adapterShortDescription = "Screen Oriented Applications Adapter";
	static final String adapterVersion = "0.9";
	static final String specVersion = "1.0";
	static final String[] interactionSpec = {"zenvizo.connector.cci.SynchroInteractionSpec"};

	/**
	 * Constructor
	 */
	public TerminalConnectionFactory()
	{
		initializeMeta();
	}

	/**
	 * Constructor
	 */
	TerminalConnectionFactory(ConnectionManager mgr, AbstractManagedConnectionFactory cf)
	{
		super(mgr, cf);
		initializeMeta();
	}


	/**
	 * Initialize the Meta Data for the connector
	 */
	void initializeMeta()
	{
		ramd = new ResourceAdapterMetaDataImpl();
		ramd.setAdapterName(adapterName);
		ramd.setAdapterShortDescription(adapterShortDescription);
		ramd.setAdapterVersion(adapterVersion);
		ramd.setSpecVersion(specVersion);
		ramd.setInteractionSpecsSupported(interactionSpec);
	}

	/**
	 * Called by the container to get an instance of a RecordFactory.
	 */
	public RecordFactory getRecordFactory()
		throws ResourceException
	{
		if (srf == null)
			srf = new TerminalRecordFactory(mcf);
		return srf;
	}

	/**
	 * Returns a new connection handle.
	 */
	public Connection getConnection()
		throws ResourceException
	{
		Connection con = super.getConnection();
		return con;
	}

	/**
	 * Creates an application specific connection handle.
	 */
	public Connection getConnection(ConnectionSpec cs)
		throws ResourceException
	{
		return super.getConnection(cs);
	}

	/**
  	 * Gets the reference to the managed connection factory.
 	 */
	AbstractManagedConnectionFactory getManagedConnectionFactory()
	{
		return mcf;
	}

}
