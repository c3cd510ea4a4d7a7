/*
 * Wraps one DOM element as a record data field, or holds a value before any element exists. A
 * field created detached keeps its value in a Java field; setName then creates the element, moves
 * the pending value into it and appends it to the stored parent node. Values live in the DOM as a
 * single text node or as child nodes moved in from another record. Reading returns either that
 * text or a wrapper around complex content. Work on the DOM is synchronized on the owning
 * Document, and changes call touch on the owning record set through setParent.
 */
package zenvizo.record;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Properties;

import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomRecord;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DomDataImpl extends DomElementImpl
    implements DomData, Serializable {

    /**
     * domParent is the record notified of changes, parent is the DOM node new elements are
     * appended to, and value holds content only while no element exists.
     */
    DomRecordImpl domParent;
    Node parent;
    Object value;

    /**
     * The parent node is read once at construction; a null node leaves the field detached with no
     * parent.
     */
    DomDataImpl (Node el) {
        node = el;
        if (el == null) return;
        synchronized (node.getOwnerDocument()) {
            parent  = node.getParentNode();
        }
    }

    /**
     * Creates a detached field whose element is built later by setName under par.
     */
    DomDataImpl(Node par, boolean flag) {
        parent = par;
    }

    /**
     * Set name of data field in DOM
     * @param n   the field (tag) name
     */

    @Override
    public void setName(String n) {

        getDocument(parent);

        // An existing element is renamed in place with no namespace. Otherwise an element is
        // created, filled with the pending value, and only then appended to the parent.
        synchronized (getDocument()) {
            if (node != null) {
                document.renameNode(node, null, n);
            }
            else {
                node = document.createElement(n);
                if (value != null) {
                    setValue(value);
                    value = null;
                }

                parent.appendChild(node);
            }
            if (domParent != null)
                domParent.touch();
        }
    }


    @Override
    public String getName() {
        if (node != null) {
            synchronized (getDocument()) {
                return node.getNodeName();
            }
        }
        else
            return null;
    }
    
    /**
     * Set the data expressed as a DomData or String to DOM
     *
     * @param d   the new value: a DomData, a DomRecord or any object stored as text
     * @return    the old data
     */

    @Override
    public Object setValue(Object d) {

        // While detached, the value is only remembered and the previous pending value is returned.
        Object old = null;
        if (node == null) {
            old = value;
            value = d;
            return old;
        }

        synchronized (getDocument()) {

            if (d == null) {
                old = getValue();
                clearNode(node);
                if (domParent != null)
                    domParent.touch();
            }

            else {
                old = getValue();
                NodeList nl = node.getChildNodes();
                // Existing children are removed through the null branch first, so a new value
                // replaces content rather than adding to it.
                if (nl.getLength()>0) setValue(null);

                if (d instanceof DomData) {
                    d = ((DomData)d).getValue();
                }

                // Children of the other record's node are moved, not copied. appendChild takes
                // each one out of its source, so item(0) is always the next remaining child, and
                // len is read up front. The source record is left empty.
                if (d instanceof DomRecord) {
                    Node content = (Node)((DomElementImpl)d).getRaw();
                    NodeList cnl = content.getChildNodes();
                    int len = cnl.getLength();
                    for (int i=0; i < len; i++) 
                        node.appendChild(cnl.item(0));
                }
                else if (d instanceof DomData) {
                    setValue(((DomData)d).getValue());
                }
                else {
                    getDocument(parent);
                    String text = d.toString();
                    node.appendChild(document.createTextNode(text));
                }
                
                if (domParent != null)
                    domParent.touch();
            }
        }

        return (old);
    }
    
    /**
     * Get the data from DOM as a String or expressed as a DomData
     *
     * @return    object representing data.
     *
     */

    @Override
    public Object getValue() {
        
        if (node == null)
            return value;

        synchronized (getDocument()) {
            NodeList nl = node.getChildNodes();
            int len = nl.getLength();
            if (len == 0) 
                return null;

            if (len == 1) {
                Node ch =nl.item(0); 
                int type = ch.getNodeType();
                if (type == Node.CDATA_SECTION_NODE ||
                    type == Node.TEXT_NODE) {
                    return ch.getNodeValue();
                }
            }
        }
        return createDomElement(node, false);
    }

    /**
     * Return String value of element DOM
     *
     * @return String value of element
     **/

    static String getValue(Node nd) {
        if (nd == null) return null;

        synchronized (nd.getOwnerDocument()) {
            NodeList nl = nd.getChildNodes();
            int len = nl.getLength();
            
            if (len == 0) 
                return null;
            if (len == 1) {
                Node ch =nl.item(0); 
                int type = ch.getNodeType();
                if (type == Node.CDATA_SECTION_NODE ||
                    type == Node.TEXT_NODE) {
                    return ch.getNodeValue();
                }
            }
        }
        return null;
    }
    
    /**
     * Clone a Data instance
     *
     * @return    reference to the clone
     */

    @Override
    public Object clone() {
        // An attached field is copied as a deep clone of its element. The clone has no parent
        // node, so the new wrapper's parent is null until it is inserted somewhere. A detached
        // field gives another detached field with the same parent and pending value.
        synchronized (getDocument()) {
            if (node != null)
                return  new DomDataImpl(node.cloneNode(true));
        }
        // Here if this is not attached
        
        DomData nn = new DomDataImpl(parent, true);
        if (getName() != null)
            nn.setName(getName());
        nn.setValue(value);
        return nn;
    }


    /**
     * Return human readable form of element.
     *
     * @return String value of the element
     */

    @Override
    public String toString() {
    
        // Detached fields print with "?" as the tag. Attached ones print the node name, the
        // identity hash and every attribute, as an empty tag when there is no value.
        StringBuffer sb = new StringBuffer();
        synchronized (getDocument()) {
            if (node == null) {
                sb.append("<? hash=\"");
                sb.append(Integer.toString(hashCode()));
                sb.append('\"');
                if (getValue() == null) 
                    sb.append("/>");
                else 
                    sb.append(">").append(getValue().toString()).append("</?>");
                
            }
            else {
                sb.append("<").append(node.getNodeName()).append(" hash=\"");
                sb.append(Integer.toString(hashCode())).append("\"");
                Properties p = getAttributes();
                if (p != null) {
                    Enumeration e = p.propertyNames();
                    while(e.hasMoreElements()) {
                        sb.append(' ');
                        String name = (String)e.nextElement();
                        sb.append(name).append("=\"");
                        sb.append(p.getProperty(name)).append("\"");
                    }
                }
                if (getValue() == null) 
                    sb.append(" />");
                else 
                    sb.append(">").append(getValue().toString()).append("</").append(node.getNodeName()).append(">");
            }
        }

        return sb.toString();
    }

    /**
     * Sets the record that every later change in this field calls touch on.
     */
    void setParent(DomRecordImpl dp) {
        domParent = dp;
    }
}
