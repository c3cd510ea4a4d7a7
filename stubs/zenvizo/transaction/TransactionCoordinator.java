/*
 * Stand-in for the transaction coordinator of the product's J2EE server,
 * which is not rebuilt: the RMI home that UserTransactionImpl finds by its
 * rmi:// URL. Each transaction it creates only keeps its status (active,
 * marked for rollback, committed, rolled back); no resource takes part.
 * <pre>java zenvizo.transaction.TransactionCoordinator port [name]</pre>
 */
package zenvizo.transaction;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.transaction.RollbackException;
import javax.transaction.Status;

public class TransactionCoordinator
{
  /** the home of the coordinator, bound in the registry */
  public interface Home extends Remote
  {
    Transaction create() throws RemoteException;
  }

  /**
   * a transaction as the client drives it: the methods of TransactionFactory
   * and TxProxy, declared again as remote ones
   */
  public interface Transaction extends Remote, TransactionFactory, TxProxy
  {
    Object create(long to) throws RemoteException;
    int getStatus() throws RemoteException;
    void setRollbackOnly() throws RemoteException;
    void setTransactionTimeout(int secs) throws RemoteException;
    void commit() throws RollbackException, RemoteException;
    void rollback() throws RemoteException;
  }

  static long lastTid;

  static class HomeImpl extends UnicastRemoteObject implements Home
  {
    final String url;

    HomeImpl(String url) throws RemoteException
    {
      this.url = url;
    }

    public Transaction create() throws RemoteException
    {
      return new Tx(url);
    }
  }

  static class Tx extends UnicastRemoteObject implements Transaction
  {
    int status = Status.STATUS_NO_TRANSACTION;
    long tid;
    final String url;

    Tx(String url) throws RemoteException
    {
      this.url = url;
    }

    public synchronized Object create(long lease)
    {
      synchronized (TransactionCoordinator.class)
      {
        tid = ++lastTid;
      }
      status = Status.STATUS_ACTIVE;
      return new TxId(tid, null, url);
    }

    public synchronized int getStatus() { return status; }
    public synchronized void setRollbackOnly() { status = Status.STATUS_MARKED_ROLLBACK; }
    public void setTransactionTimeout(int secs) {}

    public synchronized void commit()
      throws RollbackException
    {
      if (status == Status.STATUS_MARKED_ROLLBACK)
      {
        status = Status.STATUS_ROLLEDBACK;
        throw new RollbackException("transaction " + tid + " was marked for rollback");
      }
      if (status != Status.STATUS_ACTIVE)
        throw new IllegalStateException("transaction " + tid + " is not active");
      status = Status.STATUS_COMMITTED;
    }

    public synchronized void rollback()
    {
      if (status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK)
        throw new IllegalStateException("transaction " + tid + " is not active");
      status = Status.STATUS_ROLLEDBACK;
    }
  }

  /**
   * binds a coordinator as name (TransactionFactory) in the registry of that
   * port, made when there is none
   * @return its URL
   */
  public static String start(int port, String name)
    throws Exception
  {
    Registry registry;
    try
    {
      registry = LocateRegistry.createRegistry(port);
    }
    catch (RemoteException x)
    {
      registry = LocateRegistry.getRegistry(port);
    }
    String url = "rmi://localhost:" + port + "/" + name;
    registry.rebind(name, new HomeImpl(url));
    return url;
  }

  public static void main(String[] args)
    throws Exception
  {
    System.out.println(start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "TransactionFactory"));
  }
}
