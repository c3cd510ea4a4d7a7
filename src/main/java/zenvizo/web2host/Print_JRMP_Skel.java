/*
 * Server-side RMI skeleton that turns an incoming JRMP call into a call on a Print_JRMP object.
 * dispatch first works out which of the eight operations was requested, either from a per-method
 * hash or from an operation number checked against the interface hash. It then unmarshals the
 * arguments from the call's input stream, releases that stream, invokes the matching method and
 * writes any return value to the result stream. The static operations table is shared, read-only
 * state whose index order matches the case numbers in dispatch.
 */
package zenvizo.web2host;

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

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;

/**
 * RMI skeleton
 *
 */
public final class Print_JRMP_Skel implements Skeleton {

    /**
     * Operation descriptors in the order that dispatch numbers them: index 0 is delete and 7 is
     * remove, so reordering this array without renumbering the switch cases would route calls to
     * the wrong method.
     */
    private static final Operation[] operations = {
        new Operation("void delete(java.lang.String)"),
        new Operation("java.lang.String getContent(java.lang.String, java.lang.String, java.lang.String, java.lang.String)"),
        new Operation("javax.ejb.EJBHome getEJBHome()"),
        new Operation("javax.ejb.Handle getHandle()"),
        new Operation("java.lang.Object getPrimaryKey()"),
        new Operation("boolean isIdentical(javax.ejb.EJBObject)"),
        new Operation("java.lang.String list(java.lang.String, java.lang.String, java.lang.String)[]"),
        new Operation("void remove()")
    };

    /**
     * Checked only when the caller supplies a non-negative operation number; a stub with a
     * different interface hash is rejected with SkeletonMismatchException.
     */
    private static final long interfaceHash = 8217581867495793236L;

    @Override
    public Operation[] getOperations() {
        // Returns a copy so a caller cannot replace entries in the shared static array.
        return( Operation[]) operations.clone();
    }

