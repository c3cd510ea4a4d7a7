/*
 * A list that links each added element back to a parent. On add it looks up the named bean
 * property on the element. It then either appends the parent to the list that property returns or
 * sets the property to the parent, and finally stores the element.
 */
package zenvizo.process.bi;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BidirectionalList<E> extends ArrayList<E> {
	Object[] parentArgs = new Object[1];
	String property;
	transient Method setter;
	transient Method getter;
	
	public BidirectionalList(Object par, String prop) {
		parentArgs[0] = par;
		property = prop;
	}
	
	public boolean add(E o) {
		try {
			// The accessors are resolved once, from the first added element's class, and are
			// reused for all later elements.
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

			if(getter != null && List.class.isAssignableFrom(getter.getReturnType())) {
				List list = (List)getter.invoke(o, (Object[])null);
				list.add(parentArgs[0]);
			} else {
				setter.invoke(o, parentArgs);			
			}
		} catch(Exception x) {
			x.printStackTrace();
		}
		return super.add(o);
	}	
}
