package zenvizo.connector.cci;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Creates the ProcessObjects of the Object connector (RMI server).
 */
public interface ProcessObjectFactory extends Remote
{
  public ProcessObject createProcessObject() throws RemoteException;
}
