package zenvizo.server.system.data;

import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.EJBObject;

/**
 * The remote interface of the DataManager EJB of the server: the message
 * qualifiers of its repository, by key and name.
 */
public interface DataManager extends EJBObject
{
  /** @return the keys, each with true when it holds records */
  public Map listKeys() throws RemoteException;

  /** @return the names of the key, each with true when it is a record */
  public Map list(String key) throws RemoteException;

  public Object get(String key, String name) throws RemoteException;
}
