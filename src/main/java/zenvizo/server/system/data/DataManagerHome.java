package zenvizo.server.system.data;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * The home of the DataManager EJB of the server.
 */
public interface DataManagerHome extends EJBHome
{
  public DataManager create() throws CreateException, RemoteException;
}
