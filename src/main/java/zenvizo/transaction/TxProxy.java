package zenvizo.transaction;

import java.rmi.RemoteException;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

/**
Extra @throws needed for passing objects to/from remote servers.
**/
public interface TxProxy
{
	/**	javax.transaction.UserTransaction **/
	public int getStatus() throws SystemException, RemoteException;

	/**	javax.transaction.UserTransaction **/
	public void setRollbackOnly() throws SystemException, IllegalStateException, RemoteException;

	/**	javax.transaction.UserTransaction **/
	public void setTransactionTimeout(int secs) throws SystemException, RemoteException;

	/**	javax.transaction.UserTransaction **/
	public void commit() throws
		RollbackException,
		HeuristicMixedException,
		HeuristicRollbackException,
		SystemException,
		IllegalStateException,
		SecurityException,
		RemoteException;

	/**	javax.transaction.UserTransaction **/
	public void rollback() throws SystemException, IllegalStateException, SecurityException, RemoteException;
}
