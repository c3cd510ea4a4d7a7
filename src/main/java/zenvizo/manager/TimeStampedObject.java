package zenvizo.manager;

/**
 * A pooled object that knows when it was created; the pool destroys it when
 * it is older than the pool's expiration time.
 */
public interface TimeStampedObject
{
  public long getCreationTime();
}
