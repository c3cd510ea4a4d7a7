package zenvizo.manager;

import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * A lease is a fixed amount of time a component has for reutilization of an
 * instance before the lease expires. The manager is a daemon thread that
 * watches the managed objects and, once an object has expired, notifies its
 * timer listener and the registered application listeners, which decide the
 * subsequent action: destroy, or simply removing from the list of available
 * objects.
 *
 * @see AbstractPool
 */
public class LeaseManager extends Thread {
  final static int EXPIRATION_GAP=50;
  /**
   * The thread running the manager loop.
   */
  Thread loopThread;
  /**
   * Time out default.
   */
  int timeOut = 1000*10; // 10 seconds
  /**
   * Managed objects, sorted by decreasing time to live.
   */
  LinkedList objects;
  LinkedList listeners;
  volatile long expirationPeriod;
  public volatile boolean started = false;

/**
 * Constructor: uses a default timeout of 10 seconds.
 */
public LeaseManager () {
  super (currentThread ().getThreadGroup(), "manager");
  setDaemon(true);
  expirationPeriod=timeOut;
  objects = new LinkedList();
}

/**
 * Puts an object under management. Its lease starts now.
 *
 * @param object the Object for which to manage the lease.
 */
public void put (Object object) {
  LeasedObject leased = null;
  if (object instanceof LeasedObject==false)
    leased = new LeasedWrapper(object, null, -1);
  else
    leased = (LeasedObject) object;

  leased.setTimerStart (); // Should always be the first call before
                           // any concurrency
  long cur = System.currentTimeMillis();
  long ttl = 0L;
  synchronized (this) {
    boolean added = false;
    ttl = leased.getTimeToLive(cur);

    // Add leased to the list
    ListIterator it = objects.listIterator();
    while (it.hasNext()) {
      LeasedObject stored = (LeasedObject)it.next();
      if (ttl >= stored.getTimeToLive(cur)) {
        if (it.previousIndex()==0)
          objects.addFirst(leased);
        else {
          it.previous();
          it.add(leased);
        }
        added = true;
        break;
      }
    }

    if (!added) {
      objects.add(leased);
    }

    // Shorten the waiting period if the new entry expires earlier
    if (expirationPeriod > ttl) {
      expirationPeriod = (ttl > 0) ? ttl : Math.min(expirationPeriod, EXPIRATION_GAP);
    }
    notifyAll();
  }
  tracePut(leased, ttl);
}

/**
 * Erases an object from the list of managed objects.
 * This operation is called by the pool or the object itself
 * when it has been released or begins a new session.
 *
 * @param object the Object for which to manager the lease.
 */
public boolean remove (Object object) {
  LeasedObject leased = null;
  if (object instanceof LeasedObject)
    leased=(LeasedObject)object;
  else
    leased = new LeasedWrapper(object, null, 1);

  boolean ret = false;
  synchronized (this) {
  ret = objects.remove(leased);
  }
  traceRemove(object);
  return ret;
}

/**
 * Add an application listener for TimeEvent.
 *
 * @param listener Listen to expiration events.
 */
public synchronized void addTimerListener (TimerListener listener) {
    if (listeners == null)
      listeners = new LinkedList ();
    listeners.add (listener);
}

/**
 * Remove an application listener for TimeEvent.
 *
 * @param listener no longer listen to expiration events.
 */
public synchronized void removeTimerListener (TimerListener listener) {
    listeners.remove (listener);
    if (listeners.size() == 0)
      listeners = null;
}

/**
 * The activity of this class is to identify expired objects for both
 * lease and session management. When it finds some, it telescopes
 * an event to expired leases' associated listeners or session's
 * pool.
 */
public void run () {
  long curTime = 0L;
  long diff = 0L;
  loopThread=currentThread();
  started = true;
  long period=timeOut;

  while (true) {
    curTime = System.currentTimeMillis();
    LeasedObject expired = null;
    Iterator lit = null;

    LeasedObject first = null;
    synchronized (this) {
      int size = objects.size();
      if (size > 0) {
        first = (LeasedObject) objects.getLast ();
        diff = first.getTimeToLive(curTime);
        if (diff >= EXPIRATION_GAP) {
          // Adjust the granularity
          if (diff < period)
            period = diff;
          first = null;
        }
        else {
          expired = first;
          objects.removeLast();
          if (objects.size()>0)
             first = (LeasedObject) objects.getLast ();
          else
             first = null;
          if (listeners != null)
            lit = new LinkedList(listeners).iterator();
        }
      }
      else {
        expirationPeriod = timeOut;
      }
    }

    // Dispatch time event
    if (expired != null) { // Only if != null because of synchro
      EventObject evt = new EventObject (expired);
      // Destroy release the instance, so it tests if it is in the avail pool
      TimerListener timl = expired.getTimerListener();
      if (timl != null) {
        try {
          timl.timer(evt);
        }
        catch (Exception tlx) {}
      }
      if (lit != null) {
        while (lit.hasNext()) {
          TimerListener listen = (TimerListener) lit.next();
          try {
            listen.timer(evt);
          }
          catch (Exception x) {}
        }
      }
      traceExpired(expired);
    }

    // Wait
    synchronized (this) {
      if (first != null)
        period = first.getTimeToLive(curTime);
      else
        period = timeOut;

      if (period > expirationPeriod) {
        period = expirationPeriod;
      }
      else if (period>50) {
        expirationPeriod = period;
      }

      if (period < 0) {
        // Successive repeats because of suspension of the thread
        Thread.yield();
        period = expirationPeriod;
      }
      else {
        if (started == true) {
          try {
            wait(period);
          }
          catch (InterruptedException tx) {
          }
          if (started == false)
            return;
        }
        else
          return;
      }
    }
  }
}

protected void tracePut(Object object, long ttl) {
}

protected void traceRemove(Object object) {
}

protected void traceExpired(Object expired) {
}

/**
 * Stop the manager gracefully. Care to wake up sleepers.
 */
public synchronized void finish () {
  started = false;
  notifyAll(); // Must awake thread in a sleeping state...
}
}
