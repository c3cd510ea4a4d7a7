package zenvizo.server;

import java.util.HashMap;

import tyrex.concurrency.LockSet;

/**
 * The manager of the server's services, as far as the record engine uses it:
 * the named locks of the services, the class loader of the classes kept in
 * the database, and the data engine of the server.
 */
public class Manager
{
  static Manager instance;

  HashMap locks = new HashMap();

  public static synchronized Manager getInstance()
  {
    if (instance == null)
      instance = new Manager();
    return instance;
  }

  /**
   * @return the lock of that name, created on its first use
   */
  public synchronized LockSet getLock(String name)
  {
    LockSet lock = (LockSet)locks.get(name);
    if (lock == null)
    {
      lock = new LockSet();
      locks.put(name, lock);
    }
    return lock;
  }

  /**
   * @return the data engine of the server: none outside the server, whose
   * records are then served by a DataEngineStandalone
   */
  public Object getDataEngine()
  {
    return null;
  }

  /**
   * @return the manager of the class loader of the classes kept in the
   * database (the context class loader outside the server)
   */
  public Manager getDBClassLoaderManager()
  {
    return this;
  }

  public ClassLoader getClassLoader()
  {
    return Thread.currentThread().getContextClassLoader();
  }
}
