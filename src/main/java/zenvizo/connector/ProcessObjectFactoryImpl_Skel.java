/*
 * Receives remote calls over Java RMI for a ProcessObjectFactoryImpl and runs them on that object,
 * whose only remote operation is createProcessObject. The call's hash is checked first, then the
 * operation number picks the method, and the returned ProcessObject is written to the call's
 * result stream.
 */
package zenvizo.connector;

import java.io.IOException;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

import zenvizo.connector.cci.ProcessObject;

public final class ProcessObjectFactoryImpl_Skel implements Skeleton {
    private static final Operation[] operations = {
        new Operation("zenvizo.connector.cci.ProcessObject createProcessObject()")
    };

    private static final long interfaceHash = -4616827913758265603L;

    public Operation[] getOperations() {
        // Returns a copy so callers cannot change the shared static array.
        return operations.clone();
    }
    
    public void dispatch(Remote obj, RemoteCall call, int opnum, long hash)
	throws Exception
    {
        // A negative opnum means the caller names the method by its hash, which must match the one
        // known method, so it maps to operation 0.
        if (opnum < 0) {
            if (hash != 2651804066214628320L) {
            	throw new UnmarshalException("invalid method hash");
            }
            opnum = 0;
            
        } else if (hash != interfaceHash) {
            throw new SkeletonMismatchException("interface hash mismatch");
        }
            ProcessObjectFactoryImpl server = (ProcessObjectFactoryImpl) obj;
            switch (opnum) {

            case 0: // createProcessObject()
            {
                // The method takes no arguments, so the input stream is released before the server
                // call.
                call.releaseInputStream();
                ProcessObject $result = server.createProcessObject();
                try {
                    // Passing true marks the result as a normal return rather than a thrown
                    // exception.
                    ObjectOutput out = call.getResultStream(true);
                    out.writeObject($result);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }

            default:
                throw new UnmarshalException("invalid method number");
        }
    }
}
