/*
 * Supplies the CCI connection factory for the ACP adapter: each instance fills in fixed adapter
 * metadata when it is built and hands out connections through the shared base class.
 */
package zenvizo.connector;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.spi.ConnectionManager;

//javax.resource.cci.ConnectionFactory
public class AcpConnectionFactory
	extends AbstractConnectionFactory
{
	static final String adapterName = "Acp adapter";
    static final String adapterShortDescription = "Apilink Communication Protocol adapter";
	static final String adapterVersion = "0.9";
	static final String specVersion = "1.0";
	static final String[] interactionSpec = {"zenvizo.connector.cci.AcpInteractionSpec"};
	
	/**
	 * One record factory per connection factory, returned by every getRecordFactory call.
	 */
	AcpRecordFactory arf = new AcpRecordFactory();
	
	public AcpConnectionFactory(){initializeMeta();}
	AcpConnectionFactory(ConnectionManager mgr, AbstractManagedConnectionFactory cf)
	{
		super(mgr, cf);
		initializeMeta();
	}

	/**
	 * Replaces any existing metadata object, so both constructors call it; the supported-spec list
	 * holds the single name AcpInteractionSpec.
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
	 * Both getConnection overloads only delegate to the base class.
	 */
	public Connection getConnection() throws ResourceException{return super.getConnection();}

	public Connection getConnection(ConnectionSpec cs) throws ResourceException {return super.getConnection(cs);}

	//zenvizo.connector.AcpRecordFactory
	public RecordFactory getRecordFactory() throws ResourceException
	{
		return arf;
	}
}
