package zenvizo.manager;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Base class for all pool implementation. This implementation
 * identify and count all the instances that are created, destroyed,
 * available ans used.
 *
 * Subclasses may access the class variables to optimize
 * their execution time.
 */
public abstract class AbstractPool implements TimerListener {
  Object key;
  protected volatile long expirationTime;
  protected LeaseManager leaseManager;
  private LinkedList requests;
  protected volatile int lease=1000*60;// 1 minute
  protected volatile int waitTimeout = 0;
  protected volatile int maximum = Integer.MAX_VALUE;
  protected volatile int current=0;
  protected HashMap used=new HashMap ();
  protected HashMap available=new HashMap ();
  protected HashMap all=new HashMap ();
  protected Hashtable errors;
  protected PoolListener listener;
  protected volatile boolean removeWhenEmpty;
  protected volatile long createCount;
  protected volatile long destroyCount;
  protected volatile long unavailableCount;
  protected volatile long resetTime;
  protected volatile int waitTime;
  protected volatile boolean destroying = false;

  String nl = System.getProperty ("line.separator");

  protected AbstractPool () {
    resetTime = System.currentTimeMillis ();
    requests = new LinkedList ();
    errors=new Hashtable ();
  }

  /**
   * Sets the unique key associated with the pool. The key
   * can only be set once.
   *
   * @param newKey Pool key
   */
  public void setKey (Object newKey) {
    if (key==null)
      key = newKey;
  }

  /**
   * Returns the unique key the connector.
   */
  public Object getKey () {
    return key;
  }

  /**
   * Set the pool level timeout period of created instances.
   * The default timeout is 60000, 60 seconds or 1 minute.
   *
   * @param leaseTime new timeout period.
   */
  public void setLease(int leaseTime) {
    this.lease=leaseTime;
  }

  /**
   * Get the pool level timeout period used for the created
   * instances.
   *
   * @return The timeout period. The default timeout is
   *         60000, 60 seconds or 1 minute, if not modified
   *         by the method "setLease".
   */
  public int getLease() {
    return lease;
  }

  public synchronized void resetExpirationTime() {
    expirationTime=System.currentTimeMillis();
    destroy();
  }

  public long getExpirationTime() {
    return expirationTime;
  }

  public void setRemoveWhenEmpty(boolean how) {
    this.removeWhenEmpty=how;
  }

  public void setLeaseManager(LeaseManager manager) {
    leaseManager=manager;
  }

  void addPoolListener (PoolListener poolListener) {
    listener = poolListener;
  }

  void removePoolListener (PoolListener poolListener) {
    listener = null;
  }

  /** This method defines the waiting time applied to each
   * invocation of getSession by default. However
   * getSession(Object[] args) may be invoked with
   * a different waiting time through getInstanceTimeout(Object[] args).
   * @param timeout The waiting time.
   */
  public void setWaitTimeout(int timeout) {
    waitTimeout = timeout;
  }

  /** This method defines the maximum instances currently
   * existing. When this value is reached, getSession(Object[] args)
   * will wait for an instance to be available.
   * @param max The maximum value
   */
  public void setMaximum (int max) {
    this.maximum = max;
  }

