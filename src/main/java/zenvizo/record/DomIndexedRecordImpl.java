/*
 * Presents the children of one DOM node as a java.util.List of record elements. A list index
 * counts only non-text children, while the fields start and end are raw positions in the node's
 * child NodeList, with end exclusive. Almost every operation first calls createEmptyDocument and
 * then locks on the owning document. It translates user indexes to raw positions with getUseful,
 * or counts and searches with getUserIndex, and edits the DOM directly. Mutations adjust end and
 * pass the same delta up the chain of backing records through modifyBacking, so a sublist made by
 * subList and the records it was cut from stay aligned on the shared node.
 */
package zenvizo.record;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomRecord;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** A implementation of an indexed record. An indexed record in JEE Bop represents an ordered
    set of DomElement objects associated with each other by a common parent, which represents
    the record. Additionally, an indexed record can be a window on another DomIndexedRecord,
    its backing record, whose end position is kept up to date when this record is modified.
    <p>Access to the record is locked on its document. As is normal for java Collections,
    creating an iterator over the record and then modifying the record will mess everything up. */

public class DomIndexedRecordImpl extends DomRecordImpl implements DomIndexedRecord, Cloneable, Serializable
{ 
  static final long serialVersionUID = 7233201484081194685L;

  /**
   * Raw child-list positions bounding this record's window, end exclusive; they count text nodes
   * too, so end minus start can exceed size().
   */
  int start = 0;
  int end   = 0;

  /**
   * Record this one was cut from by subList; when non-null, createEmptyDocument leaves end alone
   * and every size change is also applied here.
   */
  DomIndexedRecordImpl backing = null;

  DomIndexedRecordImpl()
  {
    super();
  }

  DomIndexedRecordImpl(Node rec)
  {
    super(rec);
    synchronized (getDocument())
    {
      // A fresh record spans every raw child of its node.
      end = node.getChildNodes().getLength();
    }
  }

  void setWindow(int st, int en)
  {
    // Raw positions, as computed by subList.
    start = st;
    end = en;
  }

  void setBacking(DomIndexedRecordImpl bk)
  {
    backing = bk;
  }

  /**
   * Applies a size change to this window and recursively to each record above it, so a sublist
   * nested two levels deep shifts three end values.
   */
  void modifyBacking(int delta)
  {
    end += delta;
    if (backing != null)
      backing.modifyBacking(delta);
  }

  // Collection

  @Override
  public void clear()
  {
    createEmptyDocument();
    synchronized (getDocument())
    {
      NodeList nl = node.getChildNodes();
      nl.getLength();
      // Each pass removes item(start) because removing a child shifts the following ones down;
      // running end minus start times empties the window, e.g. window [2,5) removes three nodes,
      // all taken from raw position 2.
      for (int i = start; i < end; i++)
      {
        Node chld = nl.item(start);
        if (chld != null)
        {
          node.removeChild(chld);
        }
      }
      if (backing != null)
      {
        // start - end is negative, shrinking each backing record by the number of raw positions
        // cleared.
        backing.modifyBacking(start - end);
      }
      end = 0;
      clearAttributes(node);
    }
  }

  /**
   * Size returns a correct indexed record size.
   * This means that is will not count occurances
   * of text nodes or other blank nodes as record 
   * contents.
   */
  @Override
  public int size()
  {
    int sz = 0;
    createEmptyDocument();
    synchronized (getDocument())
    {
      // A Document node is reported as holding no elements.
      if (node instanceof Document)
      {
        return 0;
      }
      if (node.getChildNodes().getLength() == 0)
      {
        return 0;
      }
      // With a null target getUserIndex never matches, so it returns the count of non-text
      // children in the window.
      sz = getUserIndex(node, null, 0, start, end);
    }
    return sz;
  }

  @Override
  public boolean contains(Object o)
  {
    return indexOf(o) != -1;
  }

  @Override
  public boolean containsAll(Collection c)
  {
    // Stops at the first element not found; an empty collection gives true.
    Iterator it = c.iterator();
    while (it.hasNext())
    {
      Object o = it.next();
      if (!contains(o))
      {
        return false;
      }
    }
    return true;
  }

  // Recordset

  @Override
  public int indexOf(Object o)
  {
    if (o == null) return -1;
    createEmptyDocument();
    // Wrappers are compared by their raw node identity; other values are compared by element value
    // inside getUserIndex.
    if (o instanceof DomElementImpl)
      o = ((DomElementImpl) o).getRaw();
    return getUserIndex(node, o, 0, start, end);
  }

