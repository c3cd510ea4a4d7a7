/*
 * Implements the client-side JTA UserTransaction. It keeps the current transaction id in a
 * TxContext and routes commit, rollback, timeout, rollback-only and status calls to the TxProxy
 * carried by that id. begin() must come first: it resolves the TransactionFactory lazily from
 * factoryURL, asks it for a new TxId for the current lease and stores the id in the context.
 * commit and rollback clear the context once the proxy call and the postComplete hook finish, and
 * also on remote or proxy-type failures. Subclasses plug in through getLocalFactory and the begin
 * and completion callbacks.
 */
package zenvizo.transaction;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.rmi.AccessException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import zenvizo.util.URLParser;

/**
Client-side user transaction; obtains a TransactionFactory by URL (acp, http or rmi).
**/
public class UserTransactionImpl implements UserTransaction,Status,Serializable,Remote
{
	/**
	 * Lease in seconds passed to factory.create by begin(); starts at 120 and is replaced by
	 * setTransactionTimeout.
	 */
	int lease = 120;
	URLParser parsedURL;
	String factoryURL;
	/**
	 * Not serialized, so after deserialization begin() resolves the factory again from factoryURL.
	 */
	transient TransactionFactory factory;

	public UserTransactionImpl(String factUrl) { this.factoryURL = factUrl; }
	/**
	 * With neither a URL nor a factory, begin() throws SystemException.
	 */
	public UserTransactionImpl() {}

	/**
		Starts client-side transaction, acquires TxId, sets the TxId into user's TxContext.
		@see #getLocalFactory
		@throws NotSupportedException is thrown when a transaction is already active.
		@throws SystemException is thrown when the factory is unknown or the transaction cannot be created.
	**/
	public void begin() throws NotSupportedException,SystemException
	{
		TxContext ctx = new TxContext();
		// Only one transaction may be active in the context; a second begin before commit or
		// rollback is rejected.
		if(ctx.get() != null) throw new NotSupportedException("nested transactions");

		if(factoryURL == null && factory == null) throw new SystemException("unknown TransactionFactory url");
		// The resolved factory is cached, so the URL is looked up only on the first begin.
		if(factory == null) factory = (TransactionFactory) getFactory();

		// hook for subclasses
		beforeBegin();
		// Communicate with the Transaction Coordinator.
		try
		{
			// Any failure here, including a null factory, is caught below and rethrown as
			// SystemException, and postBegin is then skipped.
			TxId id = (TxId) factory.create(lease);
			ctx.set(id);

			// JRMP tx proxy saved here on client side.
			if(parsedURL != null && "rmi".equals(parsedURL.getProtocol())) id.setTxProxy(factory);
		}
		catch(Exception t)
		{
			// The context is set only after create succeeds, so a failed create leaves no
			// transaction active.
			t.printStackTrace();
			throw new SystemException(t.toString());
		}
		postBegin();
	}
	/**
	 * Resolves the factory by URL scheme, stores it in the field and returns it; checked lookup
	 * and reflection errors become SystemException.
	 */
	Object getFactory() throws SystemException,NotSupportedException
	{
		if(factoryURL == null) throw new SystemException("null");
		// An empty URL defers to getLocalFactory, which subclasses override; the base version
		// returns null.
		if(factoryURL.length() == 0) factory = getLocalFactory();
		else
		{
		try
		{
			// The parsed URL is kept so begin() can tell whether the scheme is rmi.
			this.parsedURL = new URLParser(factoryURL);
			String proto = parsedURL.getProtocol();
			if("acp".equals(proto) || "http".equals(proto))
			{
				// The proxy class is loaded by name and built through its single-String
				// constructor, which receives the full URL.
				Class fc = Class.forName("zenvizo.transaction.AcpTxProxy");
				Class[] params = { String.class };
				Constructor ct = fc.getDeclaredConstructor(params);
				Object args[] = new Object[1];
				args[0] = factoryURL;
				factory = (TransactionFactory) ct.newInstance(args);
			}
			else
			if("rmi".equals(proto))
			{
		      // The registry object is a home, not the factory: its no-argument create method is
		      // invoked reflectively and the result is cast to TransactionFactory.
		      Object home = Naming.lookup(factoryURL);
				Method mt = home.getClass().getMethod("create",(Class[]) null);
				factory = (TransactionFactory) mt.invoke(home,(Object[]) null);
			}
			else throw new NotSupportedException(factoryURL);
		}
		catch(MalformedURLException x) { if(factoryURL!=null) throw new NotSupportedException(factoryURL); }
		catch(NotBoundException ex) { throw new SystemException("TransactionFactory:" + ex.toString()); }
		catch(AccessException ex) { throw new SystemException("TransactionFactory:" + ex.toString()); }
		catch(RemoteException ex) { throw new SystemException("TransactionFactory:" + ex.toString()); }
		catch(InvocationTargetException ex) { throw new SystemException(ex.getTargetException().toString()); }
		catch(IllegalArgumentException ex) { throw new SystemException(ex.toString()); }
		catch(IllegalAccessException ex) { throw new SystemException(ex.toString()); }
		catch(ClassNotFoundException ex) { throw new SystemException(ex.toString()); }
		catch(NoSuchMethodException ex) { throw new SystemException(ex.toString()); }
		catch(InstantiationException ex) { throw new SystemException(ex.toString()); }
		catch(ClassCastException ex) { throw new SystemException(ex.toString()); }
		}
		return factory;
	}