  /**
   * Retrieves an instance matching the given arguments.
   * If no instance is found, a new one is created.
   *
   * @param args Specifications for matching or creating the instance.
   * @return Found or created instance.
   */
  public Object getSession(Object[] args) throws Exception {
    boolean monoThread = false;
    String reqId = null;
    Object sess = null;
    long begin=System.currentTimeMillis ();
    long timeout=getInstanceTimeout (args);
    if (timeout<0)
      timeout=waitTimeout;

    // Fast execution path:
    // - look for matching session,
    // - otherwise register in the list of connection requests
    synchronized (this) {
      try {
        sess = matchSession(args);
        if (sess != null) {
          setUsed(sess);
          return sess;
        }
      }
      catch (Exception nex) {
        nex.printStackTrace();
      }
      try {
        wait(5);
      }
      catch (InterruptedException ix) {}
      catch (IllegalMonitorStateException mx) {
        // May happen in a singlethreaded environment
        monoThread=true;
      }

      if (!monoThread) {
        reqId=Thread.currentThread().toString ();
        requests.add (reqId);
      }
    }

    // Medium execution path:
    // - check for availability of resources,
    // - if available, create a session, add it to the pool

    if (count(1)) {
      try {
        // It's up to this lonely one thread
        // to create the connection
        sess=startSession(reqId, args);
        if (sess == null)
          count(-1);
        else
          createCount++;
      }
      catch (javax.resource.spi.IllegalStateException ix) {
        count(-1);
      }
      catch (Exception x) {
        count(-1);
        synchronized (this) {
          if (!monoThread)
            requests.remove(reqId);
        }
        unavailableCount++;
        throw x;
      }
      // If the connection has been created,
      // get it out and go on to use it outside of the synchronized
      synchronized (this) {
        if (sess != null) {
          setUsed(sess);
          if (!monoThread)
            requests.remove(reqId);
          return sess;
        }
      }
    }

    // Slow execution path:
    // - if no session available, loop until a session is
    //   available,
    // - if a session is available, get it and exit from main loop
    if ((System.currentTimeMillis() - begin < timeout) && !monoThread) {
      do {
        boolean myTurn = false;
        synchronized (this) {
          // Only if you're first
          if (requests.getFirst().equals(reqId)) {
            sess = matchSession(args);
            if (sess != null) {
              requests.remove(reqId);
              setUsed(sess);
              updateWaitTime (begin);
              return sess;
            }
            myTurn = count(1);
          }
        }
        if (myTurn) {
          try {
            sess=startSession(reqId, args);
            if (sess == null)
              count(-1);
            else
              createCount++;
          }
          catch (javax.resource.spi.IllegalStateException ix) {
            count(-1);
          }
          catch (Exception x) {
            count(-1);
            synchronized (this) {
              requests.remove(reqId);
            }
            unavailableCount++;
            throw x;
          }
          synchronized (this) {
            // If the connection has been created,
            // get it out and go on to use it outside of the synchronized
            if (sess != null) {
              setUsed(sess);
              requests.remove(reqId);
              updateWaitTime (begin);
              return sess;
            }
          }
        }

        synchronized (this) {
          long pause = timeout - (System.currentTimeMillis() - begin);
          if (pause <= 50)
            break;
          try {
            // In case we do not get a notification, wake up soon
            wait(pause);
          }
          catch (InterruptedException ex) {}
        }
      } while (System.currentTimeMillis() - begin < timeout);

      // Timed out: no luck, get out
      synchronized (this) {
        requests.remove(reqId);
      }
      unavailableCount++;
      Exception sx = (Exception) errors.remove(reqId);
      if (sx != null) {
        throw sx;
      }
      throw new IllegalStateException("No available session.");
    }
    else {
      unavailableCount++;
      if (!monoThread)
        requests.remove(reqId);
      throw new IllegalStateException("No available session.");
    }
  }

  /**
   * Counts one session more, if the maximum allows it (d=1), or one less (d=-1).
   * @return false when the maximum is reached
   */
  private synchronized boolean count(int d) {
    if (d > 0 && current >= maximum)
      return false;
    current += d;
    return true;
  }

  /**
   * Matches an available instance in the pool.
   * The appropriate class will implement this method
   * specifcally.
   * @param args Specifications for matching the returned object
   * @return A session or null
   */
  public abstract Object matchSession(Object[] args) throws Exception;

  /**
   * Create a session.
   * The appropriate class will implement this method
   * specifcally.
   * @param reqId Thread identification
   * @param args Specifications for creating the instance
   * @return A session or null
   */
  public abstract Object startSession(String reqId, Object[] args) throws Exception;

  /**
   * Get the timeout specified in the argument.
   * The appropriate class will implement this method
   * specifcally.
   * The implementation should return -1 if the timeout is not
   * in the argument, and should return 0 if the timeout value
   * in the args are erroneous. For example, a negative or null
   * value.
   * @param args The list of argument.
   * @return the timeout or -1
   */
  public abstract long getInstanceTimeout(Object[] args);

  /**
   * Destroy a session.
   * The appropriate class will implement this method
   * specifcally.
   * @param inst The session to destroy.
   */
  public abstract void destroy(Object inst);

