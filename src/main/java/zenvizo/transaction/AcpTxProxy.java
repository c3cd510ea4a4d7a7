/*
 * Forwards user-transaction operations to a remote service over a connector connection opened on
 * the given URL. create opens the connection, stores the interaction, record factory and
 * interaction spec in fields, sends the timeout and returns the TxId the service replies with.
 * getStatus, setRollbackOnly, commit and rollback reuse those fields and change only the spec's
 * function name and verb, so create must succeed first. On a connector failure each of these
 * methods rethrows the linked cause when it is a declared transaction exception or a
 * RuntimeException, otherwise wraps it in a RemoteException, and closes the connection unless the
 * failure was a CommException.
 */
package zenvizo.transaction;

import java.rmi.RemoteException;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;
import javax.resource.spi.CommException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

import zenvizo.connector.AcpConnection;
import zenvizo.connector.AcpIndexedRecord;
import zenvizo.connector.AcpManagedConnectionFactory;
import zenvizo.connector.AcpRecordFactory;
import zenvizo.connector.cci.AcpInteractionSpec;

public
class AcpTxProxy
    implements TransactionFactory, TxProxy
{
    String              url;
    /**
     * These fields start null and are filled in by create; later calls read them, and each call
     * re-labels the shared spec before executing.
     */
    TxId                txId;
    Interaction         interact;
    AcpRecordFactory       rfact;
    AcpInteractionSpec        spec;
    AcpConnection    connection;

    public AcpTxProxy (String url) 
    {
        this.url = url;
    }

    /**
     * Creates a new Tx.
     *
     * @param  to Transaction Timeout.
     * @exception  RemoteException If communications exception occur.
     */
    public
    Object create (long to)
        throws RemoteException
    {
        // A new factory is built on each call; the persistence property and the debug setting are
        // passed to it unchanged.
        AcpManagedConnectionFactory fact = new AcpManagedConnectionFactory ();
        fact.putSpecificProperty ("persistence", new Integer(0));
        fact.setConnectionURL (url);
        fact.setDebug ("file:user_transaction#1");

        try
        {
            ConnectionFactory     cxf       = (ConnectionFactory) fact.createConnectionFactory ();
            // Each successful create overwrites the stored connection, interaction and record
            // factory with new ones.
            connection  = (AcpConnection) cxf.getConnection ();
            interact    = connection.createInteraction ();
            rfact       = (AcpRecordFactory)cxf.getRecordFactory ();
            spec        = new AcpInteractionSpec ();
            spec.setFunctionName ("UserTransaction.create(long)");
            spec.setInteractionVerb (AcpInteractionSpec.SYNC_SEND_RECEIVE);
            // The request is an indexed record named "data" holding the timeout as a Long; with
            // SYNC_SEND_RECEIVE the reply's first element is taken as the TxId.
            AcpIndexedRecord    war = (AcpIndexedRecord) rfact.createIndexedRecord ("data");
            war.add (new Long (to));
            AcpIndexedRecord    rar = (AcpIndexedRecord) interact.execute (spec, war);
            txId = (TxId) rar.get (0);
            // The returned id keeps a reference back to this proxy.
            txId.setTxProxy (this);
            return txId;
        }
        catch (ResourceException x)
        {
            // The linked cause is preferred over the connector wrapper: a linked
            // IllegalArgumentException is rethrown as itself, while a linked checked exception or
            // a bare ResourceException ends up inside a RemoteException with an empty message.
            Exception lx  =  x.getLinkedException ();
            if (! (x instanceof CommException))
                try { connection.close (); } catch (Exception endx) {}
            if (lx == null)
                lx = x;
            if (lx instanceof RuntimeException)
                throw (RuntimeException) lx;
            throw new RemoteException ("", lx);
        }
    }

    /**
     * @exception  RemoteException If communications exception occur.
     */
    public
    int getStatus ()
        throws javax.transaction.SystemException, RemoteException
    {        
        try
        {
            spec.setFunctionName ("UserTransaction.getStatus()");
            // SYNC_RECEIVE with a null input record sends only the function name; the reply's
            // first element is a Long status narrowed to int.
            spec.setInteractionVerb (AcpInteractionSpec.SYNC_RECEIVE);
            AcpIndexedRecord    rar = (AcpIndexedRecord) interact.execute (spec, null);
            Long          st  = (Long) rar.get (0);
            return st.intValue ();
        }
        catch (ResourceException x)
        {
            if (! (x instanceof CommException))
                try { connection.close (); } catch (Exception endx) {}
            Exception lx  =  x.getLinkedException ();
            if (lx == null)
                lx = x;
            // Unlike create, a linked SystemException is passed through as the declared checked
            // type.
            if (lx instanceof javax.transaction.SystemException)
                throw (javax.transaction.SystemException) lx;
            if (lx instanceof RuntimeException)
                throw (RuntimeException) lx;
            throw new RemoteException ("", lx);
        }
    }


    // -- Transaction impl

    /**
     * @exception  RemoteException If communications exception occur.
     */
    public
    void setRollbackOnly ()
        throws SystemException, IllegalStateException, RemoteException
    {
        try
        {
            spec.setFunctionName ("UserTransaction.setRollbackOnly()");
            spec.setInteractionVerb (AcpInteractionSpec.SYNC_RECEIVE);
            AcpIndexedRecord    rar = (AcpIndexedRecord) interact.execute (spec, null);
            return; 
        }
        catch (ResourceException x)
        {
            if (! (x instanceof CommException))
                try { connection.close (); } catch (Exception endx) {}
            Exception lx  =  x.getLinkedException ();
            if (lx == null)
                lx = x;
            // Linked causes are tried from the declared types down: SystemException,
            // IllegalStateException, then any other RuntimeException.
            if (lx instanceof SystemException)
                throw (SystemException) lx;
            if (lx instanceof IllegalStateException)
                throw (IllegalStateException) lx;
            if (lx instanceof RuntimeException)
                throw (RuntimeException) lx;
            throw new RemoteException ("", lx);
        }
    }

    /**
     * @exception  RemoteException If communications exception occur.
     */
    public
    void commit ()
        throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException, IllegalStateException, SecurityException, RemoteException
    {
        try
        {
            spec.setFunctionName ("UserTransaction.commit()");
            spec.setInteractionVerb (AcpInteractionSpec.SYNC_RECEIVE);
            AcpIndexedRecord    rar = (AcpIndexedRecord) interact.execute (spec, null);
            return;
        }
        catch (ResourceException x)
        {
            if (! (x instanceof CommException))
                try { connection.close (); } catch (Exception endx) {}
            Exception lx  =  x.getLinkedException ();
            // Here a missing linked cause goes straight into a RemoteException wrapping the
            // ResourceException itself; a present cause is matched against each declared
            // transaction exception, so a linked RollbackException reaches the caller unchanged.
            if (lx != null)
            {
                if (lx instanceof RollbackException)
                    throw (RollbackException) lx;
                if (lx instanceof HeuristicMixedException)
                    throw (HeuristicMixedException) lx;
                if (lx instanceof HeuristicRollbackException)
                    throw (HeuristicRollbackException) lx;
                if (lx instanceof SystemException)
                    throw (SystemException) lx;
                if (lx instanceof IllegalStateException)
                    throw (IllegalStateException) lx;
                if (lx instanceof SecurityException)
                    throw (SecurityException) lx;
                if (lx instanceof RuntimeException)
                    throw (RuntimeException) lx;
                throw new RemoteException ("", lx);
            }
            throw new RemoteException ("", x);
        }
    }

    /**
     * @exception  RemoteException If communications exception occur.
     */
    public
    void rollback ()
        throws SystemException, IllegalStateException, SecurityException, RemoteException
    {        
        try
        {
            spec.setFunctionName ("UserTransaction.rollback()");
            spec.setInteractionVerb (AcpInteractionSpec.SYNC_RECEIVE);
            AcpIndexedRecord    rar = (AcpIndexedRecord) interact.execute (spec, null);
            return;
        }
        catch (ResourceException x)
        {
            if (! (x instanceof CommException))
                try { connection.close (); } catch (Exception endx) {}
            Exception lx  =  x.getLinkedException ();
            if (lx == null)
                lx = x;
            if (lx instanceof SystemException)
                throw (SystemException) lx;
            if (lx instanceof IllegalStateException)
                throw (IllegalStateException) lx;
            if (lx instanceof SecurityException)
                throw (SecurityException) lx;
            if (lx instanceof RuntimeException)
                throw (RuntimeException) lx;
            throw new RemoteException ("", lx);
        }
    }

    public
    void setTransactionTimeout (int sec)
        throws SystemException, RemoteException
    {
        try
        {
            // Replaces the shared spec with a fresh object, dropping the function name and verb
            // set by earlier calls; the other methods set both again before executing.
            spec = new AcpInteractionSpec ();
            spec.setFunctionName ("UserTransaction.setTransactionTimeout(int)");
            spec.setInteractionVerb (AcpInteractionSpec.SYNC_SEND_RECEIVE);
            AcpIndexedRecord    war = (AcpIndexedRecord) rfact.createIndexedRecord ("data");
            // The timeout in seconds is widened to a Long in a record named "data", the same
            // layout create uses for its timeout.
            war.add (new Long (sec));
            return;
        }
        catch (ResourceException x)
        {
            if (! (x instanceof CommException))
                try { connection.close (); } catch (Exception endx) {}
            Exception lx  =  x.getLinkedException ();
            if (lx == null)
                lx = x;
            if (lx instanceof SystemException)
                throw (SystemException) lx;
            if (lx instanceof RuntimeException)
                throw (RuntimeException) lx;
            throw new RemoteException ("", lx);
        }
    }

    /**
     * Runs when the proxy is garbage collected: rollback goes first while the interaction is still
     * open, its errors are ignored (including the NullPointerException when create never ran), and
     * close follows.
     */
    public 
    void finalize ()
    {
        // Do a rollback
        try { rollback (); } catch (Exception x) {}
        close ();
    }

    /**
     * connection is cleared only after close succeeds; any failure, including a null connection,
     * is swallowed and leaves the field as it was.
     */
    private void close ()
    {
        try
        {
            connection.close ();
            connection = null;
        }
        catch (Exception x) {}
    }
}
