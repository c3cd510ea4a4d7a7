/*
 * Creates and configures ACP managed connections: setters store the URL, call flags and read
 * timeout in the shared connection info, and a license client is attached once a URL has been set.
 * Each managed connection is connected before it is returned, or destroyed with its error rethrown
 * as a ResourceException.
 */
package zenvizo.connector;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;

import zenvizo.license.client.UncheckedLicenseClient;

public class AcpManagedConnectionFactory
extends AbstractManagedConnectionFactory
{
	static final String licType = "RA.ACP";
	
	Class accessClass;
	
	public AcpManagedConnectionFactory(){super();}

	public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo info) throws ResourceException 
	{
		AcpManagedConnection adapt = (AcpManagedConnection) super.createManagedConnection(subject, info);
		try
		{
			adapt.connect();
		}
		catch (Exception cx)
		{
			adapt.destroy();
			try{throw (ResourceException)cx;}
			catch (ClassCastException ccx)
			{
				// Unlike the terminal factory, the wrapper takes its message from the cause's
				// getMessage, which may be null.
				ResourceException rx = new ResourceException((cx.getMessage()));
				rx.setLinkedException(cx);
				throw rx;
			}
		}
		return adapt;
	}

	public void setConnectionURL(String url)
	{
		if (url != null && url.trim().length() > 0)
			super.setConnectionURL(url);
		// Runs even when a blank URL is ignored; manageLicense creates the client only once.
		manageLicense(licType, null);
	}

	public void setCallFlags(String flags)
	{
		if (flags != null && flags.trim().length() > 0)
			conInfo.putExtraProperty("callFlags", flags);
	}
	public String getCallFlags() {return (String)conInfo.getExtraProperty("callFlags");}
	public void setDefaultReadTo(Integer timeout)
	{
		if (timeout != null)
		{
			conInfo.putExtraProperty("defaultReadTo", timeout);
		}
	}
	synchronized void manageLicense(String type, ConnectionRequestInfo cri)
	{
		UncheckedLicenseClient lic = (UncheckedLicenseClient)conInfo.getExtraProperty("license");
		// The early return under synchronization means concurrent calls store a single client per
		// connection info.
		if (lic != null) return;
		lic = new UncheckedLicenseClient(type);
		conInfo.putExtraProperty("license", lic);
	}

	public Object createConnectionFactory() throws ResourceException
	{
		prepareCreateConnectionFactory();
		return new AcpConnectionFactory(cmgr, this);
	}

	public Object createConnectionFactory(ConnectionManager cmgr) throws ResourceException
	{
		return new AcpConnectionFactory(cmgr, this);
	}
}
