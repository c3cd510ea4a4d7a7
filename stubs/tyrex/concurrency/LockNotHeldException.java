/*
 * Stand-in for the tyrex.concurrency API (Tyrex 0.9), an outside library
 * that no registry serves any more: only what zenvizo.record.DataEngineEJB
 * calls, on a java.util.concurrent read-write lock.
 */
package tyrex.concurrency;

/** Thrown when a lock is released by a thread that does not hold it. */
public class LockNotHeldException extends Exception
{
  public LockNotHeldException(String message)
  {
    super(message);
  }
}