  @Override
  public int lastIndexOf(Object o)
  {
    if (o == null) return -1;
    int idx = -1;
    int last = 0;
    createEmptyDocument();
    synchronized (getDocument())
    {
      if (o instanceof DomElementImpl)
        o = ((DomElementImpl) o).getRaw();
      idx = -1;
      // Repeats forward searches, each starting one past the previous hit, and keeps the last hit;
      // with matches at 0 and 2 the hits go 0, 2, then -1, returning 2, and with no match it
      // returns -1.
      do
      {
        last = idx;
        idx = (idx + 1 < end) ? getUserIndex(node, o, idx + 1, start, end) : -1;
      } while (idx >= 0);
    }
    return last;
  }

  @Override
  public boolean remove(Object o)
  {
    createEmptyDocument();
    if (o == null) return false;
    synchronized (getDocument())
    {
      if (o instanceof DomElementImpl)
      {
        // A wrapper is removed by its own raw node in one step.
        return node.removeChild((Node) ((DomElementImpl) o).getRaw()) != null;
      }
      else
      {
        NodeList nl = node.getChildNodes();
        nl.getLength();
        for (int i = start; i < end; i++)
        {
          Node ch = nl.item(i);
          // Finds the first non-text child in the window whose value equals o, then shrinks this
          // window and each backing record by one.
          if ((ch.getNodeType() != Node.TEXT_NODE) && o.equals(new DomDataImpl(ch).getValue()))
          {
            node.removeChild(ch);
            end--;
            if (backing != null)
              backing.modifyBacking(-1);
            return true;
          }
        }
      }
    }
    return false;
  }

  @Override
  public Object remove(int idx)
  {
    Object ret = null;
    createEmptyDocument();
    synchronized (getDocument())
    {
      // getUseful turns the user index into a raw child position, or -1 when the window holds too
      // few elements.
      int us = getUseful(node, idx, start, end);
      if (us == -1)
        throw new IndexOutOfBoundsException(Integer.toString(idx));
      Node ch = node.getChildNodes().item(us);
      Node rm = node.removeChild(ch);
      end--;
      if (backing != null)
        backing.modifyBacking(-1);
      // Returns the detached node wrapped by createDomElement.
      ret = createDomElement(rm, true);
    }
    return ret;
  }

  @Override
  public Object get(int idx)
  {
    return getXml(idx);
  }

  @Override
  public DomElement getXml(int idx)
  {
    DomElement ret = null;
    createEmptyDocument();
    synchronized (getDocument())
    {
      Node ch = getNode(idx);
      ret = createDomElement(ch, true);
      // Data wrappers get this record as parent so they refer back to it.
      if (ret instanceof DomDataImpl)
        ((DomDataImpl) ret).setParent(this);
    }
    return ret;
  }

  public Object getValue(int idx)
  {
    createEmptyDocument();
    DomElement el = null;
    synchronized (getDocument())
    {
      el = (DomElement) get(idx);
      // Data elements yield their value; any other element is returned as the wrapper itself.
      if (el instanceof DomData)
      {
        return ((DomData) el).getValue();
      }
    }
    return el;
  }

  Node getNode(int idx)
  {
    Node ret = null;
    createEmptyDocument();
    synchronized (getDocument())
    {
      int us = getUseful(node, idx, start, end);
      if (us == -1)
        throw new IndexOutOfBoundsException(Integer.toString(idx));
      ret = node.getChildNodes().item(us);
    }
    return ret;
  }

  @Override
  public Object set(int idx, Object o)
  {
    DomElement ret = null;
    createEmptyDocument();
    synchronized (getDocument())
    {
      int us = getUseful(node, idx, start, end);
      if (us == -1)
        throw new IndexOutOfBoundsException(Integer.toString(idx));
      Node old = node.getChildNodes().item(us);
      Node nn = null;
      if (o instanceof DomElementImpl)
      {
        DomElementImpl dom = ((DomElementImpl) o);
        // A record being stored marks this one touched only if it is touched itself; any other
        // element always does.
        if (dom instanceof DomRecordImpl)
        {
          if (((DomRecordImpl) dom).isTouched()) touch();
        }
        else
        {
          touch();
        }
        nn = adoptDomElement(dom, null);
        // The adopted node replaces the old child in place, so raw positions and end stay
        // unchanged.
        node.replaceChild(nn, old);
      }
      else
      {
        int type = getElementType(old);
        // Plain values may only overwrite children whose getElementType is 1 or 2; their content
        // is cleared and replaced by one text node, and a null value leaves them empty.
        if ((type == 2) || (type == 1))
        {
          clearNode(old);
          if (o != null)
          {
            old.appendChild(document.createTextNode(o.toString()));
            touch();
          }
        }
        else
          throw new IllegalArgumentException();
      }
      // The result wraps the node that held this position before the call.
      ret = createDomElement(old, true);
    }
    return ret;
  }

