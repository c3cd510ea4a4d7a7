/*
 * Client-side proxy for ProcessObjectFactory that forwards createProcessObject through its
 * RemoteRef. It uses hash-based invoke when the runtime offers it, and otherwise the newCall,
 * invoke and done sequence with operation 0 and the interface hash, which the skeleton's dispatch
 * accepts.
 */
package zenvizo.connector;

import java.io.IOException;
import java.io.ObjectInput;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import zenvizo.connector.cci.ProcessObject;
import zenvizo.connector.cci.ProcessObjectFactory;

public final class ProcessObjectFactoryImpl_Stub extends RemoteStub implements ProcessObjectFactory {
    private static final Operation[] operations = {
	new Operation("zenvizo.connector.cci.ProcessObject createProcessObject()")
    };

    private static final long interfaceHash = -4616827913758265603L;
    private static final long serialVersionUID = 2;
    
    private static boolean useNewInvoke;
    private static java.lang.reflect.Method $method_createProcessObject_0;
    
    static {
	// Probes reflectively for the four-argument RemoteRef.invoke; when it exists, the interface
	// Method is cached for hash-based calls.
	try {
	    java.rmi.server.RemoteRef.class.getMethod("invoke",
						      new java.lang.Class[] {
		java.rmi.Remote.class,
		java.lang.reflect.Method.class,
		java.lang.Object[].class,
		long.class
	    });
	    useNewInvoke = true;
	    $method_createProcessObject_0 = ProcessObjectFactory.class.getMethod("createProcessObject", new java.lang.Class[] {});
	
	} catch (java.lang.NoSuchMethodException e) {
	    // Reached if either lookup fails, so the stub falls back to the operation-number protocol.
	    useNewInvoke = false;
	}
    }

    public ProcessObjectFactoryImpl_Stub() {
	super();
    }

    public ProcessObjectFactoryImpl_Stub(RemoteRef ref) {
	super(ref);
    }

    // implementation of createProcessObject()
    public ProcessObject createProcessObject() throws RemoteException {
	try {
	    if (useNewInvoke) {
		// No arguments are sent, and the hash must equal the one the skeleton checks for negative
		// operation numbers.
		Object $result = ref.invoke(this, $method_createProcessObject_0, null, 2651804066214628320L);
		return ((ProcessObject) $result);
	    } else {
		RemoteCall call = ref.newCall(this, operations, 0, interfaceHash);
		ref.invoke(call);
		try {
		    ObjectInput in = call.getInputStream();
		    Object $result = in.readObject();
		    // A returned object that is not a ProcessObject causes a ClassCastException here.
		    return ((ProcessObject) $result);
		} catch (IOException e) {
		    throw new UnmarshalException("error unmarshalling return", e);
		} catch (java.lang.ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling return", e);
		} finally {
		    // Runs whether unmarshalling succeeds or fails, so the call is always finished.
		    ref.done(call);
		}
	    }
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
}
