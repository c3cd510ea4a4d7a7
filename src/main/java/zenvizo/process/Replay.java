/*
 * Drives a remote dispatcher's replay over RMI. getRemote looks up an EJB home, creates a
 * dispatcher and keeps it, replay calls that dispatcher's replay method by reflection, and cleanup
 * removes it. getRemote must run before replay, because replay uses the stored dispatcher. main
 * chains these steps from command-line arguments.
 */
package zenvizo.process;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.rmi.PortableRemoteObject;

/**
 * A replay tool for a process. A replay is different from
 * a rerun. A rerun inputs to the process whereas a replay
 * obtains the input from saved data in the log. 
 * An example of simple usage of can be as follows:
 * <pre>
      Replay replay = new Replay();
      Object disp=replay.getRemote("HelloWorldDisp");
      boolean didit=replay.replay("some-process-id",3,5,null,2);
      replay.cleanup();
      System.err.println("replay returned " + didit);
 * </pre>
 */
public class Replay {
  /**
   * Current remote dispatcher; getRemote replaces it and cleanup clears it.
   */
  EJBObject dispatcher;
  /**
   * Base RMI registry URL; each lookup name is this URL, a slash and the JNDI name.
   */
  String url="rmi://localhost:1099";
  
  public Replay() {}
  
  public Replay(String rmi) {
    url = rmi;
  }
  
  public boolean replay(String id, int start, int stop, List skip, int endState) 
    throws Exception
  {
    try {
      // The lookup uses exact parameter types, so the dispatcher class must declare
      // replay(String,int,int,List,int); the int arguments travel boxed as Integer.
      Class [] pars=new Class[] {
        String.class, int.class, int.class, List.class, int.class
      };
      Method met = dispatcher.getClass().getMethod("replay",pars);
      Object [] args=new Object[5];
      args[0]=id;
      args[1]=new Integer(start);
      args[2]=new Integer(stop);
      args[3]=skip;
      args[4]=new Integer(endState);
      return ((Boolean)met.invoke(dispatcher,args)).booleanValue();
    }
    catch (InvocationTargetException x) {
      // One RemoteException layer is peeled off, so the dispatcher's own exception is rethrown. A
      // cause that is not an Exception, such as an Error, is wrapped in a new Exception that keeps
      // it as cause.
      Throwable cause = x.getCause();
      if (cause instanceof RemoteException) cause = cause.getCause();
      if (cause instanceof Exception) {
        throw (Exception)cause;
      }
      Exception execError=new Exception(cause.toString());
      execError.initCause(cause);
      throw execError;
    }
  }
  
  public Object getRemote(String jndi) 
    throws Exception
  {
    // Any dispatcher already held is removed before a new one replaces it.
    if (dispatcher != null) dispatcher.remove();
    EJBObject remote=null;
      Object obj = Naming.lookup(url + "/" + jndi);
      EJBHome home = (EJBHome)PortableRemoteObject.narrow(obj,
                                                          EJBHome.class);
      Class hc=home.getClass();
      // create is invoked reflectively with no arguments on the home's runtime class.
      Method met = hc.getMethod("create",(Class[])null);
      remote = (EJBObject)met.invoke(home,(Object[])null);
    dispatcher=remote;
    return remote;
  }
  
  public void cleanup() {
    if (dispatcher == null) return;
    try {
      dispatcher.remove();
    }
    catch(Throwable df) {}
    dispatcher=null;
  }
  
  /**
   * Releases the dispatcher if the object is collected without cleanup having been called.
   */
  public void finalize() {
    cleanup();
  }
  
  public static void main(String[] args) throws Exception {
    // Example: "replay HelloWorldDisp id-1 3" replays from sequence 3 to Integer.MAX_VALUE, with
    // no skip list and end state 2.
    if (args.length < 3) {
      throw new IllegalArgumentException("replay process-name process-id start-sequence [stop-sequence [skip-list [end-state]]]");
    }
    String proc=args[0];
    String id=args[1];
    int start=Integer.parseInt(args[2]);
    int stop=Integer.MAX_VALUE;
    if (args.length > 3) {
      stop=Integer.parseInt(args[3]);
    }
    List skip=null;
    if (args.length > 4) {
      skip = new ArrayList();
      // The skip list is one argument split on whitespace, so "4 7" gives [4, 7]; a token that is
      // not a number makes new Integer throw NumberFormatException.
      StringTokenizer st=new StringTokenizer(args[4]);
      while (st.hasMoreTokens()) {
        skip.add(new Integer(st.nextToken()));
      }
    }
    int endState=2;
    if (args.length > 5) {
      endState=Integer.parseInt(args[5]);
    }
    System.setSecurityManager(new RMISecurityManager());
    Replay replay=new Replay();
    replay.getRemote(proc);
    boolean didit=replay.replay(id,start,stop,skip,endState);
    System.err.println("replay returned " + didit);
  }
}
