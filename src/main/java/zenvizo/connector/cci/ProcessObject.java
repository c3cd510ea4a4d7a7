package zenvizo.connector.cci;

import java.lang.reflect.InvocationTargetException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A Java object that runs the calls of the Object connector, locally or through RMI.
 */
public interface ProcessObject extends Remote
{
  public ObjectIndexedRecord execute(ObjectInteractionSpec ois, ObjectIndexedRecord rin) throws RemoteException, InvocationTargetException;
  public void close() throws RemoteException;
  public String getError() throws RemoteException;
  public String getTrace() throws RemoteException;
  public void setObjectContentAccesMode(int i) throws RemoteException;
  public void setTrace(int l) throws RemoteException;
}