  @Override
  public boolean add(Object o)
  {
    if (o == null)
    {
      // Nulls are ignored so that no nodes without a value are created.
      return false;
    }
    Node nn = null;
    createEmptyDocument();
    synchronized (getDocument())
    {
      if (o instanceof DomElementImpl)
      {
        DomElementImpl dom = ((DomElementImpl) o);
        if (dom instanceof DomRecordImpl)
        {
          if (((DomRecordImpl) dom).isTouched()) touch();
        }
        else
        {
          touch();
        }
        nn = adoptDomElement(dom, null);
      }
      else if (o instanceof Node)
      {
        Node nd = (Node) o;
        if (getElementType(nd) == 2)
        {
          if (isTouched(nd))
            touch();
        }
        else
          touch();
        // A detached node already owned by this document is used as is; anything else goes through
        // cloneChild.
        if ((nd.getParentNode() == null) && (getRootDocument(nd) == document))
        {
          nn = nd;
        }
        else
        {
          nn = cloneChild(node, nd);
        }
      }
      else if (o instanceof String)
      {
        // Plain strings are wrapped in a generated element named after their position.
        nn = document.createElement("e-" + Integer.toString(size()));
        // The name comes from size() before appending, so with three existing elements it is e-3.
        nn.appendChild(document.createTextNode((String) o));
        touch(nn);
      }
      else
      {
        throw new IllegalArgumentException("Can't add " + o.getClass().getName() + " values");
      }
      // The new child goes after all existing children of the node, then this window and its
      // backing records grow by one.
      node.appendChild(nn);
      end++;
      if (backing != null)
        backing.modifyBacking(1);
    }
    return true;
  }

  @Override
  public void add(int idx, Object o)
  {
    createEmptyDocument();
    synchronized (getDocument())
    {
      // idx must name an existing element, since the new one is inserted before it; idx equal to
      // size() throws.
      int us = getUseful(node, idx, start, end);
      if (us == -1)
        throw new IndexOutOfBoundsException(Integer.toString(idx));
      Node old = node.getChildNodes().item(us);
      Node nn = null;
      // Only wrappers are accepted here, unlike add(Object), which also takes nodes and strings.
      if (!(o instanceof DomElementImpl))
      {
        throw new IllegalArgumentException("Can't add unnamed text values");
      }
      DomElementImpl dom = ((DomElementImpl) o);
      if (dom instanceof DomRecordImpl)
      {
        if (((DomRecordImpl) dom).isTouched()) 
          touch();
      }
      else
      {
        touch();
      }
      nn = adoptDomElement(dom, null);
      end++;
      if (backing != null)
        backing.modifyBacking(1);
      node.insertBefore(nn, old);
    }
  }

  @Override
  public boolean addAll(Collection c)
  {
    // Just call add for each.
    Iterator it = c.iterator();
    while (it.hasNext())
    {
      Object o = it.next();
      add(o);
    }
    return true;
  }

  @Override
  public boolean addAll(int idx, Collection c)
  {
    // Just call add for each.
    Iterator it = c.iterator();
    while (it.hasNext())
    {
      Object o = it.next();
      // Each call resolves idx again against the window as it stands after the previous insert.
      add(idx, o);
    }
    return true;
  }

  @Override
  public boolean removeAll(Collection c)
  {
    boolean ret = false;

    // The lock is held across all removals; the result is true if any single remove succeeded.
    synchronized (getDocument())
    {
      Iterator it = c.iterator();
      while (it.hasNext())
      {
        Object o = it.next();
        if (remove(o))
          ret = true;
      }
    }
    return ret;
  }

