package zenvizo.manager;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * The pool's queue of waiting requests: a request that creates its session
 * while an earlier one is still creating takes only its own place out.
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
}
