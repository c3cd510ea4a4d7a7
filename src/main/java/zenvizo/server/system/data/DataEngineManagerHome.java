package zenvizo.server.system.data;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * The home of the DataEngineManager EJB of the server.
 */
public interface DataEngineManagerHome extends EJBHome
{
  public DataEngineManager create() throws CreateException, RemoteException;
}
