/*
 * Client-side proxy for ProcessObject that forwards each interface call to a remote object through
 * the RemoteRef held by RemoteStub. A static initializer picks one of two transports once, when
 * the class loads. The reflective path calls ref.invoke with a cached Method and a fixed long per
 * method. The stream path opens a RemoteCall chosen by its index in operations plus interfaceHash,
 * writes the arguments, invokes, reads any result and calls done. Every method rethrows
 * RuntimeException and RemoteException unchanged, execute also rethrows InvocationTargetException,
 * and any other checked exception is wrapped in UnexpectedException.
 */
package zenvizo.connector;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import zenvizo.connector.cci.ObjectIndexedRecord;
import zenvizo.connector.cci.ObjectInteractionSpec;
import zenvizo.connector.cci.ProcessObject;

/**
 * Stub class for the remote inteface ProcessObject.
 */
public final class ProcessObjectImpl_Stub
    extends RemoteStub
    implements ProcessObject
{

    /**
     * Cached ProcessObject methods for the reflective path; they are read only when useNewInvoke
     * is true, so on the stream path they may stay null.
     */
    private static Method $method_close_0;

    private static Method $method_execute_1;

    private static Method $method_getError_2;

    private static Method $method_getTrace_3;

    private static Method $method_setObjectContentAccesMode_4;

    private static Method $method_setTrace_5;

    static {
        // Probes for the four-argument RemoteRef.invoke first; useNewInvoke is set true before the
        // ProcessObject lookups, so a NoSuchMethodException from the probe or from any lookup
        // leaves the class on the stream path.
        try {
            // the reflective invoke is only used when the RemoteRef supports it
            RemoteRef.class.getMethod("invoke", new Class[] {Remote.class, Method.class, Object[].class, long.class});
            useNewInvoke = true;
            $method_close_0 = ProcessObject.class.getMethod("close", new Class[0]);
            $method_execute_1 = ProcessObject.class.getMethod("execute", new Class[] {ObjectInteractionSpec.class, ObjectIndexedRecord.class});
            $method_getError_2 = ProcessObject.class.getMethod("getError", new Class[0]);
            $method_getTrace_3 = ProcessObject.class.getMethod("getTrace", new Class[0]);
            // setObjectContentAccesMode and setTrace take a primitive int, so the parameter type
            // is Integer.TYPE rather than Integer.class.
            $method_setObjectContentAccesMode_4 = ProcessObject.class.getMethod("setObjectContentAccesMode", new Class[] {Integer.TYPE});
            $method_setTrace_5 = ProcessObject.class.getMethod("setTrace", new Class[] {Integer.TYPE});
        } catch (NoSuchMethodException noSuchMethodException) {
            useNewInvoke = false;
        }
    };

    private static final long serialVersionUID = 2L;

    /**
     * Passed to every stream-based newCall together with the operation index.
     */
    private static final long interfaceHash =  -5202965463368355971L;

    /**
     * The index in this array is the operation number given to newCall: 0 close, 1 execute, 2
     * getError, 3 getTrace, 4 setObjectContentAccesMode, 5 setTrace; reordering entries would
     * route calls to the wrong operation.
     */
    private static final Operation operations[] = { new Operation("void close()"), new Operation("zenvizo.connector.cci.ObjectIndexedRecord execute(zenvizo.connector.cci.ObjectInteractionSpec, zenvizo.connector.cci.ObjectIndexedRecord)"), new Operation("java.lang.String getError()"), new Operation("java.lang.String getTrace()"), new Operation("void setObjectContentAccesMode(int)"), new Operation("void setTrace(int)") }; 

    /**
     * Declared without an initializer, so the value assigned by the earlier static block is not
     * overwritten when this declaration is reached during class initialization.
     */
    private static boolean useNewInvoke;
    
     
    /**
     * Constructs a stub
     */
    public ProcessObjectImpl_Stub() {
	super();
    }
    
    /**
     * Constructs a stub that references the specified RMI remote object
     *
     * @param ref the remote ref
     */
    public ProcessObjectImpl_Stub(RemoteRef ref) {
	// Every call this stub makes goes through the ref passed here.
	super(ref);
    }
    
    /**
     * implements zenvizo.connector.cci.ProcessObject
     * @param argObject1 an argument of type ObjectInteractionSpec
     * @param argObject2 an argument of type ObjectIndexedRecord
     * @return an object reference of type ObjectIndexedRecord
     */
    public ObjectIndexedRecord execute(ObjectInteractionSpec argObject1, ObjectIndexedRecord argObject2) throws InvocationTargetException, RemoteException {
	try {
	    if (useNewInvoke) {
		// Arguments go in declared order; the result comes back as Object and is cast to the
		// record type.
		Object $result = ref.invoke(this, $method_execute_1, new java.lang.Object[]{argObject1, argObject2}, 5206982246203868001L);
		return ((ObjectIndexedRecord) $result);
	    } else {
		// Operation index 1 selects operations[1], the execute signature.
		RemoteCall call = ref.newCall(this, operations, 1, interfaceHash);
		try {
		    ObjectOutput outcall = call.getOutputStream();
		    // Arguments are written in the parameter order of the operations[1] signature; that
		    // order must be kept.
		    outcall.writeObject(argObject1);
		    outcall.writeObject(argObject2);
		} catch (IOException ex0) {
		    throw new MarshalException("error marshalling arguments", ex0);
		}
		// Executes the call; only after it returns is the result stream read.
		ref.invoke(call);
		try {
		    ObjectInput incall = call.getInputStream();
		    return (ObjectIndexedRecord) incall.readObject();
		} catch (IOException ex1) {
		    throw new UnmarshalException("error unmarshalling return", ex1);
		} catch (ClassNotFoundException ex2) {
		    throw new UnmarshalException("error unmarshalling return", ex2);
		} finally {
		    // done runs in finally so the call is released whether reading the result succeeds or
		    // throws.
		    ref.done(call);
		}
	    }
	} catch (RuntimeException runtimeException) {
	    // RuntimeException and RemoteException are caught before the generic Exception so they
	    // propagate unchanged instead of being wrapped.
	    throw runtimeException;
	} catch (RemoteException remoteException) {
	    throw remoteException;
	} catch (InvocationTargetException invocationTargetException) {
	    // execute declares InvocationTargetException, so it is also passed through as is.
	    throw invocationTargetException;
	} catch (Exception unexpectedException) {
	    // Any other checked exception is wrapped, so callers see a RemoteException subtype.
	    throw new java.rmi.UnexpectedException("undeclared checked exception", unexpectedException);
	}
    }

    
    /**
     * implements zenvizo.connector.cci.ProcessObject
     */
    public void close() throws RemoteException     {
	try {
	    if (useNewInvoke) {
		// close has no parameters, so the argument array is null.
		ref.invoke(this, $method_close_0, null, -4742752445160157748L);
	    } else {
		RemoteCall call = ref.newCall(this, operations, 0, interfaceHash);
		ref.invoke(call);
		// A void method with no arguments needs no stream work; done follows invoke directly.
		ref.done(call);
	    }
	} catch (RuntimeException runtimeException) {
	    throw runtimeException;
	} catch (RemoteException remoteException) {
	    throw remoteException;
	} catch (Exception unexpectedException) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", unexpectedException);
	}
    }

    
    /**
     * implements zenvizo.connector.cci.ProcessObject
     * @return an object reference of type String
     */
    public String getError() throws RemoteException {
	try {
	    if (useNewInvoke) {
		// No arguments, so null is passed and the returned Object is cast to String.
		Object $result = ref.invoke(this, $method_getError_2, null, 336202968948245286L);
		return ((String) $result);
	    } else {
		// Index 2 is the getError entry; nothing is written before invoke, and the String is read
		// afterwards.
		RemoteCall call = ref.newCall(this, operations, 2, interfaceHash);
		ref.invoke(call);
		try {
		    ObjectInput incall = call.getInputStream();
		    return (String) incall.readObject();
		} catch (IOException ex4) {
		    throw new UnmarshalException("error unmarshalling return", ex4);
		} catch (ClassNotFoundException ex5) {
		    throw new UnmarshalException("error unmarshalling return", ex5);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (RuntimeException runtimeException) {
	    throw runtimeException;
	} catch (RemoteException remoteException) {
	    throw remoteException;
	} catch (Exception unexpectedException) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", unexpectedException);
	}
    }

    
    /**
     * implements zenvizo.connector.cci.ProcessObject
     * @return an object reference of type String
     */
    public String getTrace() throws RemoteException {
	try {
	    if (useNewInvoke) {
		Object $result = ref.invoke(this, $method_getTrace_3, null, -4073738476913330306L);
		return ((String) $result);
	    } else {
		// Index 3 selects getTrace; the rest mirrors getError.
		RemoteCall call = ref.newCall(this, operations, 3, interfaceHash);
		ref.invoke(call);
		try {
		    ObjectInput incall = call.getInputStream();
		    return (String) incall.readObject();
		} catch (IOException ex6) {
		    throw new UnmarshalException("error unmarshalling return", ex6);
		} catch (ClassNotFoundException ex7) {
		    throw new UnmarshalException("error unmarshalling return", ex7);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (RuntimeException runtimeException) {
	    throw runtimeException;
	} catch (RemoteException remoteException) {
	    throw remoteException;
	} catch (Exception unexpectedException) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", unexpectedException);
	}
    }

    
    /**
     * implements zenvizo.connector.cci.ProcessObject
     * @param argInt1 an argument of type int
     */
    public void setObjectContentAccesMode(int argInt1) throws RemoteException     {
	try {
	    if (useNewInvoke) {
		// The int is boxed into an Integer because the reflective invoke takes an Object array.
		ref.invoke(this, $method_setObjectContentAccesMode_4, new java.lang.Object[]{new java.lang.Integer(argInt1)}, 8863583495721686477L);
	    } else {
		RemoteCall call = ref.newCall(this, operations, 4, interfaceHash);
		try {
		    ObjectOutput outcall = call.getOutputStream();
		    // The stream path writes the primitive with writeInt instead of writeObject, matching
		    // the int parameter in operations[4].
		    outcall.writeInt(argInt1);
		} catch (IOException ex8) {
		    throw new MarshalException("error marshalling arguments", ex8);
		}
		ref.invoke(call);
		ref.done(call);
	    }
	} catch (RuntimeException runtimeException) {
	    throw runtimeException;
	} catch (RemoteException remoteException) {
	    throw remoteException;
	} catch (Exception unexpectedException) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", unexpectedException);
	}
    }

    
    /**
     * implements zenvizo.connector.cci.ProcessObject
     * @param argInt1 an argument of type int
     */
    public void setTrace(int argInt1) throws RemoteException     {
	try {
	    if (useNewInvoke) {
		ref.invoke(this, $method_setTrace_5, new java.lang.Object[]{new java.lang.Integer(argInt1)}, -84119012259660947L);
	    } else {
		// Index 5 selects setTrace; marshalling matches setObjectContentAccesMode, a single
		// writeInt.
		RemoteCall call = ref.newCall(this, operations, 5, interfaceHash);
		try {
		    ObjectOutput outcall = call.getOutputStream();
		    outcall.writeInt(argInt1);
		} catch (IOException ex9) {
		    throw new MarshalException("error marshalling arguments", ex9);
		}
		ref.invoke(call);
		ref.done(call);
	    }
	} catch (RuntimeException runtimeException) {
	    throw runtimeException;
	} catch (RemoteException remoteException) {
	    throw remoteException;
	} catch (Exception unexpectedException) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", unexpectedException);
	}
    }

    
}
