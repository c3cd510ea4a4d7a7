/*
 * Stand-in for the tyrex.concurrency API (Tyrex 0.9), an outside library
 * that no registry serves any more: only what zenvizo.record.DataEngineEJB
 * calls, on a java.util.concurrent read-write lock.
 */
package tyrex.concurrency;

/** The modes of a lock: shared reads, exclusive writes. */
public final class LockMode
{
  public static final LockMode Read = new LockMode("Read");
  public static final LockMode Write = new LockMode("Write");

  final String name;

  private LockMode(String name)
  {
    this.name = name;
  }

  public String toString()
  {
    return name;
  }
}
