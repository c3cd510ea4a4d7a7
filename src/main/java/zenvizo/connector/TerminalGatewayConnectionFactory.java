/*
 * Client-facing connection factory for the three-tier screen adapter, adding a record factory and
 * fixed adapter name strings to the base terminal factory.
 */
package zenvizo.connector;

import javax.resource.spi.ConnectionManager;

public class TerminalGatewayConnectionFactory extends TerminalConnectionFactory
{
	/**
	 * Initialized after the superclass constructor returns, so it sees whatever mcf that
	 * constructor set.
	 */
	TerminalRecordFactory srf = new TerminalRecordFactory(mcf);
	
	static final String adapterName = "3 Tiers Screen adapter";
	static final String adapterShortDescription =
		"Screen Oriented Application Adapter - 3 Tiers Architecture";

	public TerminalGatewayConnectionFactory()
	{
		super();
	}
	
	TerminalGatewayConnectionFactory(
		ConnectionManager mgr, AbstractManagedConnectionFactory cf)
	{
		super(mgr, cf);
	}
}
