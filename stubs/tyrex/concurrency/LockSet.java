/*
 * Stand-in for the tyrex.concurrency API (Tyrex 0.9), an outside library
 * that no registry serves any more: only what zenvizo.record.DataEngineEJB
 * calls, on a java.util.concurrent read-write lock.
 */
package tyrex.concurrency;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/** A lock taken in read or write mode, reentrant for the thread that holds it. */
public class LockSet
{
  final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

  public void lock(LockMode mode)
  {
    if (mode == LockMode.Read)
      lock.readLock().lock();
    else
      lock.writeLock().lock();
  }

  public void unlock(LockMode mode)
    throws LockNotHeldException
  {
    try
    {
      if (mode == LockMode.Read)
        lock.readLock().unlock();
      else
        lock.writeLock().unlock();
    }
    catch (IllegalMonitorStateException x)
    {
      throw new LockNotHeldException(mode + " lock not held");
    }
  }
}