	/**
		Tx invocation method. Can be overrided to facilitate new tx protocol.
		@see TxProxy#commit
	**/
	public void commit() throws
		RollbackException,
		HeuristicMixedException,
		HeuristicRollbackException,
		SecurityException,
		IllegalStateException,
		SystemException
	{
		TxContext ctx = new TxContext();
		// The static get() reads the context; the instance ctx is needed only to clear it later.
		TxId id = TxContext.get();
		if(id == null) throw new IllegalStateException("Inactive");
		try
		{
			TxProxy rtx = (TxProxy) id.getTxProxy();
			rtx.commit();
			// postComplete runs before the context is cleared, so the hook can still see the
			// finished transaction.
			postComplete(true);
			ctx.set(null);
		}
		catch(ClassCastException ex)
		{
			// A proxy that is not a TxProxy is reported by its class name.
			String txname = id.getTxProxy().getClass().getName();
			ctx.set(null);
			throw new SystemException("unsupported " + txname);
		}
		catch(RemoteException ex) { ex.printStackTrace(); ctx.set(null); throw new SystemException(ex.toString()); }
		catch(Exception ex) { ctx.set(null); throw ex; }
	}

	/**
		Tx invocation method. Can be overrided to facilitate new tx protocol.
		@see TxProxy#rollback
	**/
	public void rollback() throws IllegalStateException,SecurityException,SystemException
	{
		TxContext ctx = new TxContext();
		TxId id = TxContext.get();
		if(id == null) throw new IllegalStateException("Inactive");
		try
		{
			TxProxy rtx = (TxProxy) id.getTxProxy();
			rtx.rollback();
			// postComplete(false) marks completion by rollback rather than commit.
			postComplete(false);
			ctx.set(null);
		}
		catch(ClassCastException ex)
		{
			String txname = id.getTxProxy().getClass().getName();
			ctx.set(null);
			throw new SystemException("unsupported " + txname);
		}
		catch(RemoteException ex)
		{
			ctx.set(null);
			throw new SystemException(ex.toString());
		}
	}
	public void setTransactionTimeout(int seconds) throws SystemException
	{
		TxContext ctx = new TxContext();
		TxId id = TxContext.get();
		// Without an active transaction only the stored lease changes, and it applies to the next
		// begin.
		if(id != null) try
		{
			((TxProxy) id.getTxProxy()).setTransactionTimeout(seconds);
		}
		catch(ClassCastException ex)
		{
			String txname = id.getTxProxy().getClass().getName();
			ctx.set(null);
			throw new SystemException("unsupported " + txname);
		}
		catch(RemoteException t) { ctx.set(null); throw new SystemException(t.toString()); }
		lease = seconds;  // used by begin()
	}
	public void setRollbackOnly() throws IllegalStateException,SystemException
	{
		TxContext ctx = new TxContext();
		TxId id = TxContext.get();
		if(id == null) throw new IllegalStateException("Inactive");
		try
		{
			((TxProxy) id.getTxProxy()).setRollbackOnly();
		}
		catch(ClassCastException ex)
		{
			String txname = id.getTxProxy().getClass().getName();
			ctx.set(null);
			throw new SystemException("unsupported " + txname);
		}
		catch(RemoteException t) { ctx.set(null); throw new SystemException(t.toString()); }
	}
	public int getStatus() throws SystemException
	{
		TxContext ctx = new TxContext();
		TxId id = TxContext.get();
		// Unlike the other methods, a remote failure here leaves the context set.
		if(id == null) return javax.transaction.Status.STATUS_NO_TRANSACTION;
		else
		try { return ((TxProxy) id.getTxProxy()).getStatus(); }
		catch(ClassCastException ex)
		{
			String txname = id.getTxProxy().getClass().getName();
			ctx.set(null);
			throw new SystemException("unsupported " + txname);
		}
		catch(RemoteException t) { throw new SystemException(t.toString()); }
	}

	/**
		@return tx id by TxContext.get().getTid(), or -1 when there is none.
	**/
	public long getTid()
	{
		new TxContext();
		// With no transaction, get() returns null and the resulting NullPointerException leads to
		// the -1 result.
		try { return TxContext.get().getTid(); }
		catch(NullPointerException nex) { ; }
		return -1;
	}

	/**
	 * Subclasses return an in-process factory here for an empty factory URL.
	 */
	protected TransactionFactory getLocalFactory() { return null; }

	/** Callback for subclasses **/
	protected void beforeBegin() throws SystemException {}

	/** Callback **/
	protected void postBegin() throws SystemException {}

	/** Callback **/
	protected void postComplete(boolean how) throws SystemException {}

	/**
	 * Renders an XML-like summary with the factory class, the URL (shown as "null" when unset) and
	 * the current TxId or an empty tx-id element.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer("<user-transaction>\n");
		if(factory != null) sb.append("\t<factory>").append(factory.getClass().getName()).append("</factory>\n");
		else sb.append("\t<factory></factory>\n");
		sb.append("\t<factory-url>").append(factoryURL).append("</factory-url>\n");
		new TxContext();
		TxId id = TxContext.get();
		if(id != null) sb.append(id.toString());
		else sb.append("<tx-id></tx-id>\n");
		sb.append("</user-transaction>\n");
		return sb.toString();
	}
}