  /**
   * Returns a shortcut iterator over the entire record set.
   */
  @Override
  public Iterator iterator()
  {
    Iterator it = null;
    createEmptyDocument();
    synchronized (getDocument())
    {
      // The iterator walks raw positions from start to end of this record.
      it = new DomListIterator(this, start, end);
    }
    return it;
  }

  @Override
  public ListIterator listIterator()
  {
    return (DomListIterator) iterator();
  }

  @Override
  public ListIterator listIterator(int idx)
  {
    ListIterator it = null;
    createEmptyDocument();
    synchronized (getDocument())
    {
      // The iterator starts at the raw position of element idx instead of the window start.
      int rf = getUseful(node, idx, start, end);
      if ((rf == -1) || (rf > end))
      {
        throw new IndexOutOfBoundsException(Integer.toString(idx));
      }
      it = new DomListIterator(this, rf, end);
    }
    return it;
  }

  /**
   * Creates a new DomIndexedRecordImpl on the same node whose window begins at
   * the element 'from' and extends to the element 'to'. This new DomIndexedRecordImpl
   * has its backing record set to this DomIndexedRecordImpl, whose end position
   * is adjusted when elements are added to or removed from the sub record.
   */
  @Override
  public List subList(int from, int to)
  {
    DomIndexedRecordImpl sub = null;
    createEmptyDocument();
    synchronized (getDocument())
    {
      // from and to are user indexes; rf is the raw position of element from.
      int rf = getUseful(node, from, start, end);
      if ((rf < start) || (rf > end))
        throw new IndexOutOfBoundsException(Integer.toString(from));
      // rt is one past the raw position of element to - 1, or rf for an empty range; with children
      // text, A, text, B, text, C, subList(1, 3) gives rf 3 and rt 6, a window covering B and C.
      int rt = (to == from) ? rf : getUseful(node, to - 1, start, end);
      if ((to != from) && (rt != -1)) rt++;
      if ((rt < start) || (rt > end))
        throw new IndexOutOfBoundsException(Integer.toString(to));
      sub = new DomIndexedRecordImpl(node);
      // The sublist shares this node, so changes through it edit this record's children and report
      // size changes here.
      sub.setBacking(this);
      System.err.println("FROM:" + rf + " TO:" + rt);
      sub.setWindow(rf, rt);
    }
    return sub;
  }

  @Override
  public Object[] toArray()
  {
    Object[] t = null;
    createEmptyDocument();
    synchronized (getDocument())
    {
      NodeList nl = node.getChildNodes();
      nl.getLength();
      // One slot per raw position in the window, each filled by createDomElement.
      t = new Object[end - start];
      for (int i = start; i < end; i++)
      {
        t[i - start] = createDomElement(nl.item(i), true);
      }
    }
    return t;
  }

  @Override
  public Object[] toArray(Object[] o)
  {
    // Delegates to the List contract, so a too-small array is replaced by a new one of the same
    // component type.
    return Arrays.asList(toArray()).toArray(o);
  }

  @Override
  public boolean retainAll(Collection c)
  {
    boolean ret = false;
    // Walks from the last element down so each removal only shifts elements already checked.
    for (int i = size() - 1; i >= 0; i--)
    {
      Object o = get(i);
      if (!c.contains(o))
      {
        remove(i);
        ret = true;
      }
    }
    return ret;
  }

  // Record

  @Override
  public DomData addData(String name)
  {
    DomData dd = null;
    createEmptyDocument();
    synchronized (getDocument())
    {
      // end and the backing chain grow before super.addData adds the new child.
      end++;
      if (backing != null)
        backing.modifyBacking(1);
      dd = super.addData(name);
    }
    return dd;
  }

  @Override
  public DomData addData(int idx, String name)
  {
    DomDataImpl dd = null;
    createEmptyDocument();
    synchronized (getDocument())
    {
      int sz = size();
      // idx must name an existing element, which the new one is inserted before.
      if ((idx < 0) || (idx > (sz - 1)))
        throw new IndexOutOfBoundsException(Integer.toString(idx));
      Node old = getNode(idx);
      Node an = document.createElement(name);
      node.insertBefore(an, old);
      dd = new DomDataImpl(an);
      dd.setParent(this);
      touch(node);
      end++;
      if (backing != null)
        backing.modifyBacking(1);
    }
    return dd;
  }

