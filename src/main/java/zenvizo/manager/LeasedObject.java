package zenvizo.manager;

/**
 * A leased object is an object that is managed by the lease manager.
 * This interface specifies the methods that need to be supported by
 * the object in order for the lease manager to maintain it's
 * expiration timers.
 *
 * @see LeaseManager
 */
public interface LeasedObject {

/**
 * Sets the start time of this object's lifecycle.
 * This method is called by the lease manager after
 * a lease has been put on the object.
 */
 public void setTimerStart ();

/**
 * Gets the lease time set on this object.
 *
 * @return The lease time.
 */
public long getLease ();

/**
 * Gets the remaining time to live of this leased object.
 *
 * @return The time in millisec.
 */
public long getTimeToLive ();

/**
 * Gets the remaining time to live of this leased object.
 *
 * @param current System time
 * @return The time in millisec.
 */
public long getTimeToLive (long current);

/**
 * Gets the time listener to which an expiration event
 * should be sent.
 *
 * @return The listeners associated to this leased object (may be null)
 */
public TimerListener getTimerListener ();

/**
 * The leased object can be wrapped into another object.
 * helps to make a transparent wrap.
 *
 */
 public Object getObject ();

}
