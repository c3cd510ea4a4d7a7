/*
 * Remote batch source for ClientLazyIterator; null from lazyGetNext ends iteration.
 */
package zenvizo.client;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteLazyIterator extends Remote {
	
	public Object lazyGetNext() throws RemoteException;

}