  @Override
  public DomRecord addRecord(String name)
  {
    DomRecord dr = null;
    createEmptyDocument();
    synchronized (getDocument())
    {
      end++;
      if (backing != null)
        backing.modifyBacking(1);
      dr = super.addRecord(name);
    }
    return dr;
  }

  @Override
  public DomRecord addRecord(int idx, String name)
  {
    DomRecordImpl dr = null;
    createEmptyDocument();
    synchronized (getDocument())
    {
      int sz = size();
      if ((idx < 0) || (idx > (sz - 1)))
        throw new IndexOutOfBoundsException(Integer.toString(idx));
      Node old = getNode(idx);
      Node an = document.createElement(name);
      node.insertBefore(an, old);
      // The new child is wrapped as an indexed record and given this record's metadata.
      dr = new DomIndexedRecordImpl(an);
      touch(node);
      dr.setMetaData(metadata);
      end++;
      if (backing != null)
        backing.modifyBacking(1);
    }
    return dr;
  }

  // End DomRecordInterface

  @Override
  void createEmptyDocument()
  {
    super.createEmptyDocument(true);
    synchronized (getDocument())
    {
      // Only a top-level record re-syncs end with the raw child count; a sublist keeps the window
      // set by setWindow.
      if (backing == null)
        end = node.getChildNodes().getLength();
    }
  }

  @Override
  void createEmptyDocument(boolean resolve)
  {
    super.createEmptyDocument(resolve);
    synchronized (getDocument())
    {
      if (backing == null)
        end = node.getChildNodes().getLength();
    }
  }

  /**
   * Child modification helpers for DomListIterators. They update the end position
   * of this record when a modification occurs and are locked on the document.
   */
  Node insertBefore(Node newChild, Node refChild) throws DOMException
  {
    Node nd = null;
    synchronized (getDocument())
    {
      nd = node.insertBefore(newChild, refChild);
      // Only this record's end moves; backing records are not adjusted by these helpers.
      end++;
    }
    return nd;
  }

  Node removeChild(Node oldChild) throws DOMException
  {
    Node nd = null;
    synchronized (getDocument())
    {
      nd = node.removeChild(oldChild);
      end--;
    }
    return nd;
  }

  Node appendChild(Node newChild) throws DOMException
  {
    Node nd = null;
    synchronized (getDocument())
    {
      nd = node.appendChild(newChild);
      end++;
    }
    return nd;
  }

  // Static useful util methods

  static int getUseful(Node nd, int idx, int start, int end)
  {
    NodeList nl = nd.getChildNodes();
    // A non-positive end means the whole child list.
    if (end <= 0) end = nl.getLength();
    if (idx >= end)
    {
      throw new IndexOutOfBoundsException(Integer.toString(idx));
    }

    Node ch = null;
    int i = 0;
    int j = start;
    // idx becomes a one-based target count, and the loop stops on the idx-th non-text child; with
    // children text, A, text, B and idx 1, the scan counts A at raw 1 and B at raw 3, returning 3.
    idx++;
    do
    {
      ch = nl.item(j++);
      if (ch.getNodeType() != Node.TEXT_NODE)
      {
        i++;
        if (i == idx) break;
      }
    } while (j < end);
    // Fewer non-text children than requested yields -1; otherwise j is stepped back to the matched
    // position.
    if (i < idx)
    {
      return -1;
    }
    --j;
    return j;
  }

  static int getUserIndex(Node nd, Object o, int from, int start, int end)
  {
    int ri = getUseful(nd, from, start, end);
    // When from lies past the last element, a count request (null) gets 0 and a search gets -1.
    if (ri == -1)
      return (o == null) ? 0 : -1;
    NodeList nl = nd.getChildNodes();
    int len = nl.getLength();
    if (end <= 0) end = len;
    Node ch = null;
    // Nodes and null are matched by identity, other values by equals against each child's
    // DomDataImpl value.
    boolean isNode = ((o == null) || (o instanceof Node));
    while (ri < end)
    {
      ch = nl.item(ri++);
      if (ch.getNodeType() != Node.TEXT_NODE)
      {
        if (isNode)
        {
          if (ch == o) return from;
        }
        else
        {
          Object val = new DomDataImpl(ch).getValue();
          if ((val != null) && (val.equals(o))) return from;
        }
        from++;
      }
    }

    // No child equals null, so a null target ends here with from plus the non-text children seen,
    // e.g. 2 for text, A, text, B.
    if (o == null)
      return from;

    return -1;
  }
}
