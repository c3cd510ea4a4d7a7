package zenvizo.transaction;

import java.rmi.RemoteException;

public
interface TransactionFactory
{
    /**
     * Creates a new Tx.
     *
     * @param  to Transaction Timeout.
     * @exception  RemoteException If communications exception occur.
     */
    Object create (long to)
        throws RemoteException;
}
