/*
 * Finds, by reflection, the properties of a class that have both a no-argument getXxx and a
 * one-argument setXxx of the same type, scanning the class and then each superclass up to but not
 * including Object. Candidates sit in a TreeMap keyed by property name plus '_' plus type name, so
 * a getter and setter pair up only when their types match, and the result comes out sorted by that
 * key. A property whose same-named field in the scanned class is transient is dropped, and entries
 * lacking either method are filtered out at the end.
 */
package zenvizo.connector;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Holds information about a Java Object
 */
public class ObjectInfo {

    /**
     * Set only by getObjectInfo; an instance made with the default constructor holds null.
     */
    ObjectProperty[] objectProperty;

    public static ObjectInfo getObjectInfo(Class cl) {

        TreeMap props = new TreeMap();

        do {
            Method[] mt = cl.getDeclaredMethods();

            // Examine each method to determinate getxxx/setxxx method
            for (int i = 0; i < mt.length; i++) {
                String name = mt[i].getName();
                try {
                    // A method named exactly get or set makes charAt(3) throw; the Throwable catch
                    // prints the trace and moves on to the next method.
                    if (name.startsWith("get") && Character.isUpperCase(name.charAt(3))) {

                        StringBuffer sb = new StringBuffer();

                        // E.g. getUserName : userName
                        sb.append(Character.toLowerCase(name.charAt(3)));
                        sb.append(name.substring(4));

                        String pn = sb.toString();
                        Class[] pars = mt[i].getParameterTypes();

                        if (pars.length == 0) {
                            // getxxx() method
                            Class ret = mt[i].getReturnType();
                            sb = new StringBuffer(pn);
                            // getUserName() returning String and setUserName(String) share the key
                            // userName_java.lang.String; a setUserName(int) would form
                            // userName_int and be discarded for lack of a getter.
                            sb.append('_').append(ret.getName());
                            String qpn = sb.toString();
                            ObjectProperty op = (ObjectProperty)props.get(qpn);
                            if (op == null) {
                                op = new ObjectProperty(pn, ret);
                                props.put(qpn, op);
                                try {
                                    // Only fields declared in the class being scanned are checked;
                                    // when none has this name, the exception is ignored and the
                                    // property stays.
                                    Field fld = cl.getDeclaredField(pn);
                                    if (Modifier.isTransient(fld.getModifiers())) {
                                        // The entry stays in the map without a method so that its
                                        // partner, when met later, finds drop set and removes it.
                                        op.drop = true;
                                        continue;
                                    }
                                } catch (Exception x) {
                                }
                            } else if (op.drop) {
                                props.remove(qpn);
                                continue;
                            }
                            // Because subclasses are scanned first, a matching method declared
                            // again in a superclass replaces the Method stored here with the
                            // superclass declaration.
                            op.readMethod = mt[i];
                        }
                    } else if (name.startsWith("set") && Character.isUpperCase(name.charAt(3))) {

                        StringBuffer sb = new StringBuffer();

                        // E.g. setUserName : userName
                        sb.append(Character.toLowerCase(name.charAt(3)));
                        sb.append(name.substring(4));

                        String pn = sb.toString();
                        Class[] pars = mt[i].getParameterTypes();

                        if (pars.length == 1) {
                            sb = new StringBuffer(pn);
                            sb.append('_').append(pars[0].getName());
                            String qpn = sb.toString();
                            ObjectProperty op = (ObjectProperty)props.get(qpn);
                            if (op == null) {
                                op = new ObjectProperty(pn, pars[0]);
                                props.put(qpn, op);
                                try {
                                    Field fld = cl.getDeclaredField(pn);
                                    if (Modifier.isTransient(fld.getModifiers())) {
                                        op.drop = true;
                                        continue;
                                    }
                                } catch (Exception x) {
                                }
                            } else if (op.drop) {
                                props.remove(qpn);
                                continue;
                            }
                            op.writeMethod = mt[i];
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            
            cl = cl.getSuperclass();
            // Stopping before Object keeps getClass out of the scan.
            if (Object.class.equals(cl))
                cl = null;
        } while (cl != null);

        int i = 0;
        int sz = props.size();
        ObjectProperty[] oprs = new ObjectProperty[sz];
        Iterator it = props.values().iterator();
        while (it.hasNext()) {
            ObjectProperty op = (ObjectProperty)it.next();
            // Only complete pairs are kept, so dropped or one-sided entries vanish here.
            if (op.getReadMethod() != null && op.getWriteMethod() != null)
                oprs[i++] = op;
        }

        // Trims the array when some entries were skipped, so no null slots remain.
        if (i != sz) {
            ObjectProperty[] oprs2 = new ObjectProperty[i];
            System.arraycopy(oprs, 0, oprs2, 0, i);
            oprs = oprs2;
        }

        ObjectInfo oi = new ObjectInfo();
        oi.objectProperty = oprs;
        return oi;
    }

    /**
     * Returns the stored array itself, so a caller's changes to it are seen by this instance.
     */
    public ObjectProperty[] getObjectProperties() {
        return objectProperty;
    }
}
