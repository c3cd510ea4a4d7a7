package zenvizo.connector;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

import zenvizo.connector.cci.ObjectIndexedRecord;
import zenvizo.connector.cci.ObjectInteractionSpec;

public final class ProcessObjectImpl_Skel implements Skeleton {

    private static final Operation[] operations = 
	{
	    new Operation("void close()"),
	    new Operation("zenvizo.connector.cci.ObjectIndexedRecord execute(zenvizo.connector.cci.ObjectInteractionSpec, zenvizo.connector.cci.ObjectIndexedRecord)"),
	    new Operation("java.lang.String getError()"),
	    new Operation("java.lang.String getTrace()"),
	    new Operation("void setObjectContentAccesMode(int)"),
	    new Operation("void setTrace(int)")
	};
    
    private static final long interfaceHash = -5202965463368355971L;
    
    public Operation[] getOperations() { return operations.clone(); }
    
    public void dispatch(Remote obj, RemoteCall call, int opnum, long hash)
	throws Exception
    {
	if (opnum < 0) {
	    if (hash == -4742752445160157748L) opnum = 0;
	    else if (hash == 5206982246203868001L) opnum = 1;
	    else if (hash == 336202968948245286L) opnum = 2;
	    else if (hash == -4073738476913330306L) opnum = 3;
	    else if (hash == 8863583495721686477L) opnum = 4;
	    else if (hash == -84119012259660947L) opnum = 5;
	    else throw new UnmarshalException("invalid method hash");
	} else if (hash != interfaceHash) throw new SkeletonMismatchException("interface hash mismatch");
	
	ProcessObjectImpl server = (ProcessObjectImpl) obj;
	switch (opnum) {
	case 0: 
	    {
		call.releaseInputStream();
		server.close();
		try {
		    call.getResultStream(true);
		} catch (IOException ex) {
		    throw new MarshalException("error marshalling return",ex);
		}
		break;
	    }
	case 1: {
	    ObjectInteractionSpec ois;
	    ObjectIndexedRecord rin;
	    try {
		ObjectInput in = call.getInputStream();
		ois = (ObjectInteractionSpec) in.readObject();
		rin = (ObjectIndexedRecord) in.readObject();
	    } catch (IOException ex) {
		throw new UnmarshalException("error unmarshalling arguments",ex);
	    } catch (ClassNotFoundException ex) {
		throw new UnmarshalException("error unmarshalling arguments", ex);
	    } finally {
		call.releaseInputStream();
	    }
	    ObjectIndexedRecord result = server.execute(ois, rin);
	    try {
		ObjectOutput out = call.getResultStream(true);
		out.writeObject(result);
	    } catch (IOException ex) {
		throw new MarshalException("error marshalling return", ex);
	    }
	    break;
	}
	case 2: {
	    call.releaseInputStream();
	    String result = server.getError();
	    try {
		ObjectOutput out = call.getResultStream(true);
		out.writeObject(result);
	    } catch (IOException ex) {
		throw new MarshalException("error marshalling return", ex);
	    }
	    break;
	}
	case 3: {
	    call.releaseInputStream();
	    String result = server.getTrace();
	    try {
		ObjectOutput out = call.getResultStream(true);
		out.writeObject(result);
	    } catch (IOException ex) {
		throw new MarshalException("error marshalling return", ex);
	    }
	    break;
	}
	case 4: {
	    int mode;
	    try {
		ObjectInput in = call.getInputStream();
		mode = in.readInt();
	    } catch (IOException ex) {
		throw new UnmarshalException("error unmarshalling arguments",ex);
	    } finally {
		call.releaseInputStream();
	    }
	    server.setObjectContentAccesMode(mode);
	    try {
		call.getResultStream(true);
	    } catch (IOException ex) {
		throw new MarshalException("error marshalling return",ex);
	    }
	    break;
	}
	case 5: {
	    int level;
	    try {
		ObjectInput in = call.getInputStream();
		level = in.readInt();
	    } catch (IOException ex) {
		throw new UnmarshalException("error unmarshalling arguments",ex);
	    } finally {
		call.releaseInputStream();
	    }
	    server.setTrace(level);
	    try {
		call.getResultStream(true);
	    } catch (IOException ex) {
		throw new MarshalException("error marshalling return",ex);
	    }
	    break;
	}
	default: throw new UnmarshalException("invalid method number");
	}
    }
}
