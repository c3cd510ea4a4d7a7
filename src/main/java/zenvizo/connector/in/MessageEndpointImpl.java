/*
 * Pairs a MessageEndpoint whose lifecycle methods do nothing with a RequestReply handler. The
 * handler echoes each request to standard error, decoding byte arrays with the platform default
 * charset, and returns a constant greeting string.
 */
package zenvizo.connector.in;

import java.lang.reflect.Method;

import javax.resource.ResourceException;
import javax.resource.spi.endpoint.MessageEndpoint;

import zenvizo.connector.cci.RequestReply;

public class MessageEndpointImpl implements MessageEndpoint, RequestReply {

	/**
	 * The delivery hooks and release are empty, so no state is kept between deliveries.
	 */
	public void beforeDelivery(Method method) 
		throws NoSuchMethodException, ResourceException {
	}
	
	public void afterDelivery() throws ResourceException {
	}
	
	public void release() {
	}
	
	public Object onRequest(Object obj) {
		System.err.print("MessageEndpointImpl.onRequest ");
		if(obj != null && obj instanceof byte[]) {
			System.err.println(new String((byte[]) obj));
		} else {
			System.err.println(obj);
		}

		Object ret = "Hello I'm fine\n";
		System.err.println("Reply " + ret);
		return ret;
	}
}