  /**
   * Destroy all the available sessions contained in the pool.
   */
  public void destroy() {
    destroying = true;
    synchronized (this) {
      Iterator it = new ArrayList(available.values()).iterator();
      while (it.hasNext()) {
        Object o = it.next();
        remove(o); // all.remove(o) is managed here, within remove
        destroy(o);
        destroyCount++;
      }
    }
    destroying = false;
  }

  /**
   * Destroy all the sessions contained in the pool. This
   * is an emergency call. This method kills the instances
   * even if they are in use.
   */
  public void killDestroy() {
    destroying = true;
    synchronized (this) {
      Iterator it = new ArrayList(all.values()).iterator();
      while (it.hasNext()) {
        Object o = it.next();
        remove(o); // all.remove(o) is managed here, within remove
        destroy(o);
        destroyCount++;
      }
    }
    destroying = false;
  }

  protected synchronized void setUsed(Object obj) {
    if (used.containsKey(obj))
      return;
    if (!all.containsKey(obj)) {
      add(obj);
    }
    if (available.remove(obj) != null)
      if (leaseManager != null)
        leaseManager.remove(obj);
    used.put(obj, obj);
    if (listener != null) {
      // 4: instance started to be used
      StateEvent evt = new StateEvent(4, obj);
      evt.setPool(this);
      listener.poolStateChanged(evt);
    }
  }

  protected void setAvailable(Object obj, int lease) {
    if (destroying)
      lease = 0; // destroyed below, as an expired session

    synchronized (this) {
      if (!all.containsKey(obj) || !used.containsKey(obj)) {
        return;
      }

      // Condition to destroy
      boolean expired = false;
      if (obj instanceof TimeStampedObject)
        expired = (expirationTime >
                   ((TimeStampedObject) obj).getCreationTime());
      // A zero or negative lease expires at once
      if (lease <= 0)
        expired = true;

      if (!expired && !all.containsKey(obj)) {
        add (obj);
      }

      // Decide what to do
      used.remove(obj);
      if (!expired) {
        available.put(obj, obj);

        // Don't forget to set the lease
        if (leaseManager != null) {
          if (obj instanceof LeasedObject) {
            leaseManager.put((LeasedObject) obj);
          }
          else {
            leaseManager.put(new LeasedWrapper(obj, this, lease));
          }
        }
      }
      else {
        // Always remove "used" too or you will run out of connection
        if (all.remove(obj) != null) {
          destroy(obj);
          destroyCount++;
          current--;
          // Remove pool when no longer needed
          if (current == 0 && removeWhenEmpty) {
            if (listener != null) {
              // 5: pool terminated
              StateEvent evt = new StateEvent(5, key);
              evt.setPool(this);
              listener.poolStateChanged(evt);
            }
          }
        }
      }

      notifyAll();
    }
  }

  public void setAvailable(Object obj) {
    setAvailable(obj, lease);
  }

  /**
   * Adds a pre-built session to the sessions of the pool.
   *
   * @param session Session to add.
   */
  public synchronized boolean add(Object session) {
    all.put(session, session);
    return true;
  }

  /**
   * Returns any available session, or null if there is none.
   */
  public synchronized Object getFirstAvailable() {
    if (available.size() == 0)
      return null;

    return available.values().iterator().next();
  }

  /**
   * Removes an object from the pool.
   *
   * @param obj Object.
   * @return true if the instance belonged to the pool.
   */
  public synchronized boolean remove(Object obj) {
    if (all.remove(obj) != null) {
      used.remove(obj);
      if (available.remove(obj) != null) {
        if (leaseManager != null) {
          leaseManager.remove(obj);
        }
      }
      current--;

      // Remove pool when no longer needed
      if (current == 0 && removeWhenEmpty) {
        if (listener != null) {
          // 5: pool terminated
          StateEvent evt = new StateEvent(5, obj);
          evt.setPool(this);
          listener.poolStateChanged(evt);
        }
      }

      notifyAll();
      return true;
    }
    return false;
  }

  /**
   * To be used by implementations becoming aware of an instance
   * problem after setAvailable has been called.
   *
   * @param reqId Request identification
   * @param x The error
   */
  public synchronized void setError(String reqId, Exception x) {
    errors.put(reqId, x);
  }

