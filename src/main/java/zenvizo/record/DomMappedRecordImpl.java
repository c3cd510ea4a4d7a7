/*
 * Presents one DOM element as a Map keyed by child element names: plain names match direct
 * children, while keys containing "/", "@" or "[" are evaluated as XPath against the element.
 * Reads wrap matched nodes through createDomElement and attach data wrappers to this record with
 * setParent. Writes build new child elements, or adopt existing ones, in the owning document and
 * call touch to record the change. Every operation first calls createEmptyDocument and then locks
 * on getDocument(), so records over the same document serialize their access. In put and add,
 * nested paths recurse into a DomMappedRecordImpl for each child matching the first segment.
 */
package zenvizo.record;

import java.io.FileOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.FileContent;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Map-like view whose values are DomElement wrappers or arrays of them; most lookups return null
 * rather than an empty array when nothing matches.
 */
public class DomMappedRecordImpl extends DomRecordImpl
					      implements DomMappedRecord, Cloneable, Serializable {


    /**
     * Used by main, which sets metadata and parses content into the record afterwards.
     */
    DomMappedRecordImpl() {
    }


    /**
     * Wraps an existing node, so the record reads and writes that node's children in place.
     */
    DomMappedRecordImpl(Node n) {
	super(n);
    }


    /**
     * Delegates to clearNode and clearAttributes on the wrapped node while holding the document
     * lock.
     */
    public void clear() {
	createEmptyDocument();
	synchronized(getDocument()) {
	    clearNode(node);
	    clearAttributes(node);
	}
    }


    /**
     * A key without "/" is first compared with direct child names; with no match it is still
     * evaluated as XPath, which handles keys with "@" or "[" but no slash. Any XPath failure
     * becomes IllegalArgumentException, and a null key throws on toString.
     */
    public boolean containsKey(Object key) {
	createEmptyDocument();
	synchronized(getDocument()) {
	    String skey = key.toString();
	    if(skey.indexOf("/") == -1) {
	        NodeList nl = node.getChildNodes();
	        int len = nl.getLength();
	        for(int i = 0; i < len; i++) {
		    if(nl.item(i).getNodeName().equals(skey))
		        return true;
	        }
	    }
	    XPath xpath = XPathFactory.newInstance().newXPath();
	    try {
	        NodeList nl = (NodeList) xpath.evaluate(skey,
						    node, 
				       XPathConstants.NODESET);
	        return (nl.getLength() > 0);
	    } catch(Exception x) {
	        throw new IllegalArgumentException(x.toString());
	    }
	}
    }


    /**
     * A DomElementImpl argument is unwrapped to its raw node and compared with each direct child
     * by equals. Any other value is compared with each child's node value, so it can match text
     * nodes but not element children.
     */
    public boolean containsValue(Object o) {
	if(o == null)
	    return false;
	createEmptyDocument();
	synchronized(getDocument()) {
	    boolean isNode = false;
	    if(o instanceof DomElementImpl) {
	        isNode = true;
	        o = ((DomElementImpl) o).getRaw();
	    }
	    NodeList nl = node.getChildNodes();
	    int len = nl.getLength();
	    for(int i = 0; i < len; i++) {
		Node ch = nl.item(i);
		if(isNode) {
		    if(ch.equals(o)) 
		        return true;
	        } else {
		    // element children have no node value
		    if(o.equals(ch.getNodeValue()))
		        return true;
		}
	    }
	    return false;
	}
    }


    @SuppressWarnings("unchecked")
    public Set entrySet() {
	createEmptyDocument();
	// An identity-based set means entries are never merged by equals, even when several children
	// share a name.
	Set h = Collections.newSetFromMap(new IdentityHashMap());
	synchronized(getDocument()) {
	    NodeList nl = node.getChildNodes();
	    int len = nl.getLength();
	    for(int i = 0; i < len; i++) {
		Node ch = nl.item(i);
	        // Children for which createDomElement returns null are left out of the set.
	        DomElement el = createDomElement(ch, false);
	        if(el != null) {
		    if(el instanceof DomData)
			((DomDataImpl) el).setParent(this);
	            h.add(new AbstractMap.SimpleEntry(ch.getNodeName(), el));
		}
	    }
	}
	return h;
    }


    public Object get(Object key) {
        return getXml(key);
    }


    /**
     * Returns every match as an array, or null when there are none. Example: with children
     * <a>1</a><b/><a>2</a>, key "a" yields two wrappers in document order, while "a[1]" goes
     * through XPath and yields only the first.
     */
    public DomElement[] getXml(Object key) {
	DomElement[] tab = null;
	createEmptyDocument();
	synchronized(getDocument()) {
	    String skey = key.toString();
	    NodeList nl = null;
	    int len = 0;
	    // plain child names are looked up directly, anything else goes through XPath
	    if((skey.indexOf("/") == -1) &&
	       (skey.indexOf("@") == -1) &&
	       (skey.indexOf("[") == -1)) {
	        nl = node.getChildNodes();
		int sz = nl.getLength();
		List<DomElement> found = new ArrayList<DomElement>();
		for(int i = 0; i < sz; i++) {
		    Node res = nl.item(i);
		    if(res.getNodeName().equals(skey)) {
			DomElement element = createDomElement(res, false);
			if(element instanceof DomDataImpl)
			    ((DomDataImpl) element).setParent(this);
	    		// len counts the matches so that an empty result returns null instead of an empty
	    		// array.
	    		found.add(element);
			len++;
		    }
		}
		if(len == 0)
		    return null;
		tab = new DomElement[len];
		return found.toArray(tab);
	    }
	    // XPath can select any node kind; record results receive this record's metadata, and every
	    // other result is cast to DomDataImpl and attached to this record.
	    XPath xpath = XPathFactory.newInstance().newXPath();
	    try {
	        nl = (NodeList) xpath.evaluate(skey,
				           node, 
				   	   XPathConstants.NODESET);
	    } catch(Exception x) {
	        // Parse and evaluation errors alike surface as IllegalArgumentException carrying the
	        // original message text.
	        throw new IllegalArgumentException(x.toString());
	    }
	    len = nl.getLength();
	    if(len == 0)
	        return null;
	    tab = new DomElement[len];
	    for(int i = 0; i < len; i++) {
	        Node res = nl.item(i);
	        tab[i] = createDomElement(res, false);
		if(tab[i] instanceof DomRecord)
			((DomRecord) tab[i]).setMetaData(metadata);
		else
                	((DomDataImpl) tab[i]).setParent(this);
	    }
	}
	return tab;
    }


    /**
     * Returns plain values rather than wrappers: element matches contribute the value of their
     * DomData wrapper, and other nodes contribute their node value. On the direct-child path null
     * values are dropped, so the result is null when every value is null; on the XPath path nulls
     * keep their slot.
     */
    public Object getValue(Object key) {
	Object[] tab = null;
	createEmptyDocument();
	synchronized(getDocument()) {
	    String skey = key.toString();
	    NodeList nl = null;
	    int len = 0;
	    if((skey.indexOf("/") == -1) &&
	       (skey.indexOf("@") == -1) &&
	       (skey.indexOf("[") == -1)) {
	        nl = node.getChildNodes();
		int sz = nl.getLength();
		List found = new ArrayList();
		for(int i = 0; i < sz; i++) {
		    Node res = nl.item(i);
		    if(res.getNodeName().equals(skey)) {
			short type = res.getNodeType();
			Object elem = null;
			// Only element nodes are wrapped; attribute or text nodes are read through
			// getNodeValue.
			if(type == Node.ELEMENT_NODE)
			    elem = createDomElement(res, false);
			else
			    elem = res.getNodeValue();
			if(elem instanceof DomData) {
			    Object val = ((DomData) elem).getValue();
			    if(val != null) {
	    			found.add(val);
				len++;
	    		    }
			} else if(elem != null) {
			    found.add(elem);
			    len++;
			}
		    }
		}
		if(len == 0)
		    return null;
		tab = new Object[len];
		return found.toArray(tab);
	    }
	    XPath xpath = XPathFactory.newInstance().newXPath();
	    try {
	        nl = (NodeList) xpath.evaluate(skey,
				       node, 
				       XPathConstants.NODESET);
	    } catch(Exception x) {
		IllegalArgumentException iae = new IllegalArgumentException(x.toString());
		// When the XPath exception carries a cause, the cause's text replaces the outer text in
		// the thrown IllegalArgumentException.
		if(x.getCause() != null) {
		    iae = new IllegalArgumentException(x.getCause().toString());
		}
	        throw iae;
	    }
	    len = nl.getLength();
	    if(len == 0)
	        return null;
	    tab = new Object[len];
	    int sz = nl.getLength();
	    for(int i = 0; i < sz; i++) {
	        Node res = nl.item(i);
		short type = res.getNodeType();
		Object elem = null;
		if(type == Node.ELEMENT_NODE)
		    elem = createDomElement(res, false);
		else
		    elem = res.getNodeValue();
		if(elem instanceof DomData)
	            tab[i] = ((DomData) elem).getValue();
		else
		    tab[i] = elem;
	    }
	    // A lone match whose value is null, such as one empty element, is reported as null rather
	    // than as a one-slot array.
	    if((tab.length == 1) &&
	       (tab[0] == null)) {
	        return null;
	    }
	}
	return tab;
    }


    /**
     * Returns the wrapper for the first match in document order, or null. Unlike getXml, the
     * result here gets neither setParent nor setMetaData.
     */
    public Object getFirst(Object key) {
	Object ret = null;
	createEmptyDocument();
	synchronized(getDocument()) {
	    String skey = key.toString();
	    NodeList nl = null;
	    int len = 0;
	    if((skey.indexOf("/") == -1) &&
	       (skey.indexOf("@") == -1) &&
	       (skey.indexOf("[") == -1)) {
	        nl = node.getChildNodes();
		int sz = nl.getLength();
		for(int i = 0; i < sz; i++) {
		    Node res = nl.item(i);
		    if(res.getNodeName().equals(skey))
		         return createDomElement(res, false);
		}
	        return null;
	    }
	    XPath xpath = XPathFactory.newInstance().newXPath();
	    try {
	        nl = (NodeList) xpath.evaluate(skey,
				           node, 
				           XPathConstants.NODESET);
	    } catch(Exception x) {
		IllegalArgumentException iae = new IllegalArgumentException(x.toString());
		if(x.getCause() != null) {
		    iae = new IllegalArgumentException(x.getCause().toString());
		}
	        throw iae;
	    }
	    len = nl.getLength();
	    if(len == 0)
	        return null;
	    ret = createDomElement(nl.item(0), false);
	}
	return ret;
    }


    /**
     * Inherits the rules of getValue, so an XPath key with several matches can still yield null at
     * index 0.
     */
    public Object getFirstValue(Object key) {
	Object array = getValue(key);
	if(array == null)
	    return null;
	return Array.get(array, 0);
    }


    /**
     * Collects the names of all direct children, including non-element nodes, which DOM names such
     * as "#text"; duplicate names collapse in the HashSet.
     */
    @SuppressWarnings("unchecked")
    public Set keySet() {
	createEmptyDocument();
	HashSet set = new HashSet();
	synchronized(getDocument()) {
	    NodeList nl = node.getChildNodes();
	    int len = nl.getLength();
	    for(int i = 0; i < len; i++) {
		Node ch = nl.item(i);
	        set.add(ch.getNodeName());
	    }
	}
	return set;
    }


    public Object put(Object key, Object value) {
	Object ret = null;
	createEmptyDocument();
	synchronized(getDocument()) {
	    String skey = key.toString();
	    List lst = new ArrayList();
	    if(skey.indexOf("/") == -1) {
		// "@name" addresses an attribute of this element
		if(skey.startsWith("@")) {
		    // The old attribute value is read before the change so it can be returned.
		    String old = ((Element) this.node).getAttribute(skey.substring(1));
		    if(value == null) {
		        ((Element) this.node).removeAttribute(skey.substring(1));
		    } else {
	                ((Element) this.node).setAttribute(skey.substring(1),
				 	                   value.toString());
		    }
		    return old;
		}
	        // getElementsByTagName also finds deeper descendants, hence the parent check. Walking
	        // from the end keeps the remaining indices of the live list valid while children are
	        // removed. The first match seen is the last child, and its next sibling becomes the
	        // insertion point.
	        NodeList nl = ((Element) this.node).getElementsByTagName(skey);
	        int len = nl.getLength();
		Node before = null;
	        if(len > 0) {
		    for(int i = len - 1; i >= 0; i--) {
		        Node ch = nl.item(i);
		        if(ch != null) {
		            if(ch.getParentNode() == this.node) {
			        if(before == null)
				    before = ch.getNextSibling();
	    		        lst.add(createDomElement(ch, false));
			        this.node.removeChild(ch);
			    }
		        }
		    }
		}
	        // A null value puts one empty element of that name, so the key stays present.
	        if(value == null)
		    value = new DomDataImpl(document.createElement(skey));
		// Scalars go into a one-slot array so that the loop below handles both cases. Example:
		// put("item", new String[]{"x","y"}) on <item>1</item><other/> removes the old item,
		// inserts <item>x</item><item>y</item> before <other/>, and returns the old item's
		// wrapper.
		if(!value.getClass().isArray()) {
		    Object[] tmp = new Object[1];
		    tmp[0] = value;
		    value = tmp;
		}
		len = Array.getLength(value);
		Node nn = null;
		for(int i = 0; i < len; i++) {
		    Object o = Array.get(value, i);
		    // Null array entries are skipped and add nothing.
		    if(o != null) {
		        if(o instanceof DomElementImpl) {
			    DomElementImpl dom = (DomElementImpl) o;
	    	    	    // An adopted record marks this record as changed only when it was itself
	    	    	    // changed; any other element always counts as a change.
	    	    	    if(dom instanceof DomRecordImpl) {
				if(((DomRecordImpl) dom).isTouched())
				    touch();
			    } else {
				touch();
			    }
			    nn = adoptDomElement(dom, skey);
		        } else {
	    		    // Any other object becomes a new element whose single text child is its
	    		    // toString value.
	    		    nn = document.createElement(skey);
		            nn.appendChild(document.createTextNode(o.toString()));
			    touch();
		        }
			// Inserting before the saved sibling keeps new children where the old ones stood; with
			// no previous match they go at the end.
			if(before != null) {
			    this.node.insertBefore(nn, before);
			} else {
	    		    this.node.appendChild(nn);
			}
		    }
		}
	    } else {
	        // Example: key "a/b" splits into name "a" and rest "b", and every "a" child then
	        // receives put("b", value).
	        int slash = skey.indexOf("/");
		String name = skey.substring(0, slash);
	        DomElement[] de = (DomElement[]) get(name);
		if(de == null) {
	            de = new DomElementImpl[1];
		    de[0] = (DomMappedRecord) addRecord(name);
		}
		DomMappedRecord subr = null;
		for(int i = 0; i < de.length; i++) {
		    if(de[i] instanceof DomMappedRecord) {
		        subr = (DomMappedRecord) de[i];
		    } else {
			// A data child on the path has its value set to null, and its raw node is then wrapped
			// as a mapped record so it can take children.
			DomDataImpl dd = (DomDataImpl) de[i];
			dd.setValue(null);
	    		subr = new DomMappedRecordImpl((Node) dd.getRaw());
		    }
	            Object obj = subr.put(skey.substring(slash + 1), value);
		    // Only array results of the nested puts are gathered into lst.
		    if((obj != null) && (obj.getClass().isArray())) {
	        	int oldSz = Array.getLength(obj);
	        	for(int j = 0; j < oldSz; j++)
	    		    lst.add(Array.get(obj, j));
		    }
		}
	    }
	    if(lst.size() == 0) {
	        return null;
	    } else if(lst.size() == 1) {
	        return lst.get(0);
	    } else {
	        ret = (DomElement[]) lst.toArray(new DomElement[0]);
	    }
	}
	return ret;
    }


    /**
     * Adds a child without removing existing ones and returns the wrapper of the new node; a null
     * value delegates to addData. With "/" it recurses like put, once for each child matching the
     * first segment, and returns the result of the last recursion.
     */
    @SuppressWarnings("unchecked")
    public DomElement add(String key, Object value) {
	DomElement ret = null;
	createEmptyDocument();
	synchronized(getDocument()) {
	    if(value == null)
		return addData(key);
	    if(key.indexOf("/") == -1) {
		Node before = null;
		int len = 0;
		// With no metadata the new child is simply appended.
		if(metadata != null) {
		    // Grouping by name is active when the metadata type is 0 or the "no-group-by-name"
		    // property is unset.
		    int type = metadata.getType();
		    DomMetaDataImpl metadata = (DomMetaDataImpl) this.metadata;
		    // new element goes right after the last sibling with the same name
		    if((type == 0) ||
			(metadata.getProperty("no-group-by-name") == null)) {
	                NodeList nl = ((Element) node).getElementsByTagName(key);
	                len = nl.getLength();
	                if(len > 0) {
			    boolean didit = false;
	                    // Scanning backwards, the first direct-child match is the last one in
	                    // document order, and its next sibling is the insertion point. Example:
	                    // with <x/><y/><z/>, add("x","v") lands between x and y.
	                    for(int i = len - 1; i >= 0; i--) {
	                        Node ch = nl.item(i);
				if(ch.getParentNode() == node) {
			            before = ch.getNextSibling();
				    break;
				}
	                    }
	                }
		    }
		}
		Node nn = null;
		// Touch rules match put: an adopted record propagates only its own changed state.
		if(value instanceof DomElementImpl) {
		    DomElementImpl dom = (DomElementImpl) value;
	    	    if(dom instanceof DomRecordImpl) {
			if(((DomRecordImpl) dom).isTouched())
			    touch();
		    } else {
			touch();
		    }
		    nn = adoptDomElement(dom, key);
		} else {
	    	    nn = document.createElement(key);
		    nn.appendChild(document.createTextNode(value.toString()));
		    touch();
		}
		// A null insertion point, meaning no same-named child or a match that is the last child,
		// leads to an append.
		if(before != null) {
		    ((Element) node).insertBefore(nn, before);
		} else {
	    	    ((Element) node).appendChild(nn);
		}
		return createDomElement(nn, false);
	    }
	    int slash = key.indexOf("/");
	    String name = key.substring(0, slash);
	    DomElement[] de = (DomElement[]) get(name);
	    if(de == null) {
	        de = new DomElementImpl[1];
		de[0] = (DomMappedRecord) addRecord(name);
	    }
	    DomMappedRecordImpl subr = null;
	    for(int i = 0; i < de.length; i++) {
		if(de[i] instanceof DomMappedRecord) {
		    subr = (DomMappedRecordImpl) de[i];
		} else {
	            DomDataImpl dd = (DomDataImpl) de[i];
		    dd.setValue(null);
	            subr = new DomMappedRecordImpl((Node) dd.getRaw());
		}
	        value = subr.add(key.substring(slash + 1), value);
	    }
	    ret = (DomElement) value;
	}
	return ret;
    }


    /**
     * Bulk insertion is not offered; callers must use put once for each key.
     */
    public void putAll(Map t) {
        throw new UnsupportedOperationException();
    }


    /**
     * Returns null for a null key or when nothing is removed; otherwise it returns the removed
     * wrapper or an array of them. touch runs only when something was removed.
     */
    public Object remove(Object key) {
        Object ret = null;	
	if(key == null)
	    return null;
	createEmptyDocument();
	ArrayList lst = new ArrayList();
	synchronized(getDocument()) {
	    // A DomElement key removes that exact node, found by isSameNode among descendants carrying
	    // its name, and the search stops at the first hit.
	    if(key instanceof DomElement) {
		Node rm = (Node) ((DomElementImpl) key).getRaw();
		String skey = rm.getNodeName();
	        NodeList nl = ((Element) node).getElementsByTagName(skey);
	        int len = nl.getLength();
	        for(int i = 0; i < len; i++) {
		    Node ch = nl.item(i);
		    if(ch != null) {
		        if(ch.isSameNode(rm)) {
			    lst.add(createDomElement(ch, false));
			    ((Element) node).removeChild(ch);
			    break;
			}
		    }
	        }
	    } else {
	        String skey = key.toString();
	        NodeList nl = ((Element) node).getElementsByTagName(skey);
	        int len = nl.getLength();
	        // Matches are collected before any removal, because removing during this loop would
	        // shift the live NodeList; only direct children qualify.
	        for(int i = 0; i < len; i++) {
            	    Node ch = nl.item(i);
	            if((ch != null) && (ch.getParentNode() == node))
		        lst.add(createDomElement(ch, false));
	        }
	        int sz = lst.size();
	        for(int i = 0; i < sz; i++) {
		    DomElementImpl de = (DomElementImpl) lst.get(i);
	            this.node.removeChild((Node) de.getRaw());
	        }
	    }
	    if(lst.size() == 0) {
	        return null;
	    } else {
		touch();
		if(lst.size() == 1) {
	            return lst.get(0);
		} else {
	            ret = (DomElement[]) lst.toArray(new DomElement[0]);
	        }
	    }
	}
	return ret;
    }


    /**
     * Returns wrappers of all direct children in document order in a new list, so adding or
     * removing list items leaves the DOM unchanged.
     */
    @SuppressWarnings("unchecked")
    public Collection values() {
	ArrayList l = new ArrayList();
	createEmptyDocument();
	synchronized(getDocument()) {
	    NodeList nl = node.getChildNodes();
	    int sz = nl.getLength();
	    for(int i = 0; i < sz; i++) {
		Node ch = nl.item(i);	
	        DomElement el = createDomElement(ch, false);
	        if(el != null) {
	    	    l.add(el);
		    if(el instanceof DomData)
			((DomDataImpl) el).setParent(this);
		}
	    }
	}
	return l;
    }


    /**
     * Builds an indexed view over the same node with this record's metadata, so both views read
     * the same children.
     */
    public DomIndexedRecord getIndexedRecord() {
	DomIndexedRecordImpl rec = null;
	createEmptyDocument();
	synchronized(getDocument()) {
	    rec = new DomIndexedRecordImpl(node);
	    rec.setMetaData(getMetaData());
	}
	return rec;
    }
    

    /**
     * Command-line timing driver: loads the file named by args[0], parses it into a record with
     * default metadata, and reports load, parse and GC times on standard error.
     */
    public static void main(String [] args) throws Exception {
	DomMappedRecordImpl rec = new DomMappedRecordImpl();
	rec.setMetaData(new DomMetaDataImpl());
	long t = System.currentTimeMillis();
	byte[] buff = FileContent.getContent(args[0]);
	System.err.println(buff.length + " bytes load in "
			 + (System.currentTimeMillis() - t) + " ms");
	t = System.currentTimeMillis();
	rec.parse(buff);
	System.err.println("parse in "
			 + (System.currentTimeMillis() - t) + " ms");
	t = System.currentTimeMillis();
	// The byte buffer is dropped before System.gc() so that the timed collection can reclaim it.
	buff = null;
	System.gc();
	System.err.println("GC in "
			 + (System.currentTimeMillis() - t) + " ms");
	t = System.currentTimeMillis();

	// rec is non-null here, so the run ends after printing the attribute selected by the XPath
	// path and then the whole record.
	if(rec != null) {
System.err.println("PATIENT " + rec.getFirstValue("evenementPatient/enregistrementPatient/@action"));
System.err.println(rec);
	    return;
	}

	if(rec != null) {
    System.err.println(rec.assemble());
    Object val = rec.get("patient");
    DomElement[] nodes = (DomElement[]) val;
    DomMappedRecord adr = (DomMappedRecord) nodes[0];
    val = adr.get("address[country=\"2-BIS pays\"]");
    if(val != null) {
	    	nodes = (DomElement[]) val;
	    	for(int i = 0; i < nodes.length; i++) {
			System.err.println("FOUND :" + nodes[i]);
			adr.remove(nodes[i]);
	    	}
    System.err.println(rec.assemble());
    } else {
    System.err.println("NOTHING FOUND");
    }

    	
	    return;
	}

	DomMetaData md = rec.getMetaData();
	md.putProperty("cdata-encoding", "true");
	Iterator it = rec.entrySet().iterator();
	while(it.hasNext()) {
	    Map.Entry ent = (Map.Entry) it.next();
	    Object val = ent.getValue();
	    if(val instanceof DomDataImpl) {
	        System.err.println(((DomDataImpl) val).getName());
		continue;
	    } else {
		String name = ((DomElement) val).getElementName();
	        System.err.println(name + " : " + ((DomMappedRecordImpl) val).size());
	        if("ARTICLE_LIST".equals(name)) {
		    Iterator it2 = ((DomMappedRecordImpl) val).values().iterator();
		    while(it2.hasNext()) {
		        String fileName = "" + System.currentTimeMillis();
			try {
		    	    DomMappedRecordImpl articleList = (DomMappedRecordImpl) it2.next();
			    name = articleList.getElementName();
		    	    System.err.println("\t" + name);
		    	    DomDataImpl image = (DomDataImpl) articleList.getFirst("IMAGE_INFO/IMAGE_BINARYDATA");
			    if(image != null) {
			        String binary = (String) image.getValue();
			        image.setValue(fileName);
	    		        FileOutputStream fos = new FileOutputStream("IMG/" + fileName + ".dat");
	    		        fos.write(binary.getBytes());
		 		fos.flush();
		 		fos.close();
			    }
			} catch(Throwable tt) {
			tt.printStackTrace();
			} finally {
		        System.gc();
			}
		    }
		}
	    }
	}
	System.err.println("list in "
			 + (System.currentTimeMillis() - t) + " ms");
	t = System.currentTimeMillis();
	String ass = (String) rec.assemble();
	try {
	    FileOutputStream fos = new FileOutputStream("no_img.xml");
	    fos.write(ass.getBytes());
	    fos.flush();
	    fos.close();
	} catch(Throwable tt) {
	    tt.printStackTrace();
	}	    
	System.err.println("assembled in "
			 + (System.currentTimeMillis() - t) + " ms : "
			 + ass.length()); 
	t = System.currentTimeMillis();

	if((t != 0) || (ass != null))
	    return;

	DomMappedRecord mod = (DomMappedRecord)
			rec.addRecord("module");
	mod.put("connector", null);
	rec.put("hello", "world");
	System.out.println(rec.toString() + " SIZE:" + rec.size());

	rec.printContent(rec);

	DomIndexedRecord ind = rec.getIndexedRecord();
	List sub = ind.subList(1,3);
	int size = sub.size();
	System.out.println("SUB-SIZE:" + size);
	ListIterator lit = ind.subList(1,3).listIterator();
	while(lit.hasNext()) {
	    DomElement el = (DomElement) lit.next();
	    System.out.println(el);
	}
	System.err.println("INDEX-OF world:" + ind.indexOf("world"));

	for(int i = 0; i < size; i++) {
	    System.out.print("ITEM:" + i + "\t");
	    System.out.println(sub.get(i));
	}

    }


    /**
     * Walks mapped records depth-first through values() and prints each data leaf on standard
     * output; elements of any other kind are ignored.
     */
    void printContent(DomElement e) {
	if(e instanceof DomMappedRecord) {
	    Iterator it = ((DomMappedRecord) e).values().iterator();
	    while(it.hasNext())
		printContent((DomElement) it.next());
	} else if(e instanceof DomData) {
	    System.out.println(e);
	}
    }

}
