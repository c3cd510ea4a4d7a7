/*
 * Lets JNDI build a ClientContext from the caller's environment, a new context per
 * getInitialContext call, rejecting a null environment first.
 */
package zenvizo.client;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class ClientInitialContextFactory implements InitialContextFactory {
	
	public ClientInitialContextFactory() {
	}

	/* (non-Javadoc)
	 * @see javax.naming.spi.InitialContextFactory#getInitialContext(java.util.Hashtable)
	 */
	public Context getInitialContext(Hashtable env) throws NamingException {
		if (env == null) throw new NamingException("null environment");
		Context cc = new ClientContext(env);
		return cc;
	}
}
