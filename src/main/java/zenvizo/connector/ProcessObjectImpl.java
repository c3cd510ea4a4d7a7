package zenvizo.connector;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import zenvizo.connector.cci.ObjectIndexedRecord;
import zenvizo.connector.cci.ObjectInteractionSpec;
import zenvizo.connector.cci.ProcessObject;

public class ProcessObjectImpl implements ProcessObject, Serializable {

    HashMap objects;

    boolean debug;

    boolean traced;

    boolean detailTrace;

    StringBuffer traceSb;

    String nl;

    String error;

    int objectContentAccesMode;

    public ProcessObjectImpl() {
        debug = true;
        nl = "\n";
        objects = new HashMap();
        objectContentAccesMode = 1; // bean mode
    }

    public void setDebug(boolean b) {
        debug = b;
    }

    public void setTrace(int l) throws RemoteException {
        traced = (l & 1) == 1;
        detailTrace = (l & 2) == 2;
    }

    public void setObjectContentAccesMode(int i) throws RemoteException {
        if (i > 0 && i < 8)
            this.objectContentAccesMode = i;
    }

    public String getError() throws RemoteException {
        if (debug)
            System.err.println("PO " + this + " getError (" + error + ")");
        return error;
    }

    public synchronized ObjectIndexedRecord execute(
            ObjectInteractionSpec ois, ObjectIndexedRecord rin)
            throws RemoteException, InvocationTargetException {
        if (debug)
            System.err.println("PO " + Thread.currentThread().getName()
                    + ":" + this.hashCode() + " execute "
                    + ois.getFunctionName());
        if (traced || detailTrace)
            traceSb = new StringBuffer();
        /* create result object expected to be send back */
        ObjectIndexedRecordImpl rout = (ObjectIndexedRecordImpl) ((ObjectIndexedRecordImpl) rin)
                .newObjectIndexed();
        /* Check if all important datas where provided. */
        if (ois.getFunctionName() == null) {
            error = "no functionName defined";
            return null;
        }
        Object o = null;
        try {
            ObjectFuncParser res = new ObjectFuncParser(ois.getFunctionName());
            if (detailTrace) {
                traceSb.append("\t" + "<process>" + res.toString()
                        + "</process>").append(nl);
                // constructor, method call or field update
                if (res.oper == 1
                        || res.oper == 2
                        || res.oper == 4) {
                    traceSb.append("\tRIN :").append(nl);
                    traceSb.append(((ObjectIndexedRecordImpl) rin)
					    .toString("\t")).append(nl);
                }
            }
            // constructor
            if (res.oper == 1) {
                Class className = Class.forName(res.name);
                if (res.param == null && rin.size() == 0)
                    o = className.newInstance();
                else {
                    if (res.param != null && rin.size() != res.param.length) {
                        error = ois.getFunctionName()
                                + ": bad parameter number for constructor ("
                                + res.param.length + ")";
                        return null;
                    }
                    Constructor constructor = null;
                    Constructor[] consList = className.getConstructors();
                    Class[] cl;
                    boolean found = false;
                    for (int i = 0; i < consList.length; i++) {
                        cl = consList[i].getParameterTypes();
                        if (cl.length == rin.size()) {
                            found = true;
                            if (res.param != null)
                                for (int ii = 0; ii < cl.length; ii++) {
                                    if (!cl[ii].getName().equals(
                                            res.param[ii])) {
                                        found = false;
                                        break;
                                    }
                                }
                            if (found) {
                                constructor = consList[i];
                                break;
                            }
                        }
                    }
                    if (!found) {
                        error = ois.getFunctionName()
                                + ": no constructor found";
                        return null;
                    }
                    Object[] params = new Object[rin.size()];
                    for (int i = 0; i < params.length; i++)
                        if (rin.getMetaData().size() == rin.size()) {
                            ObjectDescription od = (ObjectDescription) rin
                                    .getMetaData().get(i);
                            if (od.isByReference())
                                /* Get the obj in the map using rin id */
                                params[i] = objects.get(rin.get(i));
                            else
                                params[i] = rin.get(i);
                        } else
                            params[i] = rin.get(i);
                    o = constructor.newInstance(params);
                }
                objects.put(res.var, o);
				rout.setRecordName(res.var);
                if (detailTrace)
                    traceSb.append("\tObject " + res.var + " instanciated")
                            .append(nl);
                return rout;
            }
            o = objects.get(res.var);
            if (o == null) {
                error = res.var + ": object not found";
                return null;
            }
            // read fields
            if (res.oper == 0) {
                extract(rout, o, res.var);
                if (detailTrace) {
                    traceSb.append("\tROUT :").append(nl);
                    traceSb.append(rout.toString("\t"));
                    traceSb.append(nl);
                }
				rout.setRecordName(res.var);
                return rout;
            }
            // update fields
            if (res.oper == 4) {
                if ((objectContentAccesMode & 1) != 1) {
                    error = "operation, supported only in BEAN_MODE";
                    return null;
                }
                BeanInfo bi = Introspector.getBeanInfo(o.getClass());
                PropertyDescriptor[] pd = bi.getPropertyDescriptors();
                Method meth = null;
                for (int j = 0; j < rin.getMetaData().size(); j++) {
                    String n = rin.getMetaData().getName(j);
                    boolean found = false;
                    for (int i = 0; pd != null && i < pd.length; i++) {
                        if (n.equals(pd[i].getName())) {
                            meth = pd[i].getWriteMethod();
                            found = true;
                        }
                    }
                    if (found) {
                        Object[] args = new Object[1];
                        ObjectDescription od = (ObjectDescription) rin
                                .getMetaData().get(j);
                        if (od.isByReference())
                            args[0] = objects.get(rin.get(j));
                        else
                            args[0] = rin.get(j);
                        if (detailTrace)
                            traceSb.append(
                                    "\tUpdate field '" + n + "' of object "
                                            + res.var).append(nl);
                        meth.invoke(o, args);
                    }
                }
				rout.setRecordName(res.var);
                return rout;
            }
            // destructor
            if (res.oper == 3) {
                objects.remove(res.var);
                o = null;
                if (detailTrace)
                    traceSb.append("\tObject " + res.var + " removed").append(
                            nl);
                return rout;
            }
            // method call
            Class className = o.getClass();
            Method meth = null;
            Method[] methods = className.getMethods();
            Class[] cl;
            boolean found = false;
            for (int i = 0; i < methods.length; i++) {
                if (res.name.equals(methods[i].getName())) {
                    cl = methods[i].getParameterTypes();
                    if (cl.length == rin.size()) {
                        found = true;
                        if (res.param != null)
                            for (int ii = 0; ii < cl.length; ii++) {
                                if (!cl[ii].getName().equals(res.param[ii])) {
                                    found = false;
                                    break;
                                }
                            }
                        if (found) {
                            meth = methods[i];
                            break;
                        }
                    }
                }
            }
            if (!found) {
                error = ois.getFunctionName() + ": no method found";
                return null;
            }
            Object[] args = new Object[rin.size()];
            for (int i = 0; i < args.length; i++) {
                if (rin.getMetaData().size() == rin.size()) {
                    ObjectDescription od = (ObjectDescription) rin.getMetaData()
                            .get(i);
                    if (od.isByReference()) /* Get the obj in the map using rin id */
                        args[i] = objects.get(rin.get(i));
                    else
                        args[i] = rin.get(i);
                } else
                    args[i] = rin.get(i);
            }
            if (traced)
                traceSb.append("\tCall method " + res.name + " of object "
                        + res.var).append(nl);
            Object oout = meth.invoke(o, args);
            if (traced && !"void".equals(meth.getReturnType().getName())) {
                String s = (oout == null) ? "null"
						: oout.getClass().getName();
                traceSb.append("\tReturns " + s).append(nl);
            }
            if (res.resName != null && oout != null)
                objects.put(res.resName, oout);
			rout.setRecordName(res.resName);
			if (oout != null) {
				extract(rout, oout, res.resName);
				if (detailTrace) {
					traceSb.append("\tROUT :").append(nl);
					traceSb.append(rout.toString("\t"));
					traceSb.append(nl);
					return rout;
				}
			}
            return rout;
        } catch (InvocationTargetException ite) {
			if (debug)
				ite.printStackTrace();
			error = ite.getCause()
					.toString();
			throw ite;
        } catch (Exception e) {
			if (debug)
				e.printStackTrace();
			error = e.toString();
			throw new InvocationTargetException(e);
        }
    }

