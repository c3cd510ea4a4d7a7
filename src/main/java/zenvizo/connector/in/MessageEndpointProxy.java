/*
 * Builds dynamic proxies that expose a caller-named listener interface together with
 * MessageEndpoint over any endpoint object. newProxy loads both interfaces and installs a
 * MessageEndpointProxy as the handler. invoke then sends methods declared by javax.* types, such
 * as the MessageEndpoint lifecycle calls, to this handler's logging versions, and sends every
 * other call to the wrapped endpoint.
 */
package zenvizo.connector.in;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.resource.ResourceException;
import javax.resource.spi.endpoint.MessageEndpoint;

public class MessageEndpointProxy implements MessageEndpoint, InvocationHandler {
	
	Object endpoint;
	
	public MessageEndpointProxy(Object ep) {
			endpoint = ep;
	}

	public void beforeDelivery(Method method) 
		throws NoSuchMethodException, ResourceException {
		System.err.println("MessageEndpointImpl.beforeDelivery " + method);
	}
	
	public void afterDelivery() throws ResourceException {
		System.err.println("MessageEndpointImpl.afterDelivery");
	}
	
	public void release() {
		System.err.println("MessageEndpointImpl.release");
	}
	
	static public Object newProxy(Object endpoint, String userIntf) throws Exception {
		ClassLoader loader = MessageEndpointProxy.class.getClassLoader();
		// Both names must resolve through this class's loader, or loadClass throws
		// ClassNotFoundException out of newProxy.
		Class intfs[] = {
			loader.loadClass(userIntf),
			loader.loadClass("javax.resource.spi.endpoint.MessageEndpoint")
		};

		Object ret 	=
			Proxy.newProxyInstance(loader, intfs, new MessageEndpointProxy(endpoint));
		return ret;
	}
	
	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		// Methods declared by java.lang.Object, such as toString or hashCode, do not start with
		// "javax.", so they reach the wrapped endpoint.
		Object traget = endpoint;

		// Handle these methods here.
		if(m.getDeclaringClass().getName().startsWith("javax.")) {
			traget = this;
		}

		// Method.invoke wraps an exception thrown by the target in InvocationTargetException.
		Object ret = m.invoke(traget, args);
		return ret;
	}
}
