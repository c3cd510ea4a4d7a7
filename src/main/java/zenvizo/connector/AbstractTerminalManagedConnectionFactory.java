/*
 * Configures terminal-style managed connections: setters copy timeouts and read spacing into
 * fields and into the shared connection info as named extra properties, and
 * createManagedConnection builds a connection through the superclass and connects it at once. If
 * connecting fails, the connection is destroyed, so callers only receive an instance that
 * connected.
 */
package zenvizo.connector;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;

import zenvizo.connector.data.ScreenManager;

public abstract class AbstractTerminalManagedConnectionFactory
extends AbstractManagedConnectionFactory
{
	String screenType;
	
	int defaultReadTo;
	int readSpacing;
	
	Class accessClass;
	Class screenClass;
	
	protected transient ScreenManager screenManager;
				
	protected AbstractTerminalManagedConnectionFactory(){super();}
	public String getScreenType(){return screenType;}
	/**
	 * Left to subclasses, which decide how a screen type name is handled.
	 */
	public abstract void setScreenType(String type);
	public void setDefaultReadTo(Integer timeout)
	{
		if (timeout != null)
		{
			defaultReadTo = timeout.intValue();
			conInfo.putExtraProperty("defaultReadTo", timeout);
		}
	}
	public void setReadSpacing(Integer timeout)
	{
		// A null timeout raises NullPointerException on unboxing, which is caught, so neither the
		// field nor the property changes.
		try
		{
			readSpacing = timeout.intValue();
			conInfo.putExtraProperty("readSpacing", timeout);
		}
		catch (NullPointerException x){/*OK*/}
	}
	public void setCleanupTimeout(Integer timeout)
	{
		try
		{
			conInfo.putExtraProperty("cleanupTimeout", timeout);
		}
		catch (NullPointerException x){/*OK*/}
	}
	public void setDestroyTimeout(Integer timeout)
	{
		try
		{
			conInfo.putExtraProperty("destroyTimeout", timeout);
		}
		catch (NullPointerException x){/*OK*/}
	}
	Class getAccessClass(){return accessClass;}
	Class getScreenClass(){return screenClass;}
	
	public ManagedConnection createManagedConnection(Subject subject,	ConnectionRequestInfo info)	throws ResourceException 
	{
		AbstractTerminalManagedConnection adapt = (AbstractTerminalManagedConnection) super.createManagedConnection(subject, info);
		try
		{
			adapt.connect();
		}
		catch (Exception cx)
		{
			adapt.destroy();
			// Rethrows a ResourceException as is; any other exception fails the cast and is
			// wrapped below with the original as its linked exception.
			try{throw (ResourceException)cx;}
			catch (ClassCastException ccx)
			{
				ccx.printStackTrace();
				ResourceException rx = new ResourceException((cx.toString()));
				rx.setLinkedException(cx);
				throw rx;
			}
		}
		return adapt;
	}
}
