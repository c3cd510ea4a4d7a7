package zenvizo.manager;

/**
 * Default implementation of the leased object.
 *
 */
public class LeasedWrapper implements LeasedObject {
  static long LEASE = 60*1000; // One minute
  long timerStart;
  long lease;
  Object wrapped;
  TimerListener timer;

/** Creates a default lease object.
 *  The default lease is one minute.
 *  @param object The object to wrap.
 *  @param timer The timer listener.
 *  @param lease The lease to apply on the object. If negative, the default lease will be used.
 */
public LeasedWrapper (Object object, TimerListener timer, int lease) {
  if (lease < 0)
    this.lease=LEASE;
  else
    this.lease = lease;
  this.wrapped = object;
  this.timer = timer;
}

/**
 * Sets the start time of this object's lifecycle.
 * This method is called by the lease manager after
 * a lease has been put on the object.
 */
public void setTimerStart () {
  timerStart = System.currentTimeMillis();
}

/**
 * Gets the underlying object for which we manage the lease.
 *
 * @return The object.
 */
public Object getObject () {
  return wrapped;
}

/**
 * Gets the time listener to which an expiration event
 * should be sent.
 *
 * @return The listeners associated to this leased object (may be null)
 */
public TimerListener getTimerListener () {
  return timer;
}

/**
 * Gets the lease time set on this object.
 *
 * @return The lease time.
 */
public long getLease () {
  return lease;
}

/**
 * Gets the remaining time to live of this leased object.
 *
 * @return The time in millisec.
 */
public long getTimeToLive () {
  return lease - (System.currentTimeMillis() - timerStart);
}

/**
 * Gets the remaining time to live of this leased object.
 *
 * @param current System time
 * @return The time in millisec.
 */
public long getTimeToLive (long current) {
  return lease - (current-timerStart);
}

/**
 * The hashcode of this object is constructed from the
 * underlying object hashcode. It allows us to retrieve
 * the object
 */
public int hashCode () {
  return wrapped.hashCode ();
}

/**
 * The equals is a call to the equals in the wrapped object.
 */
public boolean equals (Object obj) {
  if (obj instanceof LeasedObject)
    return wrapped.equals ( ((LeasedObject)obj).getObject ());
  else
    return wrapped.equals (obj);
}

/**
 * Return a representation of the underlying object
 * without displaying the wrapper class.
 */
public String toString () {
  return wrapped.toString ();
}

}
