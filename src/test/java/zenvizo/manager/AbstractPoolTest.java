package zenvizo.manager;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * The pool's queue of waiting requests: a request that creates its session
 * while an earlier one is still creating takes only its own place out.
 * Destroying the pool takes its sessions out of its counts and leases.
 */
public class AbstractPoolTest
{
  static class Pool extends AbstractPool
  {
    CountDownLatch firstStarts = new CountDownLatch(1), firstFails = new CountDownLatch(1);

    public Object matchSession(Object[] args) { return getFirstAvailable(); }
    public long getInstanceTimeout(Object[] args) { return 3000; }
    public void destroy(Object inst) {}

    public Object startSession(String reqId, Object[] args) throws Exception
    {
      if (!"first".equals(Thread.currentThread().getName()))
        return new Object();
      firstStarts.countDown();
      firstFails.await();
      return null; // no session this time: the request waits for one
    }
  }

  @Test(timeout = 10000)
  public void aWaitingRequestKeepsItsTurn() throws Exception
  {
    final Pool pool = new Pool();
    pool.setMaximum(2);
    final Object[] got = new Object[1];
    Thread first = new Thread("first") {
      public void run() {
        try { got[0] = pool.getSession(null); } catch (Exception x) { got[0] = x; }
      }
    };
    first.start();
    pool.firstStarts.await();
    Object second = pool.getSession(null);
    pool.firstFails.countDown();
    pool.setAvailable(second);
    first.join();
    assertSame("the session given back goes to the waiting request", second, got[0]);
  }

  @Test(timeout = 10000)
  public void destroyingThePoolTakesItsSessionsOutOfItsCounts() throws Exception
  {
    Pool pool = new Pool();
    LeaseManager leases = new LeaseManager(); // not started: the leases stay listed
    pool.setLeaseManager(leases);
    Object kept = pool.getSession(null);
    pool.getSession(null);
    pool.setAvailable(kept);
    pool.destroy();
    assertTrue("the lease of a destroyed session ends", leases.objects.isEmpty());
    pool.killDestroy();
    assertEquals(0, pool.current);
    assertTrue(pool.used.isEmpty());
  }

  @Test(timeout = 10000)
  public void aSessionGivenBackWhileThePoolIsDestroyedIsDestroyed() throws Exception
  {
    final List destroyed = new ArrayList();
    final Thread[] giver = new Thread[1];
    final Pool pool = new Pool() {
      public void destroy(Object inst) {
        destroyed.add(inst);
        if (giver[0].getState() == Thread.State.NEW) {
          giver[0].start(); // gives its session back while destroy() holds the pool
          while (giver[0].getState() != Thread.State.BLOCKED)
            Thread.yield();
        }
      }
    };
    Object kept = pool.getSession(null);
    final Object used = pool.getSession(null);
    pool.setAvailable(kept);
    giver[0] = new Thread() {
      public void run() { pool.setAvailable(used); }
    };
    pool.destroy();
    giver[0].join();
    assertNull("no dead session is handed out", pool.getFirstAvailable());
    assertEquals(0, pool.current);
    assertEquals(Arrays.asList(kept, used), destroyed);
  }
}
