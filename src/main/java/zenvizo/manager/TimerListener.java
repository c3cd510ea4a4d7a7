package zenvizo.manager;

import java.util.EventObject;

/**
 * Told by the LeaseManager when the lease of an object expires.
 */
public interface TimerListener
{
  public void timer(EventObject evt);
}
