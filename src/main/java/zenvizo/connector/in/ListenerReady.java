/*
 * Declares one callback that receives a message listener type name and may fail with
 * ResourceException.
 */
package zenvizo.connector.in;

import javax.resource.ResourceException;

public interface ListenerReady {
	void ready(String messageListenerType) throws ResourceException;
}
