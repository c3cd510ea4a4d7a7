/*
 * Pools JCA managed connections on top of AbstractPool and listens to their events. Settings come
 * from the factory's specific properties when it is an AbstractManagedConnectionFactory. A request
 * goes through matchSession, which asks the factory to match among the available connections, and
 * then startSession, which delegates creation to Maintainance. A closed connection is cleaned up
 * and returned, unless it is inside a local transaction; in that case cleanup waits for the commit
 * or rollback event. An error event destroys the connection, and cleanup and destruction run
 * inline, or through Maintainance when async is set.
 */
package zenvizo.connector.manager;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

import zenvizo.connector.AbstractManagedConnection;
import zenvizo.connector.AbstractManagedConnectionFactory;
import zenvizo.connector.DelegateCon;
import zenvizo.connector.RequestInfo;
import zenvizo.manager.AbstractPool;
import zenvizo.manager.StateEvent;
import zenvizo.transaction.TxContext;
import zenvizo.util.DebugTrace;
import zenvizo.util.LogRecord;

public class ConnectionPool extends AbstractPool implements ConnectionEventListener {

    //ref to mcf that created the pool
    protected ManagedConnectionFactory mcf;

    /**
     * Slot numbers for connections; with an AbstractManagedConnectionFactory they come from
     * DelegateCon for that factory, otherwise this pool holds its own Slots.
     */
    Slots slots;


    //true = create/destroy connections asynchronously
    protected boolean async = false;

    //true = zenvizo server
    protected boolean zenvizoServer = false;

    //set of connections in a local tx
    protected Set localTransactions;

    protected AbstractResourceSecurity resourceSecurity;

    //set of closed connections while in local transaction
    Set closed;

    /**
     * Holds the subject used to match each session until getSubjectInfo takes it; the weak keys
     * let an entry go once the session object is no longer referenced elsewhere.
     */
    Map subjects = Collections.synchronizedMap(new WeakHashMap());

    protected ConnectionPool(ManagedConnectionFactory fact) {
        // Both sets are wrapped for synchronized access because the event callbacks read and
        // change them without holding the pool lock.
        localTransactions = Collections.synchronizedSet(new HashSet());
        closed = Collections.synchronizedSet(new HashSet());
        mcf = fact;

        if (fact instanceof AbstractManagedConnectionFactory) {
            AbstractManagedConnectionFactory amcf = (AbstractManagedConnectionFactory) fact;
            Object val = amcf.getSpecificProperty("waitConnection");
            if (val != null) {
                // A negative waitConnection falls back to 10000, as does a missing one: -5 gives
                // 10000 while 0 is kept. Each property must hold the matching wrapper type,
                // Integer or Boolean, or the cast throws ClassCastException.
                waitTimeout = ((Integer) val).intValue();
                if (waitTimeout < 0)
                    waitTimeout = 10000;
            } else
                waitTimeout = 10000;
            val = amcf.getSpecificProperty("asyncTransition");
            if (val != null) {
                async = ((Boolean) val).booleanValue();
            }
            val = amcf.getSpecificProperty("persistence");
            if (val != null) {
                lease = ((Integer) val).intValue();
            }
            val = amcf.getSpecificProperty("maxConnections");
            if (val != null) {
                int mc = ((Integer) val).intValue();
                // -1 keeps the limit the pool already has; any other value, including 0, replaces
                // it.
                if (mc != -1) {
                    //take mcf limit
                    maximum = mc;
                }
                //other wise mpool keeps its set limit
            }
            slots = DelegateCon.getSlots(amcf);
        } else {
            waitTimeout = 10000;
            slots = new Slots();
        }
    }

    public synchronized void setAvailable(Object o) {
        // Without a positive lease, a connection is kept only when it is new to the pool, through
        // the overload taking 60000; one already tracked in all is destroyed rather than reused.
        // The listener hears event 1 in either case, even after a destroy.
        if (lease <= 0) {
            if (!all.containsKey(o)) {
                setAvailable(o, 60000);
            } else {
                destroy(o);
            }
        } else
            super.setAvailable(o);
        if (listener != null) {
            StateEvent se = new StateEvent(1, o);
            listener.poolStateChanged(se);
        }
    }

