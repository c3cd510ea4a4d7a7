/*
 * Presents a named, attributed list of XML-style entries as a java.util.List, backed by an NDList
 * of NDEntry objects that is also set as the value of an internal XMLNode. The list reads return
 * XMLNode wrappers around the stored entries, or XMLIndexedRecord views when an entry's value is
 * itself an NDList, so callers can walk nested structure. The add and set methods unwrap records
 * and nodes back into NDEntry or NDList form before storing, which keeps the backing list
 * homogeneous. Escaping, unescaping and the XML-like toString output recurse through nested lists
 * by wrapping each one in a temporary record.
 */
package zenvizo.connector;

import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

import zenvizo.connector.cci.MessageRecordBuilder;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMappedRecord;
import zenvizo.connector.cci.PropertyIndexedRecord;
import zenvizo.connector.cci.PropertyMappedRecord;
import zenvizo.connector.cci.XmlIndexedRecord;
import zenvizo.connector.cci.XmlMappedRecord;
import zenvizo.connector.cci.XmlMetaData;
import zenvizo.connector.cci.XmlNode;
import zenvizo.data.NDEntry;
import zenvizo.data.NDList;
import zenvizo.util.StringUtility;

public class XMLIndexedRecord extends XMLElement
   implements
      XmlIndexedRecord, MessageRecordBuilder, Cloneable, Serializable {

   static final long serialVersionUID = 7233201484081194685L;
   String shortDescription;
   /**
    * Holds the backing list as its value; the constructors and clone bind it to the current list.
    */
   private XMLNode root;
   private NDList list;
   /**
    * Line terminator used between elements in the toString output.
    */
   String newLine = System.getProperty("line.separator");
   XMLMetaData metadata;
   
   protected XMLIndexedRecord() {
      root = new XMLNode();
      list = new NDList();
      root.setValue(list);
      metadata = new XMLMetaData();
   }
   
   /**
    * Wraps an existing list without copying it, so changes made through this record show up in n;
    * get, convert and toString rely on this to edit or print nested lists.
    */
   protected XMLIndexedRecord(NDList n) {
     root = new XMLNode();
     list = n;
     root.setValue(list);
     metadata = new XMLMetaData();
   }
   
   public MsgIndexedRecord newMsgIndexed() {
      return new MessageIndexedRecord();
   }

   public MsgMappedRecord newMsgMapped() {
      return new MessageMappedRecord();
   }

   public XmlIndexedRecord newXmlIndexed() {
      return new XMLIndexedRecord();
   }
   
   public XmlMappedRecord newXmlMapped() {
      return new XMLMappedRecord();
   }

   public PropertyIndexedRecord newPropertyIndexed() {
      return new PropertyIndexedRecordImpl();
   }
   
   public PropertyMappedRecord newPropertyMapped() {
      return new PropertyMappedRecordImpl();
   }

   public void setMetaData(XmlMetaData md) {
	      metadata = (XMLMetaData) md;  
   }
   
   public XmlMetaData getMetaData() {
	   return metadata;
   }
   
   public void setRecordName(String s) {
     list.setName(s);
   }

   public String getRecordName() {
      return list.getName();
   }

   public void setRecordShortDescription(String s) {
     shortDescription = s;
   }

   public String getRecordShortDescription() {
      return shortDescription;
   }
   
   /**
    * The new record gets a cloned list, and root is re-pointed at it so it does not keep the empty
    * list created by the no-argument constructor; metadata is cloned as well, while
    * shortDescription is assigned as is.
    */
   public Object clone() {
     XMLIndexedRecord o = new XMLIndexedRecord();
     o.list = (NDList)list.clone();
     o.root.setValue(o.list);
     o.setMetaData((XMLMetaData)getMetaData().clone());
     o.shortDescription = shortDescription;
     return o;
   }

   // methods to support java.util.List
   /////////////////////////////////////////////
   public int size() {
      return list.size();
   }

   public void clear() {
     list.clear();
   }

   protected void clearValues() {}

   public boolean isEmpty() {
     return list.isEmpty();
   }

   /**
    * Matches against each entry's value rather than the entry itself; a null argument throws
    * NullPointerException because equals is called on it.
    */
   public boolean contains(Object o) {
     for(int i=0; i<list.size(); i++) {
        NDEntry entry = (NDEntry)list.get(i);
        if(o.equals(entry.getValue())) return true;
     }
     return false;
   }

   public boolean containsAll(Collection c) {
      Iterator it = c.iterator();
      while(it.hasNext()) {
        Object o = it.next();
        if(!contains(o)) return false;
      }
      return true;
   }

   public int indexOf(Object o) {
      for(int i=0; i<list.size(); i++) {
        NDEntry entry = (NDEntry)list.get(i);
        if(o.equals(entry.getValue())) return i;
      }
      return -1;
   }

   /**
    * Scans from the end, so the first match found is the highest index; returns -1 when nothing
    * matches.
    */
   public int lastIndexOf(Object o) {
      for(int i=list.size()-1; i>=0; i--) {
        NDEntry entry = (NDEntry)list.get(i);
        if(o.equals(entry.getValue())) return i;
      }
      return -1;
   }

   public boolean remove(Object o) {
      if(o instanceof XMLNode) {
        return list.remove(o);
      } else {
        throw new IllegalArgumentException();
      }
   }

   /**
    * Returns the raw NDEntry that was stored, not an XMLNode wrapper as get does.
    */
   public Object remove(int idx) {
      NDEntry entry = (NDEntry)list.get(idx);
      list.remove(idx);
      return entry;
   }

   /**
    * A nested NDList value comes back as an XMLIndexedRecord that shares that list, so edits
    * through it change this record's contents.
    */
   public Object get(int idx) {
       NDEntry entry = (NDEntry)list.get(idx);
       if(entry != null) {
           XMLNode ret = new XMLNode(entry);
           if(ret.getValue() instanceof NDList)
                return new XMLIndexedRecord((NDList)ret.getValue());
           else 
                return ret;
       } else {
           return null;
       }
   }

   public Object set(int idx, Object o) {
      if(o instanceof XMLNode) {
        Object in = ((XMLNode)o).getValue();
        // Nested records are replaced by their raw NDList, so only NDEntry objects holding plain
        // values or NDLists reach the backing list.
        if(in instanceof XMLIndexedRecord)
           ((XMLNode)o).setValue(((XMLIndexedRecord)in).getRaw());
        else if(in instanceof XMLMappedRecord)
           ((XMLNode)o).setValue(((XMLIndexedRecord)((XMLMappedRecord)in).getIndexedRecord()).getRaw());
        list.set(idx, ((XMLNode)o).getNDEntry());
        return o;
      } else {
        throw new IllegalArgumentException();
      }
   }

   public boolean add(Object o) {
      if(o instanceof XMLNode) {
        Object in = ((XMLNode)o).getValue();
        if(in instanceof XMLIndexedRecord)
           ((XMLNode)o).setValue(((XMLIndexedRecord)in).getRaw());
        else if(in instanceof XMLMappedRecord)
           ((XMLNode)o).setValue(((XMLIndexedRecord)((XMLMappedRecord)in).getIndexedRecord()).getRaw());
        return list.add(((XMLNode)o).getNDEntry());
      } else if(o instanceof XMLIndexedRecord) {
        XMLIndexedRecord xir = (XMLIndexedRecord)o;
        // A whole record becomes one entry named after the record, holding its raw list and, when
        // present, its attributes.
        NDEntry nde = new NDEntry(xir.getRecordName(),
                                  xir.getRaw());
        if(xir.getAttributes() != null)
           nde.setProperties(xir.getAttributes());
        return list.add(nde);
      } else if(o instanceof XMLMappedRecord) {
        XMLMappedRecord xmr = (XMLMappedRecord)o;
        NDEntry nde = new NDEntry(xmr.getRecordName(),
                                  ((XMLIndexedRecord)xmr.getIndexedRecord()).getRaw());
        if(xmr.getAttributes() != null)
           nde.setProperties(xmr.getAttributes());
        return list.add(nde);
      } else if(o instanceof NDEntry) {
        return list.add((NDEntry)o);
      } else if(o != null) {
        throw new IllegalArgumentException(o.getClass().getName() + ": not supported");
      } else {
        throw new IllegalArgumentException();
      }
   }

   public void add(int idx, Object o) {
      if(o instanceof XMLNode) {
        Object in = ((XMLNode)o).getValue();
        if(in instanceof XMLIndexedRecord)
           ((XMLNode)o).setValue(((XMLIndexedRecord)in).getRaw());
        else if(in instanceof XMLMappedRecord)
           ((XMLNode)o).setValue(((XMLIndexedRecord)((XMLMappedRecord)in).getIndexedRecord()).getRaw());
        list.add(idx, ((XMLNode)o).getNDEntry());
      } else {
        throw new IllegalArgumentException();
      }
   }

   public boolean addAll(Collection c) {
      Iterator it = c.iterator();
      while(it.hasNext()) {
        Object o = it.next();
        add(o);
      }
      return true;
   }

   /**
    * Incrementing idx after each insert keeps the inserted elements in the collection's order;
    * every element must be an XMLNode or add(int, Object) throws.
    */
   public boolean addAll(int idx, Collection c) {
      Iterator it = c.iterator();
      while(it.hasNext()) {
        Object o = it.next();
        add(idx++, o);
      }
      return true;
   }

   public boolean removeAll(Collection c) {
      boolean ret = false;
      Iterator it = c.iterator();
      while(it.hasNext()) {
        Object o = it.next();
        if(remove(o)) ret = true;
      }
      return ret;
   }

   public Iterator iterator() {
      return new XMLListIterator(list);
   }

   public ListIterator listIterator() {
      return new XMLListIterator(list);
   }

   public ListIterator listIterator(int idx) {
      return new XMLListIterator(list, idx);
   }

   /**
    * Builds a new record by appending the entries from beg up to end (end excluded); the NDEntry
    * objects are added directly, and the record name and short description are carried over.
    */
   public List subList(int beg, int end) {
      XMLIndexedRecord lst = new XMLIndexedRecord();
      for(int i=beg; i<end; i++) {
        lst.add(list.get(i));
      }
      lst.setRecordName(list.getName());
      lst.setRecordShortDescription(shortDescription);
      return lst;
   }

   public Object[] toArray() {
     Object[] t = new Object[list.size()];
     for(int i=0; i<list.size(); i++) {
        NDEntry entry = (NDEntry)list.get(i);
        t[i] = new XMLNode(entry);
     }
     return t;
   }

   /**
    * Going through Arrays.asList gives the usual List.toArray(T[]) sizing and typing rules for the
    * supplied array.
    */
   public Object[] toArray(Object[] o) {
     return java.util.Arrays.asList(toArray()).toArray(o);
   }

   public boolean retainAll(Collection c) {
      boolean ret = false;
      // Walking backwards means a removal only shifts entries that have already been checked;
      // values are tested against c, not the entries.
      for(int i=list.size()-1; i>=0; i--) {
        NDEntry entry = (NDEntry)list.get(i);
        if(!c.contains(entry.getValue())) {
          list.remove(i);
          ret = true;
        }
      }
      return ret;
   }
   
   public Object getRaw() {
     return list;
   }

   public void setRaw(Object l) {
     list = (NDList)l;
   }

   public void setAttributes(java.util.Properties p) {
     list.setProperties(p);
   }

   public Properties getAttributes() {
     return list.getProperties();
   }

   public void setAttribute(String name, String val) {
     list.setProperty(name, val);
   }

   public String getAttribute(java.lang.String name) {
     return list.getProperty(name);
   }

   /**
    * Appends an empty entry and returns a node bound to it, so the caller fills in the name and
    * value afterwards.
    */
   public XmlNode add() {
     NDEntry ent = new NDEntry();
     list.add(ent);
     return new XMLNode(ent);
   }
   
   public void unescape() {
      convert(true, true);
   }
   
   public void escape(boolean ascii) {
      convert(false, ascii);
   }
   
   /**
    * When x2a is true, string values are unescaped and ascii is not used; otherwise they are
    * escaped. Nested lists are handled through a temporary record that shares the list, so every
    * level is changed in place.
    */
   private void convert(boolean x2a, boolean ascii) {
      for(int i=0; i<list.size(); i++) {
         NDEntry entry = (NDEntry)list.get(i);
         if(entry.getValue() instanceof NDList) {
            XMLIndexedRecord x = new XMLIndexedRecord((NDList)entry.getValue());
            x.convert(x2a, ascii);
         } else if(entry.getValue() instanceof String) {
            if(x2a) {
               entry.setValue(StringUtility.unescapeXml((String)entry.getValue()));
            } else {
               entry.setValue(StringUtility.escapeXml(ascii, (String)entry.getValue()));
            }
         }
      }
   }

    public String toString() {
      return toString("", true);
    }

   /**
    * Each nesting level adds two spaces to prompt, and dp controls whether attributes are printed.
    */
   String toString(String prompt, boolean dp) {
     String ret = prompt + "<XMLIndexedRecord";
     if(shortDescription != null) 
        ret += " shortDescription=\"" + shortDescription + "\"";
     if(list.getName() != null) 
        ret += " recordName=\"" + list.getName() + "\"";
     if(dp && list.getProperties() != null) 
        ret += " " + displayProp(list.getProperties());
     ret += ">" + newLine;
     for(int i=0; i<list.size(); i++) {
        NDEntry entry = (NDEntry)list.get(i);
        if(entry.getValue() instanceof NDList) {
           // The temporary record takes its name from the entry, so the nested element shows that
           // entry's name as recordName.
           XMLIndexedRecord x = new XMLIndexedRecord((NDList)entry.getValue());
           x.setRecordName(entry.getName());
           ret += x.toString(prompt + "  ", dp) + newLine;
        } else {
           ret += prompt + "  <" + entry.getName();
           if(entry.getValue() != null) {
              String s = entry.getValue().getClass().getName();
              // Removes the 10-character "java.lang." prefix, so an Integer value gives
              // class="Integer".
              if(s.startsWith("java.lang.")) s = s.substring(10);
              ret += " class=\"" + s + "\"";
           }
           if(dp && entry.getProperties() != null) 
              ret += displayProp(entry.getProperties());
           // Non-strings count as length 1, so only a null value or an empty string makes a
           // self-closing tag; for example, an entry named age holding Integer 5 prints <age
           // class="Integer">5</age>, and a null value prints <age/>.
           int len = 1;
           if(entry.getValue() != null && entry.getValue() instanceof String)
              len = ((String)entry.getValue()).length();
           if(entry.getValue() == null || len <= 0)
              ret += "/";
           else 
              ret += ">" + (entry.getValue() != null ? entry.getValue() : "") 
                          + "</" + entry.getName();
           ret += ">" + newLine;
        }
     }
     ret += prompt + "</XMLIndexedRecord>";
     return ret;
   }
   
   private String displayProp(Properties p) {
     StringBuffer sb = new StringBuffer();
     Enumeration e = p.propertyNames();
     while(e.hasMoreElements()) {
       String s = (String)e.nextElement();
       // A leading space is added only before the first pair, and each pair ends with a space, so
       // an empty Properties yields "".
       if(sb.length() == 0) sb.append(" ");
       sb.append(s).append("=\"").append(p.getProperty(s)).append("\" ");
     }
     return sb.toString();
   }
   
   String simpleDisplay(String prompt) {
     return toString(prompt, false);
   }
}
