package zenvizo.server.concurrency;

import java.util.HashMap;

/**
 * The lock service of the server (java:/comp/env/services/lockFactory):
 * one lock for each name, shared by all who ask for that name.
 */
public class LockFactory
{
  HashMap locks = new HashMap();

  /**
   * @return the lock of that name, created on its first use
   */
  public synchronized Lock create(String name)
  {
    Lock lock = (Lock)locks.get(name);
    if (lock == null)
    {
      lock = new Lock(name);
      locks.put(name, lock);
    }
    return lock;
  }
}
