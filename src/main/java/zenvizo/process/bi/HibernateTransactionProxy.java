/*
 * Wraps a transaction object from HibernateSessionProxy and forwards commit, rollback, begin and
 * isActive to it by reflection, looking each no-argument method up on every call.
 */
package zenvizo.process.bi;

import java.lang.reflect.Method;

public class HibernateTransactionProxy {
	Object transaction;

	public HibernateTransactionProxy(Object tx) {
		transaction = tx;
	}

	public void commit() throws Exception {
		Method mt = transaction.getClass().getMethod("commit",
				(Class[]) null);
		mt.invoke(transaction, (Object[]) null);
	}

	public void rollback() throws Exception {
		Method mt = transaction.getClass().getMethod("rollback",
				(Class[]) null);
		mt.invoke(transaction, (Object[]) null);
	}

	public void begin() throws Exception {
		Method mt = transaction.getClass().getMethod("begin",
				(Class[]) null);
		mt.invoke(transaction, (Object[]) null);
	}

	public boolean isActive() throws Exception {
		Method mt = transaction.getClass().getMethod("isActive",
				(Class[]) null);
		// The boxed result is unboxed directly, so a null return would throw NullPointerException.
		Boolean active = (Boolean) mt.invoke(transaction, (Object[]) null);
		return active.booleanValue();
	}

}
