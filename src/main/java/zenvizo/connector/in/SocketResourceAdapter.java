/*
 * Inbound socket connector adapter. Start runs the base start, the license step and an optional
 * async data-manager load. Each endpoint activation registers a SocketListener under its
 * activation spec and submits it to the container's work manager. Stop and deactivation stop those
 * listeners.
 */
package zenvizo.connector.in;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.resource.spi.work.ExecutionContext;
import javax.transaction.xa.XAResource;

public class SocketResourceAdapter extends AbstractResourceAdapter {
 	public SocketResourceAdapter() { 
	}

	public void start(BootstrapContext ctx) throws ResourceAdapterInternalException {
		// When started is already set, a repeated start call does nothing.
		if (started) return;
		super.start(ctx);

		try {
			manageLicense("RA.SOCKET");
		}
		catch (RuntimeException x) {
			// Logs the failure, then rethrows it unchanged so start aborts.
			log(x);
			throw x;
		}
		if (needsDataManager()) asyncLoadDataManager();
		log("connector-inbound.started");
	}

	public void stop() {
		stopListeners();
		super.stop();
		log("connector-inbound.stopped");
	} 

	public void endpointActivation(MessageEndpointFactory epf, ActivationSpec c) throws ResourceException { 
		// A spec that already has a listener is ignored, so a duplicate activation never starts a
		// second listener.
		if (containsListener(c)) return;
		endpointFactory = epf;
		activationSpec = c;
		try {
			SocketListener listener = new SocketListener(this, epf, c);
			addListener(c, listener);
			// startWork waits until the work starts or the 10000 ms start timeout passes; this
			// adapter is given as the work listener.
			context.getWorkManager().startWork(listener, 10000L, new ExecutionContext(), this);
		}
		catch (Throwable x) {
			// Any failure, Errors included, is wrapped as a ResourceException.
			throw new ResourceException(x);
		}
	}

	public void endpointDeactivation(MessageEndpointFactory endpointFactory, ActivationSpec spec) { 
		stopListener(spec);
	}

	public XAResource[] getXAResources(ActivationSpec[] specs) throws ResourceException {
		return null;
	}
	
	public String toString() {
		String cn = this.getClass().getName();
		// For example, zenvizo.connector.in.SocketResourceAdapter yields "SocketResourceAdapter:",
		// followed by jndiName, or the hash code when jndiName is null.
		int dot = cn.lastIndexOf(".");
		cn = cn.substring(dot+1);
		StringBuffer sb = new StringBuffer(cn);
		sb.append(':');
		if (jndiName != null) sb.append(jndiName);
		else sb.append(hashCode());
		return(sb.toString());
	}

}
