/*
 * Wraps a remote EJB home in a dynamic proxy that forwards every call to the home. The proxy
 * replays the user and password taken from TxContext when it was created. If a call fails with
 * NoSuchObjectException, it looks the home up again by its URL and retries once. newInstance
 * builds the proxy, and invoke depends on the interface order that it sets up.
 */
package zenvizo.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.NoSuchObjectException;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import zenvizo.transaction.TxContext;

public class HomeProxy implements InvocationHandler {
	
	private Object home;
	private Context initialContext;
	private String url;
	private String user;
	private String pass;
	
	/**
	 * For "iiop", the object is narrowed to ejbHomeClass to read its metadata, then narrowed again
	 * to the real home interface. The proxy implements that interface's superinterfaces plus the
	 * interface itself, placed last. Any failure is reported as a NamingException. Other types
	 * proxy the interfaces declared directly by obj's class.
	 */
	public static Object newInstance(Object obj, Context ctx, String url, String type, Class ejbHomeClass) throws NamingException {
		if ("iiop".equals(type)) {
			try {
				EJBHome home = (EJBHome)PortableRemoteObject.narrow(obj, ejbHomeClass);
				EJBMetaData md = home.getEJBMetaData();
				Class homeIntf = md.getHomeInterfaceClass();
				Object objHome = PortableRemoteObject.narrow(obj, homeIntf);
				Class[] intf = homeIntf.getInterfaces();
				Class[] allIntf = new Class[intf.length+1];
				System.arraycopy(intf,0,allIntf,0,intf.length);
				allIntf[intf.length]=homeIntf;
	            return Proxy.newProxyInstance(HomeProxy.class.getClassLoader(), 
			            allIntf,
			            new HomeProxy(objHome, ctx, url));
			} catch (Exception x) {
				x.printStackTrace();
	        	throw new NamingException(x.toString());
			}
		} else {
            return Proxy.newProxyInstance(obj.getClass().getClassLoader(), 
		            obj.getClass().getInterfaces(),
		            new HomeProxy(obj, ctx, url));
		}
	}
	
	private HomeProxy(Object obj, Context ctx, String url) {
		home = obj;
		initialContext = ctx;
		this.url = url;
		// Credentials are read once, on the thread that creates the proxy, and reused for every
		// later call.
		user = TxContext.getUser();
		pass = TxContext.getPassword();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object, java.lang.reflect.Method, java.lang.Object[])
	 */
	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		Object result = null;
		if (user != null) {
			TxContext ctx = new TxContext();
			ctx.setUser(user);
			ctx.setPassword(pass);
		}
		// At most two attempts are made. Only a NoSuchObjectException on the first attempt leads
		// to a retry. Any other exception, or any failure on the second attempt, is rethrown
		// unwrapped, so callers see the remote exception itself.
		for (int i=0;i<2;i++) {
			try {
				result = m.invoke(home, args);
				break;
			} catch (InvocationTargetException e) {
		    	Throwable caused = e.getTargetException();
		    	caused.printStackTrace();
		    	if (i > 0) {
		    		throw e.getTargetException();
		    	}
		        if (caused instanceof NoSuchObjectException) {
		        	// stale remote reference: look the home up again and retry once
		        	Class[] intf = proxy.getClass().getInterfaces();
		        	// This relies on the home interface being last in the proxy's interface list,
		        	// the order that newInstance sets up for "iiop".
		        	home = PortableRemoteObject.narrow(initialContext.lookup(url), intf[intf.length-1]);
		        	System.err.println("proxy-lookup("+url+") "+home);
		        } else {
		            throw e.getTargetException();
		        }		        	
		    }
		} 
		return result;
	}
}
