/*
 * Wraps a Hibernate session held as a plain Object and calls its methods by reflection, so callers
 * need no compile-time Hibernate types. Each call looks up the public method by name and exact
 * parameter types on the session's runtime class, invokes it and casts the result. Transactions
 * come back wrapped in HibernateTransactionProxy. Lookup and invocation failures propagate as
 * checked exceptions, and exceptions thrown by the session arrive wrapped in
 * InvocationTargetException.
 */
package zenvizo.process.bi;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.Connection;

public class HibernateSessionProxy implements Serializable {
	/**
	 * The session is stored as given, and every method dereferences it, so a null session fails on
	 * first use.
	 */
	Object session;

	public HibernateSessionProxy(Object ses) {
		session = ses;
	}

	public void flush() throws Exception {
		// The method is looked up on every call, with no caching; null parameter types select the
		// no-argument method.
		Method mt = session.getClass().getMethod("flush", (Class[]) null);
		mt.invoke(session, (Object[]) null);
	}

	public java.sql.Connection close() throws Exception {
		Method mt = session.getClass().getMethod("close", (Class[]) null);
		// close's return value is cast to Connection, and a null return passes through as null.
		return (Connection) mt.invoke(session, (Object[]) null);
	}

	public Serializable save(Object object) throws Exception {
		// Parameter types must match the declared signature exactly, because getMethod does not
		// consider subtypes; Object.class is needed even when a more specific entity is passed.
		Class[] pars = { Object.class };
		Object[] args = { object };
		Method mt = session.getClass().getMethod("save", pars);
		return (Serializable) mt.invoke(session, args);
	}

	public Serializable save(String entity, Object object) throws Exception {
		// The entity-name overload selects the two-argument form that takes a String name and the
		// object.
		Class[] pars = { String.class, Object.class };
		Object[] args = { entity, object };
		Method mt = session.getClass().getMethod("save", pars);
		return (Serializable) mt.invoke(session, args);
	}

	public void saveOrUpdate(Object object) throws Exception {
		Class[] pars = { Object.class };
		Object[] args = { object };
		Method mt = session.getClass().getMethod("saveOrUpdate", pars);
		mt.invoke(session, args);
	}

	public void saveOrUpdate(String entity, Object object) throws Exception {
		Class[] pars = { String.class, Object.class };
		Object[] args = { entity, object };
		Method mt = session.getClass().getMethod("saveOrUpdate", pars);
		mt.invoke(session, args);
	}

	public void update(Object object) throws Exception {
		Class[] pars = { Object.class };
		Object[] args = { object };
		Method mt = session.getClass().getMethod("update", pars);
		mt.invoke(session, args);
	}

	public void update(String entity, Object object) throws Exception {
		Class[] pars = { String.class, Object.class };
		Object[] args = { entity, object };
		Method mt = session.getClass().getMethod("update", pars);
		mt.invoke(session, args);
	}

	public Object merge(Object object) throws Exception {
		Class[] pars = { Object.class };
		Object[] args = { object };
		Method mt = session.getClass().getMethod("merge", pars);
		return mt.invoke(session, args);
	}

	public Object merge(String entity, Object object) throws Exception {
		Class[] pars = { String.class, Object.class };
		Object[] args = { entity, object };
		Method mt = session.getClass().getMethod("merge", pars);
		return mt.invoke(session, args);
	}

	public void refresh(Object object) throws Exception {
		Class[] pars = { Object.class };
		Object[] args = { object };
		Method mt = session.getClass().getMethod("refresh", pars);
		mt.invoke(session, args);
	}

	/**
	 * Each call builds a new HibernateTransactionProxy around the returned transaction object.
	 */
	public HibernateTransactionProxy beginTransaction() throws Exception {
		Method mt = session.getClass().getMethod("beginTransaction",
				(Class[]) null);
		Object tx = mt.invoke(session, (Object[]) null);
		return new HibernateTransactionProxy(tx);
	}

	public HibernateTransactionProxy getTransaction() throws Exception {
		Method mt = session.getClass().getMethod("getTransaction",
				(Class[]) null);
		Object tx = mt.invoke(session, (Object[]) null);
		return new HibernateTransactionProxy(tx);
	}

	public Object get(Class clazz, Serializable id) throws Exception {
		// Looks an entity up by class and identifier; the id is declared Serializable to match
		// that signature.
		Class[] pars = { Class.class, Serializable.class };
		Object[] args = { clazz, id };
		Method mt = session.getClass().getMethod("get", pars);
		return mt.invoke(session, args);
	}

	public Object get(String entity, Serializable id) throws Exception {
		Class[] pars = { String.class, Serializable.class };
		Object[] args = { entity, id };
		Method mt = session.getClass().getMethod("get", pars);
		return mt.invoke(session, args);
	}

	/**
	 * Invokes the two-argument delete and returns whatever the session's method returns, which is
	 * null for a void method.
	 */
	public Object delete(String entity, Object id) throws Exception {
		Class[] pars = { String.class, Object.class };
		Object[] args = { entity, id };
		Method mt = session.getClass().getMethod("delete", pars);
		return mt.invoke(session, args);
	}

	public java.sql.Connection disconnect() throws Exception {
		Method mt = session.getClass()
				.getMethod("disconnect", (Class[]) null);
		return (Connection) mt.invoke(session, (Object[]) null);
	}

	/**
	 * The query object is returned untyped, so callers use it by reflection or a cast.
	 */
	public Object createQuery(String query) throws Exception {
		Class[] pars = { String.class };
		Object[] args = { query };
		Method mt = session.getClass().getMethod("createQuery", pars);
		return mt.invoke(session, args);
	}

	public Object createSQLQuery(String query) throws Exception {
		Class[] pars = { String.class };
		Object[] args = { query };
		Method mt = session.getClass().getMethod("createSQLQuery", pars);
		return mt.invoke(session, args);
	}

	/**
	 * Exposes the underlying session for calls this wrapper does not cover.
	 */
	public Object getSession() {
		return session;
	}
}
