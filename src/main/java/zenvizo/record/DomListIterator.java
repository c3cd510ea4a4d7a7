package zenvizo.record;

import java.util.ListIterator;
import java.util.NoSuchElementException;

import zenvizo.record.cci.DomElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class DomListIterator implements ListIterator
{

  DomIndexedRecordImpl record;
  Node node;
  int cur;
  int start;
  int end;

  DomListIterator(DomIndexedRecordImpl rec, int fi, int la)
  {
    cur = -1;
    record = rec;
    node = (Node) record.getRaw();
    synchronized (node.getOwnerDocument())
    {
      start = fi;
      end = la;
      if (end <= 0) end = node.getChildNodes().getLength();
      cur = start - 1;
    }
  }

  @Override
  public boolean hasNext()
  {
    return nextUseful() != -1;
  }

  @Override
  public Object next()
  {
    DomElement ret = null;
    int nxt;
    synchronized (node.getOwnerDocument())
    {
      nxt = nextUseful();
      if (nxt == -1)
      {
        throw new NoSuchElementException();
      }
      cur = nxt;
      ret = DomElementImpl.createDomElement(node.getChildNodes().item(
          cur), true);
      if (ret instanceof DomDataImpl)
        ((DomDataImpl) ret).setParent(record);
    }
    return ret;
  }

  @Override
  public boolean hasPrevious()
  {
    return previousUseful() != -1;
  }

  @Override
  public Object previous()
  {
    DomElement ret = null;
    synchronized (node.getOwnerDocument())
    {
      int prev = previousUseful();
      if (prev == -1)
      {
        throw new NoSuchElementException();
      }
      cur = prev;
      ret = DomElementImpl.createDomElement(node.getChildNodes().item(
          cur), true);
      if (ret instanceof DomDataImpl)
        ((DomDataImpl) ret).setParent(record);
    }
    return ret;

  }

  @Override
  public int nextIndex()
  {
    int nxt = nextUseful();
    if (nxt == -1)
      return cur;
    return nxt;
  }

  @Override
  public int previousIndex()
  {
    return previousUseful();
  }

  @Override
  public void remove()
  {
    if (cur == -1) throw new IllegalStateException();
    synchronized (node.getOwnerDocument())
    {
      node.removeChild(node.getChildNodes().item(cur--));
    }
  }

  @Override
  public void set(Object o)
  {
    if (cur == -1) throw new IllegalStateException();
    Node which;
    synchronized (node.getOwnerDocument())
    {
      which = node.getChildNodes().item(cur);
      new DomDataImpl(which).setValue(o);
    }
  }

  @Override
  public void add(Object o)
  {
    throw new UnsupportedOperationException();
  }

  // Moves to the next useful node and returns it.
  // If there are no more nodes, returns null
  Node nextNode()
  {
    int nxt;
    Node nd = null;
    synchronized (node.getOwnerDocument())
    {
      nxt = nextUseful();
      if (nxt == -1)
      {
        return null;
      }
      cur = nxt;
      nd = node.getChildNodes().item(cur);
    }
    return nd;
  }

  // Not end || not text

  private int nextUseful()
  {
    synchronized (node.getOwnerDocument())
    {
      NodeList nl = node.getChildNodes();
      int len = nl.getLength();
      int j = cur + 1;
      if (j >= len) return -1;
      Node ch = null;
      while (j < end)
      {
        ch = nl.item(j);
        if (ch.getNodeType() != Node.TEXT_NODE)
        {
          return j;
        }
        j++;
      }
      return -1;
    }
  }

  private int previousUseful()
  {
    synchronized (node.getOwnerDocument())
    {
      NodeList nl = node.getChildNodes();
      int j = cur - 1;
      if (j < 0) return -1;
      Node ch = null;
      while (j >= start)
      {
        ch = nl.item(j);
        if (ch.getNodeType() != Node.TEXT_NODE)
        {
          return j;
        }
        j--;
      }
      return -1;
    }
  }

}
