package zenvizo.server.system.data;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.resource.ResourceException;

/**
 * The remote interface of the repository of the data engine.
 */
public interface DataEngineManager extends EJBObject
{
  /**
   * @return the message qualifier of that name in the key
   */
  public Object get(String key, String name) throws RemoteException, ResourceException;
}
