package zenvizo.server.system.data;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.resource.ResourceException;

import zenvizo.connector.data.DBManagerRepository;
import zenvizo.record.DataEngineStandalone;

/**
 * Stand-in for the DataManager EJB of the product's J2EE server, which is
 * not rebuilt: its home, bound as dataEngine/DataManager in an RMI registry
 * as the server's registry holds it. Each DataManager that create() gives hands
 * listKeys, list and get to a DBManagerRepository on the repository database
 * of a jdbc-resource file.
 * <pre>java zenvizo.server.system.data.DataManagerServer [port [jdbc-resource.xml]]</pre>
 * (4001 and conf/repository.xml by default).
 */
public class DataManagerServer extends UnicastRemoteObject implements DataManagerHome
{
  DBManagerRepository repository;

  public DataManagerServer(String conf) throws Exception
  {
    repository = new DBManagerRepository(DataEngineStandalone.createConnection(conf));
  }

  public DataManager create() throws CreateException, RemoteException
  {
    return new Bean();
  }

  static RemoteException failure(ResourceException x)
  {
    return new RemoteException(x.getMessage(), x);
  }

  /** the DataManager bean: the repository's records */
  class Bean extends UnicastRemoteObject implements DataManager
  {
    Bean() throws RemoteException
    {
    }

    public Map listKeys() throws RemoteException
    {
      try {
        return repository.listKeys();
      } catch (ResourceException x) {
        throw failure(x);
      }
    }

    public Map list(String key) throws RemoteException
    {
      try {
        return repository.list(key);
      } catch (ResourceException x) {
        throw failure(x);
      }
    }

    public Object get(String key, String name) throws RemoteException
    {
      try {
        return repository.get(key, name);
      } catch (ResourceException x) {
        throw failure(x);
      }
    }

    public void remove() throws RemoteException
    {
      unexportObject(this, true);
    }

    public EJBHome getEJBHome()
    {
      return DataManagerServer.this;
    }

    public boolean isIdentical(EJBObject o)
    {
      return o == this;
    }

    public Object getPrimaryKey() throws RemoteException
    {
      throw new RemoteException("a session bean has no primary key");
    }

    public Handle getHandle() throws RemoteException
    {
      throw new RemoteException("no handles in this stand-in");
    }
  }

  public void remove(Handle h) throws RemoteException
  {
    throw new RemoteException("no handles in this stand-in");
  }

  public void remove(Object key) throws RemoteException
  {
    throw new RemoteException("a session bean has no primary key");
  }

  public EJBMetaData getEJBMetaData() throws RemoteException
  {
    throw new RemoteException("no meta data in this stand-in");
  }

  public HomeHandle getHomeHandle() throws RemoteException
  {
    throw new RemoteException("no handles in this stand-in");
  }

  public static void main(String[] args) throws Exception
  {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 4001;
    DataManagerServer home = new DataManagerServer(args.length > 1 ? args[1] : "conf/repository.xml");
    LocateRegistry.createRegistry(port).rebind("dataEngine/DataManager", home);
    System.err.println("DataManager bound at rmi://localhost:" + port + "/dataEngine/DataManager");
  }
}
