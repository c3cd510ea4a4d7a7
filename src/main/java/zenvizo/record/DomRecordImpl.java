package zenvizo.record;

import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordAssembler;
import zenvizo.record.cci.RecordParser;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The base of the DOM records: a record is an element of a DOM document,
 * described by its DomMetaData (type, parser, assembler, validator, the XML
 * structure of an empty record). Parsing and assembling are handed to the
 * RecordParser and RecordAssembler classes that the metadata names (the XML
 * ones by default). Fields that received a value are marked touched
 * (xmd-touched="true"), with the records that hold them.
 */
public abstract class DomRecordImpl extends DomElementImpl implements DomRecord, Serializable
{
  static final long serialVersionUID = -2437264802377045581L;

  DomMetaData metadata;
  String recordName;
  String recordShortDescription;
  long lastModified;
  /** the XML of the record while it is serialized without its DOM */
  String serialized;
  transient Node savedNode;
  transient DataEngineImpl dataEngine;

  DomRecordImpl()
  {
  }

  DomRecordImpl(Node n)
  {
    setRaw(n);
  }

  // metadata and names

  public void setMetaData(DomMetaData md) { metadata = md; }
  public DomMetaData getMetaData() { return metadata; }

  public DomMetaData createMetaData()
  {
    if (metadata == null)
      metadata = new DomMetaDataImpl();
    return metadata;
  }

  public void setRecordName(String name)
  {
    recordName = name;
    if (node instanceof Element && name != null && !name.equals(node.getNodeName()))
      ((Element)node).setAttribute("xmd-recordName", name);
  }

  public String getRecordName()
  {
    if (recordName != null)
      return recordName;
    return node == null ? null : getRecordName(node);
  }

  /**
   * @return the record name of an element: its xmd-recordName, else its name
   */
  static String getRecordName(Node n)
  {
    if (n instanceof Element)
    {
      String rn = ((Element)n).getAttribute("xmd-recordName");
      if (rn != null && rn.length() > 0)
        return rn;
    }
    return n.getNodeName();
  }

  public void setRecordShortDescription(String d) { recordShortDescription = d; }
  public String getRecordShortDescription() { return recordShortDescription; }

  public void setLastModified(long t) { lastModified = t; }
  public long getLastModified() { return lastModified; }

  /**
   * gives the record the data engine that its parsers use for sub records
   */
  public void setDataEngine(DataEngineImpl de) { dataEngine = de; }

  // document

