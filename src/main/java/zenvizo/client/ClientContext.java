/*
 * Implements a read-only JNDI context that resolves names on a remote naming service chosen by the
 * provider URL. The constructor parses the environment once into providerUrl, user, password and
 * the acp flag. lookup then rewrites each name into a path under the URL's file part and resolves
 * it through a fresh RMI-registry or CORBA naming context from getInitialContext. It wraps EJB
 * home results in a HomeProxy by reflection. Listing and name-parsing calls go straight to a fresh
 * underlying context, while every write operation throws OperationNotSupportedException.
 */
package zenvizo.client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.rmi.PortableRemoteObject;

import zenvizo.transaction.TxContext;
import zenvizo.util.URLParser;

public class ClientContext implements Context {
	
	/**
	 * Copy of the caller's environment, returned live by getEnvironment; edits to it after
	 * construction do not change providerUrl, user or password, which are parsed only in the
	 * constructor.
	 */
	Hashtable environment = new Hashtable();
	URLParser providerUrl;
	String user;
	String password;
	/**
	 * Set only for the jbacp scheme; makes rmi lookups insert "acp/" after the URL's file part.
	 */
	boolean acp;

	/**
	 * Every key and value is cast to String, so a non-String entry fails with ClassCastException
	 * rather than NamingException.
	 */
	ClientContext(Hashtable env) throws NamingException {
		if (env == null) throw new NamingException("null environment");
		environment.putAll(env);
		Enumeration en = env.keys();
		while (en.hasMoreElements()) {
			String name = (String)en.nextElement();
			String val = (String)env.get(name);
			if ("java.naming.provider.url".equals(name)) {
				try {
					providerUrl = new URLParser(val);
					String proto = providerUrl.getProtocol();
					// Maps the scheme to the transport used by getInitialContext: jbrmi and jbacp
					// both become rmi, jbiiop becomes iiop, and any other scheme is rejected.
					if ("jbrmi".equals(proto)) {
						providerUrl.setProtocol("rmi");
					} else if ("jbacp".equals(proto)) {
						providerUrl.setProtocol("rmi");
						acp = true;
					} else if ("jbiiop".equals(proto)) {
						providerUrl.setProtocol("iiop");
					} else {
						throw new NamingException("Unsupported protocol "+proto);
					}
					// Credentials must come from the security principal and credentials
					// properties, so a URL carrying user info is refused, as is one with an
					// anchor.
					if (providerUrl.getUser() != null || providerUrl.getPassword() != null) {
						throw new NamingException("bad url "+val);
					}
					if (providerUrl.getAnchor() != null) {
						throw new NamingException("bad url "+val);
					}
				} catch (MalformedURLException x) {
					System.err.println("!!!!!!!!!!!!!!!!!!:<"+x.getMessage()+">");
					throw new NamingException(x.toString());
				}
			} else if ("java.naming.security.principal".equals(name)) {
				user = new String(val);
			} else if ("java.naming.security.credentials".equals(name)) {
				password = new String(val);
			}			
		}
		// Checked after the loop because the URL key may appear anywhere in the enumeration.
		if (providerUrl == null) {
			throw new NamingException("no java.naming.provider.url");
		}
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#lookup(javax.naming.Name)
	 */
	public Object lookup(Name name) throws NamingException {
		// Joins the components with '/' and defers to the String form, e.g. components ejb and Foo
		// become "ejb/Foo"; a slash inside a component is not escaped.
		int i = 0;
		StringBuffer sb = new StringBuffer();
		Enumeration e = name.getAll();
		while (e.hasMoreElements()) {
			if (i > 0) sb.append('/');
			sb.append((String)e.nextElement());
			i++;
		}
		return lookup(sb.toString());
	}
	
	/* (non-Javadoc)
	 * @see javax.naming.Context#lookup(java.lang.String)
	 */
	public Object lookup(String name) throws NamingException {
		// The jms prefix is tested first because it also starts with java:comp/env/; in the other
		// order "java:comp/env/jms/Queue" would become "jms/Queue" instead of "Queue".
		if (name.startsWith("java:comp/env/jms/")) {
			name = name.substring("java:comp/env/jms/".length());
		} else if (name.startsWith("java:comp/env/")) {
			name = name.substring("java:comp/env/".length());
		}
		StringBuffer sb = new StringBuffer();
		// When the URL has a file part it prefixes every name, with a '/' added if it lacks one.
		String pref = providerUrl.getFile();
		if (pref != null) {
			sb.append(pref);
			if (!pref.endsWith("/")) sb.append('/');
		}
		Context initialNamingContext = getInitialContext();
		if ("rmi".equals(providerUrl.getProtocol())) {
			if (acp) sb.append("acp/");
			sb.append(name);
			name = sb.toString();
			int len = name.length();
			sb.setLength(0);
			// Each '/' gets a backslash before it, so that composite-name parsing of the string
			// lookup keeps the whole path as one registry name; with file part "app", acp set and
			// name "ejb/Foo", the path "app/acp/ejb/Foo" becomes "app\/acp\/ejb\/Foo".
			for (int i=0;i<len;i++) {
				char ch = name.charAt(i);
				if (ch == '/') {
					sb.append('\\');
				}
				sb.append(ch);
			}
			// The TxContext is filled only on the rmi path and only when a principal was given;
			// the iiop path neither escapes the name nor applies acp or credentials.
			if (user != null) {
				TxContext ctx = new TxContext();
				ctx.setUser(user);
				ctx.setPassword(password);
			}
		} else if ("iiop".equals(providerUrl.getProtocol())) {
			sb.append(name);
		}
        Object obj = initialNamingContext.lookup(sb.toString());
        Class ejbHomeClass = null;
        Class proxy = null;
        try {
            // The EJB API and HomeProxy are loaded by name, first through this class's loader and
            // then through the thread's context class loader; if both fail the lookup ends with
            // NamingException.
            ejbHomeClass = Class.forName("javax.ejb.EJBHome");
            proxy = Class.forName("zenvizo.client.HomeProxy");
        } catch (ClassNotFoundException x) {
        	try {
        		ClassLoader cl = Thread.currentThread().getContextClassLoader();
	            ejbHomeClass = cl.loadClass("javax.ejb.EJBHome");
	            proxy = cl.loadClass("zenvizo.client.HomeProxy");
        	} catch (ClassNotFoundException xx) {
				throw new NamingException(xx.toString());
        	}
        }
        try {
        	// A ClassCastException here, as from narrow when the object is not an EJBHome, is
        	// swallowed below and the raw lookup result is returned without a proxy.
        	PortableRemoteObject.narrow(obj, ejbHomeClass);
            Class[] params = { Object.class, Context.class, String.class, String.class, java.lang.Class.class };
            Method newInstance = proxy.getMethod("newInstance", params);
            // The final lookup string is passed on so that HomeProxy can look the same entry up
            // again through the same underlying context.
            Object[] args = { obj, initialNamingContext, sb.toString(), providerUrl.getProtocol(), ejbHomeClass };
            obj = newInstance.invoke(null, args);
        } catch (ClassCastException x) {
        } catch (InvocationTargetException x) {
        	// Errors raised inside newInstance arrive wrapped; a NamingException is rethrown as
        	// is, and any other cause is wrapped in a NamingException with the cause attached.
        	Throwable th = x.getCause();
        	th.printStackTrace();
        	if (th instanceof NamingException) {
        		throw (NamingException)th;
        	} else {
        		NamingException nex = new NamingException(th.toString());
        		nex.initCause(th);
        		throw nex;
        	}
        } catch (Throwable x) {
        	x.printStackTrace();
        	NamingException nex = new NamingException(x.toString());
        	nex.initCause(x);
        	throw nex;
        }
        return obj;
	}

	/**
	 * Builds a new underlying context on every call, so each lookup, list or parser request opens
	 * its own; a trailing '/' on the access point is dropped before it becomes the provider URL.
	 */
	private Context getInitialContext() throws NamingException {
		Hashtable env = new Hashtable();
		String url = providerUrl.getAccessPoint();
		if (url.endsWith("/")) {
			url = url.substring(0, url.length()-1);
		}
		if ("rmi".equals(providerUrl.getProtocol())) {
			// The platform's RMI registry or CORBA naming factory is chosen by the protocol, which
			// the constructor only ever leaves as rmi or iiop.
			env.put("java.naming.factory.initial","com.sun.jndi.rmi.registry.RegistryContextFactory");
			env.put("java.naming.provider.url",url);
		} else if ("iiop".equals(providerUrl.getProtocol())) {
			env.put("java.naming.factory.initial","com.sun.jndi.cosnaming.CNCtxFactory");
			env.put("java.naming.provider.url",url);
		}
		Context initialNamingContext = new InitialContext(env);
		return initialNamingContext;
	}
	/* (non-Javadoc)
	 * @see javax.naming.Context#bind(javax.naming.Name, java.lang.Object)
	 */
	public void bind(Name name, Object obj) throws NamingException {
		// All binding, renaming, unbinding and subcontext operations throw, which keeps this
		// context read-only.
		throw new OperationNotSupportedException("read only");
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#bind(java.lang.String, java.lang.Object)
	 */
	public void bind(String name, Object obj) throws NamingException {
		throw new OperationNotSupportedException("read only");
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#rebind(javax.naming.Name, java.lang.Object)
	 */
	public void rebind(Name name, Object obj) throws NamingException {
		throw new OperationNotSupportedException("read only");
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#rebind(java.lang.String, java.lang.Object)
	 */
	public void rebind(String name, Object obj) throws NamingException {
		throw new OperationNotSupportedException("read only");
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#unbind(javax.naming.Name)
	 */
	public void unbind(Name name) throws NamingException {
		throw new OperationNotSupportedException("read only");
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#unbind(java.lang.String)
	 */
	public void unbind(String name) throws NamingException {
		throw new OperationNotSupportedException("read only");
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#rename(javax.naming.Name, javax.naming.Name)
	 */
	public void rename(Name oldName, Name newName) throws NamingException {
		throw new OperationNotSupportedException("read only");
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#rename(java.lang.String, java.lang.String)
	 */
	public void rename(String oldName, String newName) throws NamingException {
		throw new OperationNotSupportedException("read only");
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#list(javax.naming.Name)
	 */
	public NamingEnumeration list(Name name) throws NamingException {
		// Unlike lookup, the list, listBindings, lookupLink and parser methods pass the name
		// through unchanged, without the file prefix, acp segment or escaping.
		return getInitialContext().list(name);
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#list(java.lang.String)
	 */
	public NamingEnumeration list(String name) throws NamingException {
		return getInitialContext().list(name);
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#listBindings(javax.naming.Name)
	 */
	public NamingEnumeration listBindings(Name name) throws NamingException {
		return getInitialContext().listBindings(name);
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#listBindings(java.lang.String)
	 */
	public NamingEnumeration listBindings(String name) throws NamingException {
		return getInitialContext().listBindings(name);
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#destroySubcontext(javax.naming.Name)
	 */
	public void destroySubcontext(Name name) throws NamingException {
		throw new OperationNotSupportedException("read only");
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#destroySubcontext(java.lang.String)
	 */
	public void destroySubcontext(String name) throws NamingException {
		throw new OperationNotSupportedException("read only");
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#createSubcontext(javax.naming.Name)
	 */
	public Context createSubcontext(Name name) throws NamingException {
		throw new OperationNotSupportedException("read only");
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#createSubcontext(java.lang.String)
	 */
	public Context createSubcontext(String name) throws NamingException {
		throw new OperationNotSupportedException("read only");
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#lookupLink(javax.naming.Name)
	 */
	public Object lookupLink(Name name) throws NamingException {
		return getInitialContext().lookupLink(name);
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#lookupLink(java.lang.String)
	 */
	public Object lookupLink(String name) throws NamingException {
		return getInitialContext().lookupLink(name);
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#getNameParser(javax.naming.Name)
	 */
	public NameParser getNameParser(Name name) throws NamingException {
		return getInitialContext().getNameParser(name);
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#getNameParser(java.lang.String)
	 */
	public NameParser getNameParser(String name) throws NamingException {
		return getInitialContext().getNameParser(name);
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#composeName(javax.naming.Name, javax.naming.Name)
	 */
	public Name composeName(Name name, Name prefix) throws NamingException {
		return getInitialContext().composeName(name, prefix);
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#composeName(java.lang.String, java.lang.String)
	 */
	public String composeName(String name, String prefix)
			throws NamingException {
		return getInitialContext().composeName(name, prefix);
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#addToEnvironment(java.lang.String, java.lang.Object)
	 */
	public Object addToEnvironment(String propName, Object propVal)
			throws NamingException {
		// Returns the prior value or null; the new value changes only what getEnvironment reports,
		// not the connection settings.
		Object prev = environment.get(propName);
		environment.put(propName,propVal);
		return prev;
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#removeFromEnvironment(java.lang.String)
	 */
	public Object removeFromEnvironment(String propName) throws NamingException {
		return environment.remove(propName);
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#getEnvironment()
	 */
	public Hashtable getEnvironment() throws NamingException {
		return environment;
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#close()
	 */
	public void close() throws NamingException {
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#getNameInNamespace()
	 */
	public String getNameInNamespace() throws NamingException {
		return getInitialContext().getNameInNamespace();
	}

}
