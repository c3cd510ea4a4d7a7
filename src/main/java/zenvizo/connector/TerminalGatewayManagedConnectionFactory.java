/*
 * Configures the gateway adapter: setters write settings into the shared conInfo properties,
 * setConnectionURL accepts only acp or http URLs and then registers a license client, and
 * createConnectionFactory hands this configured instance to a new
 * TerminalGatewayConnectionFactory.
 */
package zenvizo.connector;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;

import zenvizo.license.client.UncheckedLicenseClient;
import zenvizo.util.URLParser;

public class TerminalGatewayManagedConnectionFactory
	extends AbstractTerminalManagedConnectionFactory
{
	Boolean fullContent = Boolean.FALSE;
	
	public void setConnectionURL(String url)
	{
		// A null or blank URL skips parsing but still reaches license registration.
		if (url != null && url.trim().length() > 0)
		{
			super.setConnectionURL(url);

			String accessClassName = null;
			// Relies on the parent setter having stored a URLParser under parsedURL.
			String proto = ((URLParser)conInfo.getExtraProperty("parsedURL")).getProtocol();
			if(proto.equals("acp") || proto.equals("http")) {
				// accepted protocols
			} else {
				// Any other protocol, say ftp, throws with ftp as the message before a license is
				// registered.
				throw new IllegalArgumentException(proto);
			}
		}
		String licType;
		licType = "ra.TerminalGateway";
		manageLicense(licType,null);
	}
	
	public void setScreenType(String st)
	{
		// Blank values are ignored, keeping the previous screen type.
		if (st != null && st.trim().length() > 0)
		{
			screenType = st;
			conInfo.putProperty("screenType", st);
		}
	}

	public void setFullContent(Boolean b)
	{
		fullContent = b;
	}
	
	public Boolean getFullContent()
	{
		return fullContent;
	}
	
	public void setService(String srv)
	{
		if(srv != null && srv.trim().length() > 0)
			conInfo.putProperty("service", srv);
	}
	
	public String getService()
	{
		return conInfo.getProperty("service");
	}


	public Object createConnectionFactory()
		throws ResourceException
	{
		prepareCreateConnectionFactory ();
		return
			new TerminalGatewayConnectionFactory (cmgr, this);
	}
	
	public Object createConnectionFactory(ConnectionManager cmgr)
		throws ResourceException
	{
		return
			new TerminalGatewayConnectionFactory (cmgr, this);
	}
	
	/** Registers a license client once in the connection info.
	 **/
	synchronized void manageLicense(
		String type, ConnectionRequestInfo cri)
	{
		UncheckedLicenseClient lic =
			(UncheckedLicenseClient)conInfo.getExtraProperty("license");
		// The synchronized check-then-put keeps one license client per connection info, even under
		// concurrent calls.
		if(lic != null) {
			return;
		}
		lic = new UncheckedLicenseClient(type);
		conInfo.putExtraProperty("license", lic);
	}
}
