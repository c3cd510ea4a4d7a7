/*
 * Wraps one W3C DOM node so it can be read and changed as a record element, with attribute access,
 * element renaming and detaching. The static helpers classify a node as data or record, build the
 * matching wrapper, and clear child values or attributes. Each DOM access locks the node's owner
 * document, which is cached in the document field. getDocument() and setRaw() keep that cache in
 * step with node.
 */
package zenvizo.record;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import zenvizo.record.cci.DomElement;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * mutually exclusive: text and contained elements
 * data elements: element, text or cdata
 * non-terminal elements: element containing element(s)
 */
public class DomElementImpl
                              implements DomElement, Serializable
{
  static final long serialVersionUID = 8621628234033970624L;
  /**
   * Element kinds returned by getElementType; 0 is returned for a null node or a text node.
   */
  static final int DATA = 1;
  static final int RECORD = 2;
  Node node;
  /**
   * Transient, so it is empty after deserialization and getDocument() fills it again from node.
   */
  transient Document document;

  public void setAttributes(Properties p)
  {
    // Locking the owner document keeps wrappers of the same tree from touching it at the same
    // time.
    synchronized(getDocument())
    {
      try
      {
        Enumeration e = p.propertyNames();
        while(e.hasMoreElements())
        {
          String name = (String)e.nextElement();
          ((Element)node).setAttribute(name, p.getProperty(name));
        }
      }
      catch(DOMException x)
      {
        // DOM failures such as an illegal attribute name are rethrown as IllegalArgumentException.
        throw new IllegalArgumentException(x.toString());
      }
    }
  }

  public Properties getAttributes()
  {
    return getAttributes(node);
  }

  static Properties getAttributes(Node nd)
  {
    Properties p = null;
    synchronized(nd.getOwnerDocument())
    {
      NamedNodeMap attrs = nd.getAttributes();
      // Returns null rather than an empty Properties when the node has no attributes.
      int len = (attrs != null ? attrs.getLength() : 0);
      if(len != 0)
      {
        p = new Properties();
        for(int i=0; i < len; ++i)
        {
          Attr at = (Attr)attrs.item(i);
          String name = at.getName();
          // Drops the "xmd-" prefix, so "xmd-id" is stored as "id"; if both forms exist, whichever
          // comes later in the map overwrites the other.
          if(name.startsWith("xmd-"))
            name = name.substring(4);
          p.put(name, at.getValue());
        }
      }
    }
    return p;
  }

  public void setAttribute(String name, String val)
  {
    synchronized(getDocument())
    {
      try
      {
        // A null value removes the attribute instead of setting it.
        if(val != null)
          ((Element)node).setAttribute(name, val);
        else
          ((Element)node).removeAttribute(name);
      }
      catch(DOMException x)
      {
        throw new IllegalArgumentException(x.toString());
      }
    }
  }

  public String getAttribute(String name)
  {
    synchronized(getDocument())
    {
      // A name without "@" is a plain attribute lookup; a name with "@" is evaluated as an XPath
      // expression relative to node, such as "child/@id".
      if(name.indexOf("@") == -1)
      {
        NamedNodeMap attrs = node.getAttributes();
        Attr at = (Attr)attrs.getNamedItem(name);
        if(at != null)
          return at.getValue();
        // Falls back to the prefixed form, so asking for "id" also finds "xmd-id".
        if(!name.startsWith("xmd-"))
        {
          at = (Attr)attrs.getNamedItem("xmd-"+name);
          if(at != null)
            return at.getValue();
        }
        return null;
      }
      XPath xpath = XPathFactory.newInstance().newXPath();
      try
      {
        NodeList nl = (NodeList)xpath.evaluate(name,
                                   node, XPathConstants.NODESET);
        if(nl.getLength() == 0)
          return null;
        // Only the first match's value is returned when the expression selects several nodes.
        return nl.item(0).getNodeValue();
      }
      catch(Exception x)
      {
        throw new IllegalArgumentException(x.toString());
      }
    }
  }

  Document getDocument()
  {
    if(document == null)
      document = node.getOwnerDocument();
    return document;
  }

  protected void getDocument(Node start)
  {
    if(document == null)
      document = start.getOwnerDocument();
  }

  public synchronized String getElementName()
  {
    // Returns null once empty() has cleared node.
    if(node == null)
      return null;
    synchronized(getDocument())
    {
      if(node != null)
        return node.getNodeName();
    }
    return null;
  }

  static Document getRootDocument(Node start)
  {
    return start.getOwnerDocument();
  }

  Object getRaw()
  {
    return node;
  }

  void setRaw(Object n)
  {
    node = (Node)n;
    // Clears the cache so the owner document is read again from the new node.
    document = null;
    if(n != null)
      getDocument(node);
  }

  static DomElement createDomElement(Node node, boolean indexed)
  {
    if(node == null)
      return null;
    synchronized(node.getOwnerDocument())
    {
      // Text nodes get no wrapper. A node with no children or a single text or CDATA child becomes
      // data, as in <a>x</a>. Anything else, such as <a><b/></a>, becomes an indexed or mapped
      // record with metadata.
      if(node.getNodeType() == Node.TEXT_NODE)
        return null;
      NodeList nl = node.getChildNodes();
      int len = nl.getLength();
      if(len == 0)
        return new DomDataImpl(node);
      if(len == 1)
      {
        Node ch = nl.item(0);
        int type = ch.getNodeType();
        if(type == Node.CDATA_SECTION_NODE || type == Node.TEXT_NODE)
          return new DomDataImpl(node);
      }
      DomRecordImpl newRec = null;
      if(indexed)
        newRec = new DomIndexedRecordImpl(node);
      else
        newRec = new DomMappedRecordImpl(node);
      DomMetaDataImpl md = new DomMetaDataImpl(node);
      newRec.setMetaData(md);
      return newRec;
    }
  }

  /**
   * Applies the same rules as createDomElement but returns DATA or RECORD instead of a wrapper.
   */
  static int getElementType(Node node)
  {
    if(node == null)
      return 0;
    synchronized(node.getOwnerDocument())
    {
      if(node.getNodeType() == Node.TEXT_NODE)
        return 0;
      NodeList nl = node.getChildNodes();
      int len = nl.getLength();
      if(len == 0)
        return DATA;
      if(len == 1)
      {
        Node ch = nl.item(0);
        int type = ch.getNodeType();
        if(type == Node.CDATA_SECTION_NODE || type == Node.TEXT_NODE)
          return DATA;
      }
      return RECORD;
    }
  }

  static void clearNode(Node node)
  {
    synchronized(node.getOwnerDocument())
    {
      NodeList nl = node.getChildNodes();
      int len = nl.getLength();
      // Runs the original child count times and always removes item(0).
      for(int i=0; i < len; ++i) // the live list shifts down after each removal
      {
        node.removeChild(nl.item(0));
      }
    }
  }

  // also removes duplicate children
  static void clearValues(Node node)
  {
    // Data nodes lose their single text child. For records, the first child of each name is
    // cleared recursively and later children with the same name are removed, so
    // <r><a>1</a><a>2</a><b>3</b></r> becomes <r><a/><b/></r>. Because len is fixed, indexes past
    // the shrunken list return null and are skipped.
    synchronized(node.getOwnerDocument())
    {
      NodeList nl = node.getChildNodes();
      int len = nl.getLength();
      int type = getElementType(node);
      if(type == DATA)
      {
        Node ch = nl.item(0);
        if(ch != null)
          node.removeChild(ch);
      }
      else if(type == RECORD)
      {
        Map cleared = new HashMap();
        for(int i=0; i < len; ++i)
        {
          Node ch = nl.item(i);
          if(ch != null)
          {
            String nn = ch.getNodeName();
            if(cleared.get(nn) != null)
            {
              node.removeChild(ch);
              --i; // the live list shifted down
            }
            else
            {
              clearValues(ch);
              cleared.put(nn, nn);
            }
          }
        }
      }
    }
  }

  static void clearAttributes(Node node)
  {
    synchronized(node.getOwnerDocument())
    {
      NamedNodeMap attrs = node.getAttributes();
      int len = (attrs != null ? attrs.getLength() : 0);
      if(len > 0)
      {
        // Names are collected first because removing from the live map would shift the indexes.
        String[] an = new String[len];
        for(int i=0; i < len; ++i)
        {
          Attr at = (Attr)attrs.item(i);
          an[i] = at.getName();
        }
        for(int i=0; i < len; ++i)
          ((Element)node).removeAttribute(an[i]);
      }
    }
  }

  /**
   * Only detaches this wrapper; the DOM tree is left unchanged.
   */
  public void empty()
  {
    document = null;
    this.node = null;
  }

  public void renameElement(String newName)
  {
    if(node == null)
      return;
    synchronized(getDocument())
    {
      // Renames without a namespace; document was set by the getDocument() call above.
      document.renameNode(node, null, newName);
    }
  }
}
