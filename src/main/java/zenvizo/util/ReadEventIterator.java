/*
 * Iterator that returns a given first element once and then passes hasNext and next to an
 * IteratorListener. A null first element makes iteration start directly with the listener, and
 * removal is not supported.
 */
package zenvizo.util;

import java.util.Iterator;

public class ReadEventIterator implements Iterator
{
  IteratorListener listener;
  Object firstElement;
  ReadEventIterator(IteratorListener lst,Object first)
  {
    listener = lst;
    firstElement = first;
  }

  public boolean hasNext()
  {
    if (firstElement == null)
    {
      return listener.hasNext();
    }
    return true;
  }

  public Object next()
  {
    if (firstElement == null)
    {
      return listener.next();
    }
    Object o = firstElement;
    firstElement = null;
    return o;
  }

  public void remove()
  {
    throw new UnsupportedOperationException();
  }
}
