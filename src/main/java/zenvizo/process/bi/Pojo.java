/*
 * Reconciles a detached object with its stored copy through a session proxy. merge finds the first
 * getter marked IdMark, loads the stored object by that id, and copies each non-null non-id value
 * onto it, adding set elements rather than replacing sets. save then uses the merged flag to pick
 * the proxy's save or merge call.
 */
package zenvizo.process.bi;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;

public class Pojo implements Serializable {
	/**
	 * Set only on the object that merge returns and cleared by save. Being transient, it is not
	 * serialized.
	 */
	transient boolean merged = false;	
	
	protected transient boolean touched;
	
	public Object merge(HibernateSessionProxy hibSess) {
		Object persist = null;
		PropertyDescriptor[] pd = null;
		try {
			BeanInfo bi = Introspector.getBeanInfo(getClass());
			pd = bi.getPropertyDescriptors();
			for (int i = 0; i < pd.length; i++) {
				Method rmet = pd[i].getReadMethod();
				if (rmet != null) {
					IdMark id = rmet.getAnnotation(IdMark.class);
					if (id != null) {
						String type = id.value();
						// An id marked generated skips the lookup, and the object is returned as
						// is.
						if ("generated".equals(type)) {
							return this;
						}
						Object val = null;
						try {
							val = rmet.invoke(this, (Object[]) null);
							persist = hibSess.get(getClass(), (Serializable) val);
							break;
						} catch (Exception x) {
							x.printStackTrace();
							return this;
						}
					}
				}
			}
		} catch (Exception px) {
			px.printStackTrace();
		}

		// If nothing is stored under the id, or no getter has IdMark, this object is the one to
		// keep.
		if (persist == null) {
			return this;
		}

		Object[] args = new Object[1];

		// copy the non-null property values of this object
		// onto the persistent one
		for (int i = 0; i < pd.length; i++) {
			Method rmet = pd[i].getReadMethod();
			if (rmet != null) {
				IdMark id = rmet.getAnnotation(IdMark.class);
				if (id != null) {
					continue; // already processed
				} else {
					Method wmet = pd[i].getWriteMethod();					
					if (rmet != null) {
						Object pval = null;
						Object val = null;
						try {
							val = rmet.invoke(this, (Object[]) null);
							if( val != null) {
								pval = rmet.invoke(persist, (Object[]) null);
								// a set is merged into the persistent set
								if(java.util.Set.class.equals(pd[i].getPropertyType())) {
									Iterator it = ((Set)val).iterator();
									while(it.hasNext()) {
										// add it to the persistent collection
										((Set)pval).add(it.next());
									}
								} else {
									// Only differing values are written: a stored "a" with an
									// incoming "a" causes no setter call.
									if (!val.equals(pval)) {
										args[0] = val;
										wmet.invoke(persist, args);
									}
								}
							}
						} catch (Exception wx) {
							wx.printStackTrace();
						}
					}
				}
			}
		}
		((Pojo)persist).merged = true;
		return persist;
	}

	public void save(HibernateSessionProxy hibSess) {
		try {
			if (!merged) {
				hibSess.save(this);
			} else {
				hibSess.merge(this);
			}
			// Cleared after either call, so a later save goes through the proxy's save unless
			// merge marks the object again.
			merged = false;
		} catch (Exception x) {
			throw new RuntimeException(x);
		}
	}
	
	public boolean getTouched() {
		return touched;
	}
}
