/*
 * Holds the metadata of a DOM record: a numeric type, two keys, the class names of a parser, an
 * assembler and a validator, and the raw XML structure text. Any other properties go in the
 * inherited Hashtable. Values come in from "xmd-" prefixed attributes, either on a given node (the
 * constructor) or on the root element that getDomStructure parses from the structure text.
 * addAttributes writes them back out as attributes. setType fills in a default parser and
 * assembler only while no parser is set, so calling setParser before or after setType gives
 * different results.
 */
package zenvizo.record;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import zenvizo.record.cci.DomMetaData;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 
 * This class implements the DomMetaData interface.
 * 
 * @see DomMetaData
 * 
 */

public class DomMetaDataImpl extends Hashtable 
  implements DomMetaData, Serializable {

  static final long serialVersionUID = -4330390669072845295L;

  /**
   * Record type; setType accepts only 0 to 5, and 0 means untyped, so no defaults are filled and
   * no touching is done.
   */
  int type;
  String recordKey;
  String key;
  String parser;
  String assembler;
  String validator;
  /**
   * Raw XML text that getDomStructure parses each time it is called.
   */
  String xmlStructure;

  public DomMetaDataImpl() { }

  /**
   * Only attributes named "xmd-..." are read, with the four-character prefix removed. Known names
   * go to fields, "delimiter" is split into a String array, "touched" is dropped, and any other
   * name is stored as a String in the table. Because setType checks parser, xmd-type="1" sets the
   * Delimiter defaults unless an xmd-parser attribute was handled earlier in the attribute map's
   * order.
   */
  DomMetaDataImpl(Node node) {
    if (node == null)
      return;
    NamedNodeMap attrs = node.getAttributes();
    int len = attrs != null ? attrs.getLength() : 0;
    if (len == 0)
      return;
    for (int i = 0; i < len; i++) {
      Attr at = (Attr)attrs.item(i);
      String pn = at.getName();
      if (pn.startsWith("xmd-")) {
        pn = pn.substring(4);
        String val = at.getValue();
        try {
          if ("type".equals(pn))
            setType(Integer.parseInt(val));
          else if ("recordKey".equals(pn))
            setRecordKey(val);
          else if ("key".equals(pn))
            setKey(val);
          else if ("parser".equals(pn))
            setParser(val);
          else if ("assembler".equals(pn))
            setAssembler(val);
          else if ("validator".equals(pn))
            setValidator(val);
          else if ("delimiter".equals(pn)) 
             put("delimiter",parseDelimiter(val));
          else if (!"touched".equals(pn))
             put(pn,val);
        }catch (Exception ex) {
          // A failure on one attribute, such as a non-numeric or out-of-range type, is printed and
          // skipped; the remaining attributes are still read.
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * Sets the parser class name.
   *
   * @param   s the class name
   */
  public void setParser(String s) {
    parser = s;
  }

  /**
   * Gets the parser class name.
   *
   * @return  className
   */
  public String getParser() {
    return parser;
  }

  /**
   * Sets the assembler class name.
   *
   * @param   s the class name
   */
  public void setAssembler(String s) {
    assembler = s;
  }

  /**
   * Gets the assembler class name.
   *
   * @return  className
   */
  public String getAssembler() {
    return assembler;
  }

  /**
   * Gets the validator class name.
   *
   * @return  className
   */  
  public String getValidator() {
    return validator;
  }


  /**
   * Sets the validator class name.
   *
   * @param   s the class name
   */ 
  public void setValidator(String s) {
    validator = s;
  }

  /**
   * Sets the recordKey.
   *
   * @param   s the recordKey
   */
  public void setRecordKey(String s) {
    recordKey = s;
  }

  /**
   * Gets the recordKey.
   *
   * @return  recordKey
   */
  public String getRecordKey() {
    return recordKey;
  }

  /**
   * Sets the key.
   *
   * @param   s the key
   */
  public void setKey(String s) {
    key = s;
  }

  /**
   * Gets the key.
   *
   * @return  key
   */
  public String getKey() {
    return key;
  }

  /**
   * Sets the XML structure "raw" definition.
   *
   * @param   s the XML structure
   */
  public void setXmlStructure(String s) {
    xmlStructure = s;
  }

  /**
   * Gets the XML structure "raw" definition.
   *
   * @return structure
   */
  public String getXmlStructure() {
    return xmlStructure;
  }

  /**
   * Gets the "parsed" XML definition and reads the metadata
   * attributes of its root element.
   *
   * @param resolve If true, replace included by their reference
   */
  synchronized Node getDomStructure(boolean resolve) throws SAXException {
   // Parses xmlStructure again on every call and updates this object's fields from the root
   // element; the method is synchronized on this instance. When resolve is false, the parser is
   // given XIncludeAware=false.
   XmlParser extr = new XmlParser();
   InputSource source = new InputSource(new StringReader(xmlStructure));
   Properties prop = new Properties();
   if (!resolve)
     prop.put("XIncludeAware","false");
   Element node = (Element)extr.parse(source,prop); 

   // An absent attribute comes back as an empty string, so these checks leave any earlier field
   // value in place. A non-numeric xmd-type throws NumberFormatException out of this method.
   String val = node.getAttribute("xmd-type");
   if (val != null && val.length() > 0)
     setType(Integer.parseInt(val));
   val = node.getAttribute("xmd-recordKey");
   if (val != null && val.length() > 0)
     setRecordKey(val);
   val = node.getAttribute("xmd-key");
   if (val != null && val.length() > 0)
     setKey(val);
   val = node.getAttribute("xmd-parser");
   if (val != null && val.length() > 0)
     setParser(val);
   val = node.getAttribute("xmd-assembler");
   if (val != null && val.length() > 0)
     setAssembler(val);
   val = node.getAttribute("xmd-validator");
   if (val != null && val.length() > 0)
     setValidator(val);
   // Includes are substituted before the touch walk, so the walk sees the renamed elements rather
   // than the wrappers.
   if (resolve) 
     replaceIncluded(node);
   if (getType() != 0)
     touchNotEmpty(node);
   return node;
  }

  /* 
   * Replace included by their reference.
   */
  void replaceIncluded(Node node) {
    // Depth-first walk that unwraps each "included-external" element into its first element child.
    // Example: an included-external named "addr" that wraps an Address element becomes an addr
    // element with xmd-recordName="Address" and xmd-name="addr", plus any non-empty xmd-field-*
    // attributes copied from the wrapper.
    NodeList nl  = node.getChildNodes();
    int len = nl.getLength();
    // Children are visited from last to first, so the indices not yet visited stay valid while
    // children are replaced.
    for (int i = len - 1; i >= 0; i--) {
      Node ch  = nl.item(i);
      if (ch.getNodeType() != Node.ELEMENT_NODE)
        continue;
      if ("included-external".equals(ch.getNodeName())) {
        String in = ((Element)ch).getAttribute("name");

        NodeList rnl = ch.getChildNodes();
        int rlen = rnl.getLength();
        Node realOne = null;
        for (int j = 0; j < rlen; j++) {
          Node incl = rnl.item(j);
          if (incl.getNodeType() == Node.ELEMENT_NODE) {
            realOne = incl;
            break;
          }
        }
        // The child's original name is kept in xmd-recordName only when renaming would change it.
        if (!realOne.getNodeName().equals(in)) {
          try {
            ((Element)realOne).setAttribute("xmd-recordName",
                                         realOne.getNodeName());
          }catch (DOMException x) { }
          // The child is renamed with a null namespace, through the document that owns the tree.
          DomElementImpl.getRootDocument(node).renameNode(realOne,null,in);
        }

        try { ((Element)realOne).setAttribute("xmd-name",in); } 
          catch (DOMException x) {}

        // These five blocks each copy one field constraint from the wrapper to the child, only
        // when it is non-empty, and each ignores its own failure.
        try { String s = ((Element)ch).getAttribute(
              "xmd-field-maxlength");
          if (s != null && s.length() > 0) 
          ((Element)realOne).setAttribute("xmd-field-maxlength",s);
        }catch (Exception x) {}

        try { String s = ((Element)ch).getAttribute(
              "xmd-field-required");
          if (s != null && s.length() > 0)
          ((Element)realOne).setAttribute("xmd-field-required",s);
        }catch (Exception x) {}

        try { String s = ((Element)ch).getAttribute(
              "xmd-field-values");
          if (s != null && s.length() > 0)
          ((Element)realOne).setAttribute("xmd-field-values",s);
        }catch (Exception x) {}

        try { String s = ((Element)ch).getAttribute(
              "xmd-field-range");
          if (s != null && s.length() > 0)
          ((Element)realOne).setAttribute("xmd-field-range",s);
        }catch (Exception x) {}

        try { String s = ((Element)ch).getAttribute(
              "xmd-field-dateformat");
          if (s != null && s.length() > 0)
          ((Element)realOne).setAttribute("xmd-field-dateformat",s);
        }catch (Exception x) {}

        // The wrapper is replaced in place by its child, which moves the child up one level.
        node.replaceChild(realOne,ch);
        // The walk then descends into the substituted element rather than the detached wrapper.
        ch = realOne; 
      }
      replaceIncluded(ch);
    }    
  }

  /*
   * For Field of type != 0, insert Touch Record for all fields
   * which have a value in the structure.
   */

  void touchNotEmpty(Node node) {
    // Walks all descendants and passes each element that has a non-null text child to
    // DomRecordImpl.touch with this type. Only null is tested, so whitespace-only text also
    // counts.
    NodeList nl  = node.getChildNodes();
    int len = nl.getLength();
    for (int i = len - 1; i >= 0; i--) {
      Node ch  = nl.item(i);
      if (ch.getNodeType() == Node.ELEMENT_NODE)
        touchNotEmpty(ch);
      else if (ch.getNodeType() == Node.TEXT_NODE &&
          ch.getNodeValue() != null) {
        DomRecordImpl.touch(node,getType());
      }
    }
  }

  /*
   * Put all metadata attribute in a DomElement structure, in order
   * to be able to export all definitions (parser, assembler, etc).
   */
  void addAttributes(Node node) {
    // A non-empty xmd-type on the element marks it as already written, so a second call returns at
    // once. When the type is 0, no marker is written and a later call writes the attributes again.
    Element element = (Element)node;
    String didit = element.getAttribute("xmd-type");
    if (didit != null && didit.length() > 0)
      return;
    try {
      if (getType() != 0)
        element.setAttribute("xmd-type",Integer.toString(getType()));
      String val = getKey();
      if (val != null && val.length() > 0)
        element.setAttribute("xmd-key",val);
      val = getRecordKey();
      if (val != null && val.length() > 0)
        element.setAttribute("xmd-recordKey",val);
      val = getParser();
      if (val != null && val.length() > 0)
        element.setAttribute("xmd-parser",val);
      val = getAssembler();
      if (val != null && val.length() > 0)
        element.setAttribute("xmd-assembler",val);
      val = getValidator();
      if (val != null && val.length() > 0)
        element.setAttribute("xmd-validator",val);
      // Table entries are written as xmd-<name>. The delimiter array is joined back through
      // formatDelimiter, so the constructor can read it again.
      Iterator it = keySet().iterator();
      while (it.hasNext()) {
        String pn = (String)it.next();
        Object oval = get(pn);
        if (oval == null)
          continue;
        if ("delimiter".equals(pn))
          element.setAttribute("xmd-delimiter",
          formatDelimiter((String[])oval));
        else
          element.setAttribute("xmd-"+pn,(String)oval);
      }
    }catch (DOMException x) {}
  } 

  /*
   * For delimiter having more than one level, the delimiters are
   * separated uniquely by a single colon ':'. If the delimiter is
   * itself a colon, then it is escaped by backslash.
   */ 
  static String[] parseDelimiter(String del) {

    // StringTokenizer skips empty tokens, and a lone backslash token stands for a colon. Example:
    // "|:\:" gives the tokens "|" and "\", which yields {"|", ":"}. An empty input gives a
    // zero-length array.
    StringTokenizer st = new StringTokenizer(del,":");
    String[] sep = new String[st.countTokens()];
    for (int i = 0; i < sep.length; i++) {
      sep[i] = st.nextToken();
      if (sep[i].equals("\\"))
        sep[i] = ":";
    }
    return sep;
  }

  /*
   * For delimiter having more than one level, the delimiters are
   * separated uniquely by a single colon ':'. If the delimiter is
   * itself a colon, then it is escaped by backslash.
   */ 
  static String formatDelimiter(String[] dels) {

    // Inverse of parseDelimiter: {"|", ":"} becomes "|:\:", with levels separated by ':' and each
    // colon inside a delimiter preceded by a backslash.
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < dels.length; i++) {
      if (i != 0)
        sb.append(':');
      int sz = dels[i].length();
      for (int j = 0; j < sz; j++) {
        char c = dels[i].charAt(j);
        if (c == ':')
          sb.append('\\');
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Null gives '\0'. A value starting with "00" is read as a decimal character code, so "0044"
   * becomes char 44 (','). Any other value gives its first character.
   */
  static char toCharAttribute(String s) {
    if (s == null)
      return '\0';
    if (!s.startsWith("00"))
      return s.charAt(0);
    return (char)Integer.parseInt(s.substring(2));
  }

  /**
   * Letters, digits and space are kept as they are; any other character becomes "00" followed by
   * its decimal code, so ';' becomes "0059". toCharAttribute reads this form back.
   */
  static String toAttribute(char c) {
    StringBuffer sb = new StringBuffer();
    if (!Character.isLetterOrDigit(c) && c != ' ') {
      sb.append("00");
      sb.append(Integer.toString(c));
    }else
      sb.append(c);
    return sb.toString();
  }

  /**
   * Same store as setProperty, but discards the previous value.
   */
  public void putProperty(String name, String val) {
    put(name,val);
  }

  public Object setProperty(String name, String val) {
    // Returns the value that was stored under this name before, or null if there was none.
    return super.put(name,val);
  }

  public String getProperty(String name) {
    return (String)super.get(name);
  }

  public String removeProperty(String name) {
    return (String)super.remove(name);
  }

  /**
   * The type is stored before the check, and the defaults fill parser and assembler together.
   * Example: setType(2) with no parser gives the Pattern pair; after setParser("X"), neither field
   * changes.
   */
  public void setType(int t) { 
    type = t;
    if (parser != null)
      return;
    switch (t) {
      case 0 : 
      case 3 :
      case 5 :
        break;
      case 1 :
        parser = "zenvizo.record.DelimiterParser";
        assembler = "zenvizo.record.DelimiterAssembler";
        break;
      case 2 :
        parser = "zenvizo.record.PatternParser";
        assembler = "zenvizo.record.PatternAssembler";
        break;
      case 4 :
        parser = "zenvizo.record.TupleParser";
        assembler = "zenvizo.record.TupleAssembler";
        break;
      default :
        throw new IllegalArgumentException("Invalid type "+
           Integer.toString(t));
    }
  }

  public int getType() { 
    return type;
  }

  public Object clone() {
    // Copies all fields and the table entries into a new instance. Hashtable.putAll copies
    // references, so delimiter arrays are shared with the clone.
    DomMetaDataImpl xm = new DomMetaDataImpl(); 
    xm.type = type;
    xm.key = key;
    xm.recordKey = recordKey;
    xm.parser = parser;
    xm.assembler = assembler;
    xm.validator = validator;
    xm.xmlStructure = xmlStructure;
    xm.putAll(this);
    return xm;
  }

  public boolean isEmpty() {
    // Empty means type 0, no key, record key, parser, assembler or validator, and no table
    // entries; xmlStructure is not considered.
    if (type != 0 || key != null || parser != null 
        || assembler != null ||  validator != null || recordKey != null)
      return false;
    if (!super.isEmpty())
      return false;
    return true;
  }
 
  public String toString() {

    // Lists the fields in brackets, followed by the Hashtable's own text for the extra properties;
    // xmlStructure is left out.
    StringBuffer sb = new StringBuffer();
    sb.append("[type=").append(type).append(", "); 
    sb.append("key=").append(key).append(", ");
    sb.append("record-key=").append(recordKey).append(", ");
    sb.append("parser=").append(parser).append(", ");
    sb.append("assembler=").append(assembler).append(", ");
    sb.append("validator=").append(validator).append("] ");
    sb.append(super.toString());
    return sb.toString();
  }

}