    public String getTrace() throws RemoteException {
        if (traceSb == null)
            return null;
        return traceSb.toString();
    }

    public synchronized void close() throws RemoteException {
        if (debug)
            System.err.println("PO " + Thread.currentThread().getName() + ":"
                    + this.hashCode() + " close");
        objects.clear();
        try {
            UnicastRemoteObject.unexportObject(this, true);
        } catch (Throwable t) { // Leave this method without exception whatever
								// happen.
        }
        System.gc();
    }

    /* *****************************************************************************
     * Private
     * *****************************************************************************
     */

    private void extract(ObjectIndexedRecordImpl r, Object o, String name)
            throws Exception {
		r.clear();
		if(name != null)
			r.setRecordName(name);
		if (o == null)
			return;
		Class cl = o.getClass();
		if (cl.getPackage() != null
				&& cl.getPackage().getName().equals("java.lang")) {
            r.add(o);
            r.getMetaData().add(new ObjectDescription(name, cl.getName()));
            return;
        }
        // bean mode
        if ((objectContentAccesMode & 1) == 1) {
            BeanInfo bi = Introspector.getBeanInfo(o.getClass());
            PropertyDescriptor[] pd = bi.getPropertyDescriptors();
            for (int i = 0; i < pd.length; i++) {
                String field = pd[i].getName();
                if (field != null && !"class".equals(field)) {
                    Method met = pd[i].getReadMethod();
                    Object ret = met.invoke(o, (Object[]) null);
                    boolean primitive = false;
                    if (met.getReturnType().isPrimitive())
                        primitive = true;
                    else if (met.getReturnType().getPackage() != null
                            && met.getReturnType().getPackage().getName()
                                    .equals("java.lang"))
                        primitive = true;
                    else if (met.getReturnType().isArray()
                            && (met.getReturnType().getComponentType()
                                    .isPrimitive() || (met.getReturnType()
                                    .getComponentType().getPackage() != null && met
                                    .getReturnType().getComponentType()
                                    .getPackage().getName()
                                    .equals("java.lang"))))
                        primitive = true;
                    if (primitive) {
                        ObjectDescription od = new ObjectDescription(field, met
                                .getReturnType().getName());
                        r.add(ret);
                        r.getMetaData().add(od);
                    } else {
                        ObjectIndexedRecordImpl r2 = (ObjectIndexedRecordImpl) r
                                .newObjectIndexed();
						r2.setRecordName(field);
						extract(r2, ret, null);
                        ObjectDescription od = new ObjectDescription(field,
                                "zenvizo.connector.cci.ObjectIndexedRecord");
                        r.add(r2);
                        r.getMetaData().add(od);
                    }
                }
            }
        }
        // field mode
        if ((objectContentAccesMode & 2) == 2) {
            Field[] field = o.getClass().getDeclaredFields();
            for (int i = 0; field != null && i < field.length; i++) {
                if ((field[i].getModifiers() & 0) != field[i].getModifiers()) {
                    field[i].setAccessible(true);
                    boolean primitive = false;
                    if (field[i].getType().isPrimitive())
                        primitive = true;
                    else if (field[i].getType().getPackage() != null
                            && field[i].getType().getPackage().getName().equals(
                                    "java.lang"))
                        primitive = true;
                    else if (field[i].getType().isArray()
                            && (field[i].getType().getComponentType()
                                    .isPrimitive() || (field[i].getType()
                                    .getComponentType().getPackage() != null && field[i]
                                    .getType().getComponentType().getPackage()
                                    .getName().equals("java.lang"))))
                        primitive = true;
                    if (primitive) {
                        if (!exists(r, field[i].getName())) {
                            ObjectDescription od = new ObjectDescription(field[i]
                                    .getName(), field[i].getType().getName());
                            r.getMetaData().add(od);
                            r.add(field[i].get(o));
                        }
                    } else {
                        ObjectIndexedRecordImpl r2 = (ObjectIndexedRecordImpl) r
                                .newObjectIndexed();
						extract(r2, field[i].get(o), null);
                        ObjectDescription od = new ObjectDescription(field[i]
                                .getName(),
                                "zenvizo.connector.cci.ObjectIndexedRecord");
                        r.add(r2);
                        r.getMetaData().add(od);
                    }
                }
            }
        }
        // getter mode
        if ((objectContentAccesMode & 4) == 4) {
            Method[] method = o.getClass().getDeclaredMethods();
            for (int i = 0; method != null && i < method.length; i++)
                if (method[i].getParameterTypes().length == 0)
                    cl = method[i].getReturnType();
        }
    }

    private boolean exists(ObjectIndexedRecordImpl r, String n) {
        for (int i = 0; i < r.size(); i++) {
            if (r.getMetaData().getName(i).equals(n))
                return true;
        }
        return false;
    }
}