  /**
   * This method receives notifications such as
   * expired Time To Live or lease received by the
   * LeaseManager.
   *
   * @param evt Timer event source
   */
  public void timer(EventObject evt) {
    Object o = ((LeasedWrapper) evt.getSource()).getObject();
    boolean destroy = false;
    synchronized (this) {
      // This session has expired from either lease or timeout.
      // However it could have been called already, so
      // let's see if it is still in the available hashmap
      // and destroy if necessary
      if (available.remove(o) != null) {
        all.remove(o);
        used.remove(o);
        current--;
        notifyAll();
        destroy = true;
      }
    }
    // Destroy
    if (destroy) {
      destroy(o);
      destroyCount++;
    }
  }

  /**
   * Gets the current number of ready instances
   *
   * @return Instance count
   */
  public synchronized long getReadyCount() {
    return available.size();
  }

  /**
   * Gets the current number of used instances
   *
   * @return Instance count
   */
  public synchronized long getUsedCount() {
    return used.size();
  }

  /**
   * Gets the total number of allocated instances since
   * last counter reset.
   *
   * @return Allocation count
   */
  public long getCreateCount() {
    return createCount;
  }

  /**
   * Gets the total number of destroyed instances since
   * last counter reset.
   *
   * @return Destruction count
   */
  public long getDestroyCount() {
    return destroyCount;
  }

  /**
   * Resets reset time, instance creation count,
   * instance destruction count and wait counters.
   */
  public void resetCount() {
    resetTime = System.currentTimeMillis();
    createCount = 0;
    destroyCount = 0;
    waitTime = 0;
    unavailableCount = 0;
  }

  /**
   * Gets the last counter reset time.
   *
   * @return Time
   */
  public long getResetTime() {
    return resetTime;
  }

  /**
   * Gets the count of get session request that failed.
   *
   * @return Count
   */
  public long getUnavailableCount() {
    return unavailableCount;
  }

  /**
   * Gets the longest time spent waiting in requests that succeeded.
   *
   * @return Time in milliseconds.
   */
  public int getWaitTime() {
    return waitTime;
  }

  private void updateWaitTime (long begin) {
    long wt=System.currentTimeMillis()-begin;
    if (wt>waitTime)
      waitTime=(int)wt;
  }

  public Iterator used() {
    for (int i = 0; i < 100; i++) {
      try {
        return ( (HashMap) used.clone()).values().iterator();
      }
      catch (ConcurrentModificationException x) {}
    }
    return new HashMap().values().iterator();
  }

  public Iterator available() {
    for (int i = 0; i < 100; i++) {
      try {
        return ( (HashMap) available.clone()).values().iterator();
      }
      catch (ConcurrentModificationException x) {}
    }
    return new HashMap().values().iterator();
  }

  public Iterator all() {
    for (int i = 0; i < 100; i++) {
      try {
        return ( (HashMap) all.clone()).values().iterator();
      }
      catch (ConcurrentModificationException x) {}
    }
    return new HashMap().values().iterator();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    if (key instanceof String)
      sb.append(" <").append( (String) key).append(" class=");
    else if (key != null)
      sb.append(" <connector ").append(key.toString()).append(" class=");
    sb.append(this.getClass().getName());
    sb.append(" hash=").append(Integer.toString(hashCode())).append(">").append(nl);
    sb.append("  <all>").append(nl);
    for (Iterator it=all() ; it.hasNext() ; )
      sb.append("   ").append(it.next().toString()).append("").append(nl);
    sb.append("  </all>").append(nl);
    sb.append("  <used>").append(nl);
    for (Iterator it=used() ; it.hasNext() ; )
      sb.append("   ").append(it.next().toString()).append("").append(nl);
    sb.append("  </used>").append(nl);
    sb.append("  <available>").append(nl);
    for (Iterator it=available() ; it.hasNext() ; )
      sb.append("   ").append(it.next().toString()).append("").append(nl);
    sb.append("  </available>").append(nl);
    if (key instanceof String)
      sb.append(" </").append( (String) key).append(">").append(nl);
    else
      sb.append(" </connector>").append(nl);
    return sb.toString();
  }
}