    public Object matchSession(Object[] args) throws Exception {
        // args holds the factory, the subject and the request info at positions 0, 1 and 2.
        ManagedConnectionFactory mcf = (ManagedConnectionFactory) args[0];
        ConnectionRequestInfo cri = (ConnectionRequestInfo) args[2];
        Object sess = null;

        Subject subject = null;
        //if not component managed sign on, take the subject as given
        if (!isComponentManagedSignOn(mcf))
            subject = (Subject) args[1];
        else if (resourceSecurity != null) {
            //accept only from security provided
            boolean match = true;
            //skip mapping when the mcf has its own resource security
            if (mcf instanceof AbstractManagedConnectionFactory) {
                AbstractManagedConnectionFactory amcf = (AbstractManagedConnectionFactory) mcf;
                if (DelegateCon.getAbstractResourceSecurity(amcf) != null)
                    match = false;
            }
            // The caller's subject is swapped for the mapped sign-on only when this pool's
            // resource security is mapped and the factory has none of its own; getSubject throws
            // IllegalArgumentException for an unknown user, which leaves matchSession. Under
            // component-managed sign-on with no resource security, the subject stays null.
            if (match && args[1] != null && resourceSecurity.isMapped()) {
                //will fail if not match any logons
                subject = resourceSecurity.getSubject((Subject) args[1]);
            }
        }
        // Matching holds the pool lock so the available set cannot change while the factory walks
        // it.
        synchronized (this) {
            sess = mcf.matchManagedConnections(available.keySet(), subject, cri);
        }
        traceMatch(args, sess);

        setSubjectInfo(sess, subject);
        return sess;
    }

    void setSubjectInfo(Object sess, Subject subject) {
        if (sess != null && subject != null) {
            subjects.put(sess, subject);
        }
    }

    /**
     * Removes as it reads, so a second call for the same session returns null.
     */
    Subject getSubjectInfo(Object sess) {
        return (Subject) subjects.remove(sess);
    }

    AbstractResourceSecurity getResourceSecurity() {
        return resourceSecurity;
    }

    public Object startSession(String id, Object[] args) throws Exception {
        Object sess = null;
        sess = Maintainance.startSession(this, args);
        traceStart(args, sess);
        return sess;
    }

    public long getInstanceTimeout(Object[] args) {
        try {
            // The timeout is removed from the request info once read, so it applies to one
            // allocation only: "5000" returns 5000 and a repeat call returns -1. A missing value,
            // a null or non-RequestInfo argument, or an unparsable number all give -1.
            RequestInfo cri = (RequestInfo) args[2];
            String to = cri.getProperty("allocationTimeout");
            if (to == null)
                return -1;
            cri.remove("allocationTimeout");
            return Long.parseLong(to);
        } catch (Exception x) {
            return -1;
        }
    }

    public void destroy(Object o) {

        ManagedConnection mc = (ManagedConnection) o;

        traceDestroy(o);

        //log connection-destroy

        try {
            // Logging failures are swallowed so they never stop the connection from being
            // destroyed.
            PrintWriter logWriter = mcf.getLogWriter();
            if (logWriter != null) {
                LogRecord logRecord = LogRecord.newInstance();
                if (logRecord.fill("connector.connection-destroyed")) {
                    try {
                        logRecord.addField("eis", mc.getMetaData().getEISProductName());
                    } catch (Exception ex) {
                    }
                    if (mcf instanceof AbstractManagedConnectionFactory) {
                        ((AbstractManagedConnectionFactory) mcf).log("name", logRecord);
                    }
                    logRecord.addField("id", mc.toString());

                    logWriter.print(logRecord);
                    logWriter.flush();
                }
            }
        } catch (Exception ex) {
        }
        // Inline, a ResourceException from destroy is ignored and the connection is still removed;
        // with async, the connection is removed before callDestroy is invoked, so the pool has
        // already dropped it when Maintainance starts.
        if (!async) {
            try {
                mc.destroy();
            } catch (ResourceException rex) {
            }
            remove(mc);
        } else {
            Maintainance maint = new Maintainance(this, mc);
            remove(mc);
            maint.callDestroy();
        }
    }

    public boolean remove(Object o) {
        boolean res;
        res = super.remove(o);
        // Only objects other than AbstractManagedConnection give their slot back here, and only
        // when the base pool actually held them.
        if (res && !(o instanceof AbstractManagedConnection)) {
            //return slot
            slots.setEmptySlot(o);
        }
        return res;
    }

    int getEmptySlot() {
        return slots.getEmptySlot();
    }

    void setEmptySlot(int s) {
        slots.setEmptySlot(s);
    }

    void mapSlot(int s, Object o) {
        slots.mapSlot(s, o);
    }