    @Override
    public void dispatch(Remote obj, RemoteCall call, int opnum, long hash)
            throws Exception {

        // A negative operation number means the caller identified the method by its hash instead;
        // each hash maps to the same index as in the operations array, and an unknown hash ends
        // the call with UnmarshalException before any argument is read.
        if (opnum < 0) {
            if (hash == -5341333926771897608L) {
                opnum = 0;
            } else if (hash == -6322831801190298290L) {
                opnum = 1;
            } else if (hash == 3163754803894080547L) {
                opnum = 2;
            } else if (hash == -1299374689989208114L) {
                opnum = 3;
            } else if (hash == 4840115071604865751L) {
                opnum = 4;
            } else if (hash == -5909123752501984271L) {
                opnum = 5;
            } else if (hash == -5425600969577468635L) {
                opnum = 6;
            } else if (hash == -5013858639939630501L) {
                opnum = 7;
            } else {
                throw new UnmarshalException("invalid method hash");
            }
        } else {
            // Index-based calls are accepted only from a stub built for this exact interface.
            if (hash != interfaceHash) {
                throw new SkeletonMismatchException("interface hash mismatch");
            }
        }

        // The cast throws ClassCastException if the remote object does not implement Print_JRMP.
        Print_JRMP server = (Print_JRMP) obj;
        switch (opnum) {
            case 0:
                {
                    String arg1;
                    // Arguments are read in the order the stub wrote them; an IOException or
                    // ClassNotFoundException while reading becomes UnmarshalException, and the
                    // finally block releases the input stream in every case so the call can switch
                    // to writing the result.
                    try {
                        ObjectInput in = call.getInputStream();
                        arg1 = (String) in.readObject();
                    } catch (IOException e) {
                        throw new UnmarshalException("error unmarshalling arguments", e);
                    } catch (ClassNotFoundException e) {
                        throw new UnmarshalException("error unmarshalling arguments", e);
                    } finally {
                        call.releaseInputStream();
                    }
                    // Exceptions thrown by the server method are not caught here and propagate out
                    // of dispatch unchanged.
                    server.delete(arg1);
                    try {
                        // Even with no return value, the result stream is opened with success set
                        // to true so the caller receives a normal-return header.
                        call.getResultStream(true);
                    } catch (IOException e) {
                        throw new MarshalException("error marshalling return", e);
                    }
                    break;
                }
            case 1:
                {
                    String arg1;
                    String arg2;
                    String arg3;
                    String arg4;
                    // The four strings are read by position; swapping two readObject lines would
                    // pass them to getContent in the wrong parameters.
                    try {
                        ObjectInput in = call.getInputStream();
                        arg1 = (String) in.readObject();
                        arg2 = (String) in.readObject();
                        arg3 = (String) in.readObject();
                        arg4 = (String) in.readObject();
                    } catch (IOException e) {
                        throw new UnmarshalException("error unmarshalling arguments", e);
                    } catch (ClassNotFoundException e) {
                        throw new UnmarshalException("error unmarshalling arguments", e);
                    } finally {
                        call.releaseInputStream();
                    }
                    String result = server.getContent(arg1, arg2, arg3, arg4);
                    try {
                        ObjectOutput out = call.getResultStream(true);
                        out.writeObject(result);
                    } catch (IOException e) {
                        throw new MarshalException("error marshalling return", e);
                    }
                    break;
                }
            case 2:
                {
                    // There are no arguments to read, yet the input stream is still released
                    // before the result stream is requested.
                    call.releaseInputStream();
                    EJBHome result = server.getEJBHome();
                    try {
                        ObjectOutput out = call.getResultStream(true);
                        out.writeObject(result);
                    } catch (IOException e) {
                        throw new MarshalException("error marshalling return", e);
                    }
                    break;
                }
            case 3:
                {
                    call.releaseInputStream();
                    Handle result = server.getHandle();
                    try {
                        ObjectOutput out = call.getResultStream(true);
                        out.writeObject(result);
                    } catch (IOException e) {
                        throw new MarshalException("error marshalling return", e);
                    }
                    break;
                }
            case 4:
                {
                    call.releaseInputStream();
                    Object result = server.getPrimaryKey();
                    try {
                        ObjectOutput out = call.getResultStream(true);
                        out.writeObject(result);
                    } catch (IOException e) {
                        throw new MarshalException("error marshalling return", e);
                    }
                    break;
                }
            case 5:
                {
                    // The argument is read as a serialized EJBObject; an object of another class
                    // fails the cast with ClassCastException, which is not turned into
                    // UnmarshalException.
                    EJBObject ejbObject;
                    try {
                        ObjectInput in = call.getInputStream();
                        ejbObject = (EJBObject) in.readObject();
                    } catch (IOException e) {
                        throw new UnmarshalException("error unmarshalling arguments", e);
                    } catch (ClassNotFoundException e) {
                        throw new UnmarshalException("error unmarshalling arguments", e);
                    } finally {
                        call.releaseInputStream();
                    }
                    boolean result = server.isIdentical(ejbObject);
                    try {
                        ObjectOutput out = call.getResultStream(true);
                        // The boolean goes out as a primitive through writeBoolean rather than
                        // writeObject, so the reading side has to use readBoolean.
                        out.writeBoolean(result);
                    } catch (IOException e) {
                        throw new MarshalException("error marshalling return", e);
                    }
                    break;
                }
            case 6:
                {
                    String arg1;
                    String arg2;
                    String arg3;
                    try {
                        ObjectInput in = call.getInputStream();
                        arg1 = (String) in.readObject();
                        arg2 = (String) in.readObject();
                        arg3 = (String) in.readObject();
                    } catch (IOException e) {
                        throw new UnmarshalException("error unmarshalling arguments", e);
                    } catch (ClassNotFoundException e) {
                        throw new UnmarshalException("error unmarshalling arguments", e);
                    } finally {
                        call.releaseInputStream();
                    }
                    // The array is written as a single object, and a null result is written as a
                    // null reference.
                    String[] result = server.list(arg1, arg2, arg3);
                    try {
                        ObjectOutput out = call.getResultStream(true);
                        out.writeObject(result);
                    } catch (IOException e) {
                        throw new MarshalException("error marshalling return", e);
                    }
                    break;
                }
            case 7:
                {
                    call.releaseInputStream();
                    // remove is invoked after the stream is released and, like delete, sends back
                    // only the normal-return header.
                    server.remove();
                    try {
                        call.getResultStream(true);
                    } catch (IOException e) {
                        throw new MarshalException("error marshalling return", e);
                    }
                    break;
                }
            // Reached only with a non-negative number above 7 that still carried the correct
            // interface hash.
            default:
                throw new UnmarshalException("invalid method number");
        }
    }

}
