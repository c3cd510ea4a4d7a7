/*
 * Walks results that arrive in batches. It holds the current batch list and an iterator over it.
 * When that iterator runs out, it asks the remote home for the next batch through lazyGetNext. A
 * null batch ends the iteration.
 */
package zenvizo.client;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class ClientLazyIterator implements Iterator, Serializable {
	
	RemoteLazyIterator home;
	List list;
	transient Iterator nextIterator;
	transient String contentName;
	
	public ClientLazyIterator(RemoteLazyIterator home, List lst) {
		this.home = home;
		this.list = lst;
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#hasNext()
	 */
	public boolean hasNext() {
		// More elements remain while a batch is held, because list becomes null only when the
		// remote returns no further batch or a fetch fails.
		return (list != null || nextIterator != null);
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	public Object next() {
		if (list == null && nextIterator == null) throw new NoSuchElementException();
		if (nextIterator == null) {
			nextIterator = list.iterator();
		}
		Object ret = nextIterator.next();
		if (contentName == null) {
			contentName = ret.getClass().getName();
		}
		// The next batch is fetched as soon as the last element of the current one is taken, so
		// hasNext can answer without a remote call. A RemoteException clears both fields, so
		// hasNext then reports false.
		if (!nextIterator.hasNext()) {
			try {
				list = (List)home.lazyGetNext();
				if (list != null) {
					nextIterator = list.iterator();
				} else {
					nextIterator = null;
				}
			} catch (RemoteException x) {
				list = null;
				nextIterator = null;
				throw new RuntimeException("Failed to fetch next batch", x);
			}
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#remove()
	 */
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