  static Document newDocument()
  {
    try
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      return f.newDocumentBuilder().newDocument();
    }
    catch (Exception x)
    {
      throw new IllegalStateException(x.toString());
    }
  }

  void createEmptyDocument()
  {
    createEmptyDocument(true);
  }

  /**
   * gives the record its DOM when it has none: the one it was serialized
   * with, else the XML structure of its metadata, else an empty element
   * named after the record
   * @param resolve replace the included records by their definition
   */
  void createEmptyDocument(boolean resolve)
  {
    if (node != null)
    {
      getDocument();
      return;
    }
    try
    {
      if (serialized != null)
      {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        setRaw(f.newDocumentBuilder().parse(new InputSource(new StringReader(serialized))).getDocumentElement());
        serialized = null;
        return;
      }
      if (metadata instanceof DomMetaDataImpl && metadata.getXmlStructure() != null)
      {
        setRaw(((DomMetaDataImpl)metadata).getDomStructure(resolve));
        return;
      }
    }
    catch (Exception x)
    {
      IllegalArgumentException iax = new IllegalArgumentException(getRecordName() + ": " + x);
      iax.initCause(x);
      throw iax;
    }
    Document doc = newDocument();
    Element root = doc.createElement(recordName != null ? recordName : "record");
    doc.appendChild(root);
    setRaw(root);
  }

  public Element getDomElement()
  {
    createEmptyDocument();
    return (Element)node;
  }

  // structure

  public DomData addData(String name)
  {
    createEmptyDocument();
    synchronized (getDocument())
    {
      Element e = document.createElement(name);
      node.appendChild(e);
      DomDataImpl dd = new DomDataImpl(e);
      dd.setParent(this);
      return dd;
    }
  }

  public DomRecord addRecord(String name)
  {
    createEmptyDocument();
    synchronized (getDocument())
    {
      Element e = document.createElement(name);
      node.appendChild(e);
      DomRecordImpl r = (this instanceof DomMappedRecordImpl) ? (DomRecordImpl)new DomMappedRecordImpl(e)
                                                             : new DomIndexedRecordImpl(e);
      r.setMetaData(metadata);
      return r;
    }
  }

  /**
   * @return the node of the element to put into this record: the same node
   * when it belongs to this document, a copy otherwise; renamed to name
   */
  Node adoptDomElement(DomElementImpl dom, String name)
  {
    createEmptyDocument();
    Node n = (Node)dom.getRaw();
    if (n == null)
    {
      n = document.createElement(name != null ? name : ((DomData)dom).getName());
      Object v = ((DomData)dom).getValue();
      if (v != null)
        n.appendChild(document.createTextNode(v.toString()));
    }
    else if (n.getOwnerDocument() != document)
    {
      n = document.importNode(n, true);
    }
    if (name != null && !name.equals(n.getNodeName()))
      n = document.renameNode(n, null, name);
    dom.setRaw(n);
    return n;
  }

  /**
   * @return a copy of the child for this record's document
   */
  Node cloneChild(Node parent, Node child)
  {
    createEmptyDocument();
    return cloneChild(document, null, (Element)child, true, false);
  }

  /**
   * copies an element into a document
   * @param parent where to append the copy, or null
   * @param untouch remove the touched marks of the copy
   */
  static Node cloneChild(Document doc, Node parent, Element elem, boolean deep, boolean untouch)
  {
    Node copy = elem.getOwnerDocument() == doc ? elem.cloneNode(deep) : doc.importNode(elem, deep);
    if (untouch)
      untouch(copy);
    if (parent != null)
      parent.appendChild(copy);
    return copy;
  }

  // touched marks

  public void touch()
  {
    createEmptyDocument();
    touch(node);
  }

  /**
   * marks the element and the elements that hold it as touched
   */
  static void touch(Node n)
  {
    for (Node p = n; p instanceof Element; p = p.getParentNode())
    {
      if ("true".equals(((Element)p).getAttribute("xmd-touched")))
        break;
      ((Element)p).setAttribute("xmd-touched", "true");
    }
  }

  /**
   * marks a node as touched in the records of a type other than XML
   */
  static void touch(Node n, int type)
  {
    if (type != DomMetaData.XML)
      touch(n instanceof Element ? n : n.getParentNode());
  }

  public boolean isTouched()
  {
    return node != null && isTouched(node);
  }

  static boolean isTouched(Node n)
  {
    return (n instanceof Element) && "true".equals(((Element)n).getAttribute("xmd-touched"));
  }

  static void untouch(Node n)
  {
    if (n instanceof Element)
      ((Element)n).removeAttribute("xmd-touched");
    NodeList nl = n.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++)
      untouch(nl.item(i));
  }

  public void clearValues()
  {
    createEmptyDocument();
    synchronized (getDocument())
    {
      clearValues(node);
      untouch(node);
    }
  }

  public boolean isEmpty()
  {
    return size() == 0;
  }

  /**
   * @return the number of elements of the record
   */
  public int size()
  {
    createEmptyDocument();
    synchronized (getDocument())
    {
      int n = 0;
      NodeList nl = node.getChildNodes();
      for (int i = 0; i < nl.getLength(); i++)
        if (nl.item(i) instanceof Element)
          n++;
      return n;
    }
  }

  // parse, assemble, validate

  static Object create(String className)
  {
    try
    {
      return Class.forName(className).newInstance();
    }
    catch (Exception x)
    {
      throw new IllegalArgumentException(className + ": " + x);
    }
  }

  public void parse(String data)
  {
    parseData(data);
  }

  public void parse(byte[] data)
  {
    parseData(data);
  }

  /**
   * parses the data into the record, by the parser of its metadata
   * @throws IllegalArgumentException if the data does not fit the record
   */
  void parseData(Object data)
  {
    createEmptyDocument();
    String pn = metadata == null ? null : metadata.getParser();
    RecordParser parser = (RecordParser)create(pn == null ? XmlParser.class.getName() : pn);
    Properties p = null;
    if (dataEngine != null && !(parser instanceof XmlParser)) // the XML parser keeps its properties in the metadata
    {
      p = new Properties();
      p.put("data-engine", dataEngine);
    }
    try
    {
      if (!parser.parse(data, this, p))
        throw new IllegalArgumentException(getRecordName() + ": cannot parse a " + (data == null ? null : data.getClass().getName()));
    }
    catch (ParseException x)
    {
      IllegalArgumentException iax = new IllegalArgumentException(getRecordName() + ": " + x.getMessage());
      iax.initCause(x);
      throw iax;
    }
  }

  /**
   * @return the message of the record (a String or bytes), by the assembler of its metadata
   */
  public Object assemble()
  {
    createEmptyDocument();
    String an = metadata == null ? null : metadata.getAssembler();
    RecordAssembler assembler = (RecordAssembler)create(an == null ? XmlAssembler.class.getName() : an);
    return assembler.assemble(this, null, null);
  }

  /**
   * @return the record as XML text, whatever its type
   */
  public String toXml()
  {
    createEmptyDocument();
    return (String)new XmlAssembler().assemble(this, null, null);
  }

  /**
   * reads the record from XML text
   */
  public void parseXml(InputStream in)
  {
    createEmptyDocument();
    try
    {
      new XmlParser().parse(in, this, null);
    }
    catch (ParseException x)
    {
      IllegalArgumentException iax = new IllegalArgumentException(getRecordName() + ": " + x.getMessage());
      iax.initCause(x);
      throw iax;
    }
  }

  /**
   * validates the record by the validator of its metadata, when its
   * "validate" property is true
   */
  public void validate()
    throws ParseException
  {
    createEmptyDocument();
    DomIndexedRecord ir = (this instanceof DomIndexedRecord) ? (DomIndexedRecord)this
                                                            : ((DomMappedRecordImpl)this).getIndexedRecord();
    ValidatorWrap.validateRecord(ir, new Properties(), false);
  }

  /**
   * @return the record as indented XML with its metadata attributes, for reading
   */
  public String display()
  {
    createEmptyDocument();
    return serialize(node, true);
  }

  static String serialize(Node n, boolean indent)
  {
    try
    {
      javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      if (indent)
        t.setOutputProperty(OutputKeys.INDENT, "yes");
      StringWriter sw = new StringWriter();
      t.transform(new DOMSource(n), new StreamResult(sw));
      return sw.toString();
    }
    catch (Exception x)
    {
      throw new IllegalStateException(x.toString());
    }
  }

  /**
   * keeps the current DOM of the record as the XML structure of its metadata
   */
  public void recordStructure()
  {
    createEmptyDocument();
    createMetaData().setXmlStructure(serialize(node, false));
  }

  // clone and merge

  public Object clone()
  {
    try
    {
      DomRecordImpl r = (DomRecordImpl)super.clone();
      if (node != null)
      {
        Document d = newDocument();
        Node n = d.importNode(node, true);
        d.appendChild(n);
        r.setRaw(n);
      }
      if (metadata != null)
        r.metadata = (DomMetaData)metadata.clone();
      return r;
    }
    catch (CloneNotSupportedException x)
    {
      throw new InternalError(x.toString());
    }
  }

  /**
   * @return a copy of the record, to fill as another occurrence of it
   */
  public Object cloneStructure()
  {
    return clone();
  }

  /**
   * puts the content of the result document into the destination document
   */
  static void merge(Document dst, Document dst2, Document res, int type)
  {
    Element target = dst.getDocumentElement();
    Element from = res.getDocumentElement();
    clearNode(target);
    NamedNodeMap atts = from.getAttributes();
    for (int i = 0; i < atts.getLength(); i++)
    {
      Attr a = (Attr)atts.item(i);
      target.setAttribute(a.getName(), a.getValue());
    }
    NodeList nl = from.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++)
      target.appendChild(dst.importNode(nl.item(i), true));
    if (type != DomMetaData.XML)
      touch(target);
  }

  // serialization

  /**
   * keeps the record as XML text, not as DOM, until afterSerialization
   */
  public void beforeSerialization()
  {
    if (node != null)
    {
      serialized = serialize(node, false);
      savedNode = node;
      node = null;
      document = null;
    }
  }

  public void afterSerialization()
  {
    if (savedNode != null)
    {
      setRaw(savedNode);
      savedNode = null;
      serialized = null;
    }
  }

  public String toString()
  {
    if (node == null && serialized == null && metadata == null)
      return "<" + recordName + "/>";
    return toXml();
  }
}
