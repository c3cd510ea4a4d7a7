/*
 * Keeps the parent side of a two-way link: each add first writes the parent into the element's
 * named property, or into that property's set, then flags the parent as touched, and stores the
 * element even when reflection fails.
 */
package zenvizo.process.bi;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BidirectionalSet<E> extends HashSet<E> {
	Object[] parentArgs;
	String property;
	transient Method setter;
	transient Method getter;
	
	transient Method touchSetter;
	Object[] touched = {new Boolean(true)};
	
	public BidirectionalSet(Object par, String prop) {
		parentArgs = new Object[1];
		parentArgs[0] = par;
		property = prop;
		try {
			BeanInfo bi = Introspector.getBeanInfo(par.getClass());
			PropertyDescriptor[] pd = bi.getPropertyDescriptors();
			
			for (int i = 0; i < pd.length; i++) {
				if("touched".equals(pd[i].getName())) {
					this.touchSetter = pd[i].getWriteMethod(); 
					return;
				}
			}
		} catch(Exception x) {
			x.printStackTrace();
		}
	}
	
	public BidirectionalSet(Object par, String prop, Set init) {
		this(par, prop);
		// Initial elements go through add, so each one gets its back-reference set too.
		if (init != null) {
			Iterator it = init.iterator();
			while (it.hasNext()) {
				this.add((E) it.next());
			}
		}
	}	
	
	public boolean add(E o) {
		try {
			// The accessors are found from the first added element's class and then reused for
			// later elements.
			if (setter == null) {
				BeanInfo bi = Introspector.getBeanInfo(o.getClass());
				PropertyDescriptor[] pd = bi.getPropertyDescriptors();
				for (int i = 0; i < pd.length; i++) {					
					if(property.equals(pd[i].getName())) {
						setter = pd[i].getWriteMethod();
						getter = pd[i].getReadMethod();						
						break;
					}
				}
			} 

			// When the property is a set, the parent joins that set instead of replacing one
			// reference.
			if(getter != null && Set.class.isAssignableFrom(getter.getReturnType())) {
				Set set = (Set)getter.invoke(o, (Object[])null);				
				set.add(parentArgs[0]);				
			} else {				
				setter.invoke(o, parentArgs);				
			}
			
			if(touchSetter != null)
				touchSetter.invoke(parentArgs[0], touched);
		} catch(Throwable x) {
			System.err.println("ERROR " + x);
			x.printStackTrace();
			System.err.println("END-ERROR " + x);			
		}					
		return super.add(o);
	}	
}