    public int getMappedSlot(Object o) {
        return slots.getMappedSlot(o);
    }

    public void connectionClosed(ConnectionEvent evt) {
        DebugTrace.method();

        ManagedConnection mc = (ManagedConnection) evt.getSource();

        // A close inside a local transaction only marks the connection; localTransactionCommitted
        // or localTransactionRolledback runs doCleanup later.
        if (!localTransactions.contains(mc)) {
            doCleanup(mc);
        } else {
            //cleanup is deferred until the local transaction ends
            closed.add(mc);
        }
    }

    public void doCleanup(ManagedConnection mc) {
        traceClosed(mc);
        // Clearing both sets first keeps a later transaction-end event from running cleanup a
        // second time.
        closed.remove(mc);
        localTransactions.remove(mc);
        //log connection-closed
        LogRecord logRecord = LogRecord.newInstance();
        if (logRecord.fill("connector.connection-closed")) {
            try {
                logRecord.addField("eis", mc.getMetaData().getEISProductName());
            } catch (Exception ex) {
            }
            if (mcf instanceof AbstractManagedConnectionFactory) {
                ((AbstractManagedConnectionFactory) mcf).log("name", logRecord);
            }
            logRecord.addField("id", mc.toString());

            //add session identifier
            String sid = TxContext.getSessId();
            if (sid != null) {
                logRecord.addField("sess-id", sid);
            }
            try {
                PrintWriter logWriter = mcf.getLogWriter();
                if (logWriter != null) {
                    logWriter.print(logRecord);
                    logWriter.flush();
                }
            } catch (Exception ex) {
            }
        }

        try {
            // A ResourceException from cleanup destroys the connection instead of returning it. In
            // async mode, only an AbstractManagedConnection that reports no need for cleanup is
            // handled inline; every other connection goes to Maintainance.
            if (!async) {
                mc.cleanup();
                setAvailable(mc);
            } else {
                //clean up at once if the connection needs no deferred cleanup
                if (mc instanceof AbstractManagedConnection && !((AbstractManagedConnection) mc).needsCleanup()) {
                    mc.cleanup();
                    setAvailable(mc);
                } else {
                    Maintainance maint = new Maintainance(this, mc);
                    maint.callCleanup();
                }
            }
        } catch (ResourceException cex) {
            destroy(mc);
        }
    }

    public void connectionErrorOccurred(ConnectionEvent evt) {
        DebugTrace.method();
        Object mc = evt.getSource();

        traceError(mc);

        // Dropping the connection from both sets stops a deferred cleanup from running on it after
        // it is destroyed; the listener hears event 3 before destruction.
        closed.remove(mc);
        localTransactions.remove(mc);
        if (listener != null) {
            StateEvent se = new StateEvent(3, mc);
            listener.poolStateChanged(se);
        }
        destroy(mc);
    }

    public void localTransactionCommitted(ConnectionEvent evt) {
        DebugTrace.method();
        Object mc = evt.getSource();
        localTransactions.remove(mc);
        // Only a connection closed during the transaction is cleaned up here; one still open just
        // leaves the set and is cleaned up when it closes.
        if (closed.contains(mc)) {
            doCleanup((ManagedConnection) mc);
        }
    }

    public void localTransactionRolledback(ConnectionEvent evt) {
        DebugTrace.method();
        Object mc = evt.getSource();
        localTransactions.remove(mc);
        // A rollback ends the transaction like a commit, running any deferred cleanup.
        if (closed.contains(mc)) {
            doCleanup((ManagedConnection) mc);
        }
    }

    public void localTransactionStarted(ConnectionEvent evt) {
        DebugTrace.method();
        Object mc = evt.getSource();
        // From here until commit or rollback, a close is deferred rather than cleaned up.
        localTransactions.add(mc);
    }

    public boolean isComponentManagedSignOn(ManagedConnectionFactory mcf) {
        // Always false here, so matchSession takes the subject from its arguments unless a
        // subclass overrides this.
        return false;
    }

    /**
     * Empty hooks called from matchSession, startSession, destroy, doCleanup and
     * connectionErrorOccurred; they do nothing in this class.
     */
    protected void traceMatch(Object[] args, Object sess) {

    }

    protected void traceStart(Object[] args, Object sess) {

    }

    protected void traceDestroy(Object sess) {
    }

    protected void traceClosed(Object sess) {
    }

    protected void traceError(Object sess) {
    }
}
