package zenvizo.server.concurrency;

import java.util.concurrent.locks.ReentrantLock;

/** A named lock of the LockFactory, reentrant for the thread that holds it. */
public class Lock
{
  final String name;
  final ReentrantLock lock = new ReentrantLock();

  Lock(String name)
  {
    this.name = name;
  }

  public void lock(Mode mode)
  {
    lock.lock();
  }

  public void unlock()
    throws NotLockedException
  {
    if (!lock.isHeldByCurrentThread())
      throw new NotLockedException(name + " not locked");
    lock.unlock();
  }
}
