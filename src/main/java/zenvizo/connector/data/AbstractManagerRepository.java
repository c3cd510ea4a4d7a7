/*
 * Reads a repository's dataManager.properties, whose values are comma-separated lines such as
 * "name=A,key=k,next=B,in=true", and turns each line into a MessageQualifier using the abstract
 * readMQ. Each qualifier is then expanded by load and may be filled from a fixed-value file, and
 * the results are grouped into per-key lists. While reading, each parsed line is also kept in a
 * sorted key → name → Properties tree. put, setEnable, removeProp, removeKey and the fixed-value
 * methods edit that tree, then store() rewrites the whole dmpName file from it. The edit methods
 * only see entries that readProperties or earlier edits placed there. The EJBObject methods return
 * fixed values.
 */
package zenvizo.connector.data;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.resource.ResourceException;
import javax.resource.spi.ResourceAllocationException;

import zenvizo.connector.ConnectionInfo;
import zenvizo.connector.FieldDescription;
import zenvizo.connector.MessageIndexedRecord;
import zenvizo.connector.MessageMetaData;
import zenvizo.connector.PropertyIndexedRecordImpl;
import zenvizo.connector.XMLIndexedRecord;
import zenvizo.connector.XMLNode;
import zenvizo.data.NDEntry;
import zenvizo.data.NDList;
import zenvizo.server.system.data.DataEngineManager;
import zenvizo.util.FileContent;
import zenvizo.util.StringParser;

public abstract class AbstractManagerRepository implements ManagerRepository, EJBObject, DataEngineManager {
  
  HashMap qualifiers, dates;
  /**
   * Joins the messages of failed lines into the single exception that readProperties throws.
   */
  String nl = System.getProperty("line.separator");
  boolean debug = false;
  PrintWriter debugWriter;

  protected String dmpName, repository;
  protected ConnectionInfo conInfo;
  protected ClassLoader classLoader;
  protected Properties prop = new Properties();
  protected Properties oper = null;
  protected HashMap operations;
  protected boolean isAbsolute;
  /**
   * Maps key to a TreeMap of name → parsed line Properties; both levels are TreeMaps, so store()
   * walks keys and then names in sorted order.
   */
  private TreeMap dmp = new TreeMap();
  /**
   * Key used for dataManager lines that carry no key= attribute.
   */
  String queryKey;
  protected List errors = new ArrayList();
  protected HashMap resources = new HashMap();
  
  public Map readMessageQualifier() throws ResourceAllocationException {
    // Same as readMessageQualifier with a null argument.
    return readMessageQualifier(null);
  }

  public abstract Map readMessageQualifier(String s) throws ResourceAllocationException;

  public abstract MessageQualifier readMQ(Object source, String recSrc, String resource)
  throws ResourceAllocationException;

  public abstract void writeMQ(Object source, String rec, String record, MessageQualifier mq)
  throws ResourceAllocationException;
  
  public abstract void writeMQ(String key, String name, MessageQualifier mq) throws ResourceAllocationException;

  // resources contains the record keys of records that recognize fields
  // and whose key differs from the one they were loaded under
  public HashMap getResources() {
    return resources;
  }
  
  /**
   * Only MessageIndexedRecord and PropertyIndexedRecordImpl records are inspected; any other
   * record leaves rf false, so nothing is recorded. Example: a record loaded under "orders" whose
   * metadata key is "common" and which recognizes fields adds "common"→"common".
   */
  protected void checkResources(Object rec, String k) {
    boolean rf = false;
    String key = null;
    if(rec instanceof MessageIndexedRecord) {
      rf = ((MessageIndexedRecord)rec).getMetaData().getRecognizeFields();
      key = ((MessageIndexedRecord)rec).getMetaData().getKey();
    }
    else if(rec instanceof PropertyIndexedRecordImpl) {
      rf = ((PropertyIndexedRecordImpl)rec).getMetaData().getRecognizeFields();
      key = ((PropertyIndexedRecordImpl)rec).getMetaData().getKey();
    }
    if(rf && key != null && !k.equals(key)) {
      // A key reached from several records is stored once.
      if(resources.get(key) == null) {
        resources.put(key, key);
      }
      return;
    }
  }
  
  public void setConnectionInfo(ConnectionInfo ci) {
    conInfo = ci;
  }
 
  // bit 2 of d turns debugging on
  public void setDebug(int d) {
    // Only sets debug, never clears it. Example: d=3 gives 3&2=2 and turns debugging on; d=1
    // leaves the current setting unchanged.
    if((d & 2) != 0)
      debug = true;
  }

  public void setDebug(boolean b) {
    debug = b;
  }
  
  public boolean getDebug() {
    return debug;
  }
  
  public List getErrors() {
    return errors;
  }
  
  public void setDebugWriter(PrintWriter pw) {
    debugWriter = pw;
  }
  
  public PrintWriter getDebugWriter() {
    return debugWriter;
  }

  //
  //  Load nested records
  public MessageQualifier load(Object source, MessageQualifier mq)
  throws ResourceAllocationException {
    // Recurses depth-first. Each nested qualifier is read by the field's record key and name, is
    // itself loaded, and then replaces the field value. A nested qualifier whose record is of
    // another type is ignored.
    if(mq.getRecord() == null)
      return mq;
    if(mq.getRecord() instanceof MessageIndexedRecord) {
      MessageIndexedRecord mir = (MessageIndexedRecord)mq.getRecord();
      MessageMetaData mmd = (MessageMetaData)mir.getMetaData();
      for(int i=0; i<mir.size(); i++) {
        FieldDescription fd = (FieldDescription)mmd.get(i);
        String t = fd.getJavaType();
        if("zenvizo.connector.MessageIndexedRecord".equals(t)) {
          MessageQualifier m = readMQ(source, fd.getRecordKey(), fd.getRecordName());
          if(m.getRecord() instanceof MessageIndexedRecord) {
            m = load(source, m);
            mir.set(i, m.getRecord());
          }
        }
      }
    }
    else if(mq.getRecord() instanceof XMLIndexedRecord) {
      // For XML, the nested record's raw NDList takes the place of the entry's value. The list is
      // renamed to the entry's name and gets the node's attributes without the three linking
      // attributes.
      XMLIndexedRecord xir = (XMLIndexedRecord)mq.getRecord();
      for(int i=0; i<xir.size(); i++) {
        Properties p = ((XMLNode)xir.get(i)).getAttributes();
        String t = p.getProperty("_javaType");
        if("zenvizo.connector.XMLIndexedRecord".equals(t)) {
          MessageQualifier m = readMQ(source, p.getProperty("_recordKey"), p.getProperty("_recordName"));
          if(m.getRecord() instanceof XMLIndexedRecord) {
            m = load(source, m);
            NDEntry entry = (NDEntry)((NDList)xir.getRaw()).get(i);
            String name = entry.getName();
            NDList ndl = (NDList)((XMLIndexedRecord)m.getRecord()).getRaw();
            ndl.setName(name);
            p.remove("_javaType");
            p.remove("_recordKey");
            p.remove("_recordName");
            ndl.setProperties(p);
            entry.setValue(ndl);
          }
        }
      }
    }
    return mq;
  }

  //  ---------------------------------------------------------------------------
  //  name=linkName, key=key, fxv=file, next=nextRecord, in=true, out=true
  //  ---------------------------------------------------------------------------

  public static Properties parsePropertyLine(String s) {
    Properties p = new Properties();
    StringParser sp = new StringParser(s, ",");
    while(sp.hasMoreTokens()) {
      s = sp.nextToken();
      // Attribute names match case-insensitively, while values keep their case. Unknown tokens are
      // ignored, and a repeated attribute overwrites the earlier one.
      if(s.regionMatches(true, 0, "name=", 0, 5))
        p.put("name", s.substring(5));
      else if(s.regionMatches(true, 0, "key=", 0, 4))
        p.put("key", s.substring(4));
      else if(s.regionMatches(true, 0, "fxv=", 0, 4))
        p.put("fxv", s.substring(4));
      else if(s.regionMatches(true, 0, "next=", 0, 5))
        p.put("next", s.substring(5));
      else if(s.regionMatches(true, 0, "in=", 0, 3)) {
        // Boolean(String) is true only for "true" in any case, so "in=yes" stores nothing and
        // "in=TRUE" stores "true".
        Boolean b = new Boolean(s.substring(3));
        if(b)
          p.put("in", "true");
      }
      else if(s.regionMatches(true, 0, "out=", 0, 4)) {
        Boolean b = new Boolean(s.substring(4));
        if(b)
          p.put("out", "true");
      }
    }
    return p;
  }

  
  /**
   * Inverse of parsePropertyLine: name always comes first, and in/out are written only when true.
   * Example: {name=A, key=k, in=true} gives "name=A,key=k,in=true".
   */
  String formatPropertyLine(Properties p) {
    StringBuffer sb = new StringBuffer();
    sb.append("name=").append(p.getProperty("name"));
    if(p.getProperty("key") != null)
      sb.append(",key=").append(p.getProperty("key"));
    if(p.getProperty("fxv") != null)
      sb.append(",fxv=").append(p.getProperty("fxv"));
    if(p.getProperty("next") != null)
      sb.append(",next=").append(p.getProperty("next"));
    String s;
    if((s = p.getProperty("in")) != null) {
      Boolean b = new Boolean(s);
      if(b)
        sb.append(",in=true");
    }
    if((s = p.getProperty("out")) != null) {
      Boolean b = new Boolean(s);
      if(b)
        sb.append(",out=true");
    }
    return sb.toString();
  }

  // readProperties can raise ResourceAllocationException while building MQ
  // return value is a map of ArrayList containing MessageQualifier
  // key comes from the line's key attribute or defaults to queryKey
  protected Map readProperties(Object source) throws ResourceAllocationException {
    InputStream in = null;
    String key, val, s;
    Properties p;

    if(conInfo != null) {
      // The class loader can be supplied through the connection's extra properties; otherwise this
      // class's loader is used for resource lookups.
      classLoader = (ClassLoader)conInfo.getExtraProperty("classLoader");
    }
    // if classLoader still null, take this class's classLoader
    if(classLoader == null)
      classLoader = getClass().getClassLoader();

    File dir = new File(repository);
    // Tells whether the repository path is absolute or relative.
    isAbsolute = dir.isAbsolute();
    
    // operations.properties is optional. A read error is ignored, and operations is created only
    // after a successful load.
    byte[] buff = FileContent.getResourceContent(repository, "operations.properties", classLoader);
    if(buff != null) {
      oper = new Properties();
      try {
        in = new ByteArrayInputStream(buff);
        oper.load(in);
        operations = new HashMap();
      }
      catch(IOException e) {}
    }

    buff = FileContent.getResourceContent(repository, "dataManager.properties", classLoader);
    // A missing dataManager.properties yields null rather than an empty map.
    if(buff == null)
      return null;
    try {
      in = new ByteArrayInputStream(buff);
      prop.load(in);
    }
    catch(IOException e) {
      ResourceAllocationException rae = new ResourceAllocationException("error while reading dataManager properties file");
      rae.initCause(e);
      throw rae;
    }
    HashMap map = new HashMap();
    MessageQualifier mq;
    ArrayList list;
    StringBuffer loadError = null;
    // Properties is a Hashtable, so lines are visited in hash order, not file order.
    Enumeration en = prop.keys();
    while(en.hasMoreElements()) {
      String k = (String)en.nextElement();
      val = prop.getProperty(k);
      p = parsePropertyLine(val);
      // if key not identified while parsing the line, then it is the query key
      // by default
      key =  p.getProperty("key");
      if(key == null)
        key = queryKey;
      list = (ArrayList)map.get(key);
      if(list == null) {
        list = new ArrayList();
        map.put(key, list);
      }
      val = p.getProperty("name");
      // A failing line is reported and skipped so the rest still load. Any failure, however, makes
      // the method throw one combined exception at the end instead of returning the map.
      try {
        mq = readMQ(source, key, val);
        mq = load(source, mq);
        if((s = p.getProperty("next")) != null)
          mq.setNext(s);
        if((s = p.getProperty("in")) != null)
          mq.setIn(true);
        if((s = p.getProperty("out")) != null)
          mq.setOut(true);
        
        // if fxv defined, fill the record values from that file
        if((s = p.getProperty("fxv")) != null)
          fillRecord(mq, key ,s);
        MessageManager.addSortedDQ(mq, list);
        Map mm = (Map)dmp.get(key);
        if(mm == null) {
          mm = new TreeMap();
          dmp.put(key, mm);
        }
        // Indexed by name within the key, so a second line with the same key and name replaces the
        // first in dmp.
        mm.put(val, p);
        if(debug && debugWriter != null)
          debugWriter.println("\tMQ '" + mq.getName() + "' from key '" + key + "' bound");
        checkResources(mq.getRecord(), key);
      } catch(ResourceAllocationException e) {
        e.printStackTrace();
        if(loadError == null)
          loadError = new StringBuffer();
        loadError.append(e.toString()).append(nl);
      }
    }
    if(loadError != null) {
      throw new ResourceAllocationException(loadError.toString());
    }
    return map;
  }
  
  // sets record values from the properties file 'name' under the key directory
  private void fillRecord(MessageQualifier mq, String key, String name)
  throws ResourceAllocationException {
    InputStream in = null;
    Properties p = new Properties();
    // The key is appended to repository with no separator in between. Example: repository "repo/",
    // key "orders", name "A.prop" gives "repo/orders/A.prop". fileName only appears in the error
    // message.
    String fileName = repository + key + File.separator + name;
    byte[] buff = FileContent.getResourceContent(repository + key, name, classLoader);
    // A missing fixed-value file is not an error; the record keeps its values.
    if (buff == null)
      return;
    try {
      in = new ByteArrayInputStream(buff);
      p.load(in);
    }
    catch(IOException e) {
      ResourceAllocationException rae = new ResourceAllocationException("error while reading properties file " + fileName);
      rae.initCause(e);
      throw rae;
    }
    if(mq.getRecord() instanceof MessageIndexedRecord)
      copyMessageRecord((MessageIndexedRecord)mq.getRecord(), p, mq.getRecord().getRecordName());
    else if(mq.getRecord() instanceof XMLIndexedRecord)
      copyXMLRecord((XMLIndexedRecord)mq.getRecord(), p, mq.getRecord().getRecordName());
  }

  /**
   * Property names are dotted paths that start with the record name and are extended by each
   * nested field name. Example: record "Order", field "id" reads "Order.id"; nested record "addr"
   * with field "city" reads "Order.addr.city". Only fields with a property are set.
   */
  private void copyMessageRecord(MessageIndexedRecord ir, Properties p, String level) {
    Object o = null;
    String v, n;
    for(int i=0; i<ir.size(); i++) {
      if(ir.get(i) instanceof MessageIndexedRecord) {
        copyMessageRecord((MessageIndexedRecord)ir.get(i), p, level + "." + ir.getMetaData().getName(i));
      }
      else {
        n = level + "." + ir.getMetaData().getName(i);
        if((v = p.getProperty(n)) != null)
          ir.set(i, v);
      }
    }
  }

  /**
   * Unlike the message form, nested XML records keep the same level, so a "city" node in any
   * nesting is read from "Order.city".
   */
  private void copyXMLRecord(XMLIndexedRecord ir, Properties p, String level) {
    Object o = null;
    String v, n;
    for(int i=0; i<ir.size(); i++) {
      if(ir.get(i) instanceof XMLIndexedRecord) {
        copyXMLRecord((XMLIndexedRecord)ir.get(i), p, level);
      }
      else {
        n = level + "." + ((XMLNode)ir.get(i)).getName();
        if((v = p.getProperty(n)) != null)
          ((XMLNode)ir.get(i)).setValue(v);
      }
    }
  }

  public void put(String key, String name, Object obj) throws ResourceException {
    // Without a repository, nothing is recorded or written.
    if(repository == null) return;
    Map k = (Map)dmp.get(key);
    if(k == null) {
      k = new TreeMap();
      dmp.put(key, k);
    }
    Properties p = (Properties)k.get(name);
    if(p == null) {
      p = new Properties();
      p.put("name", name);
      p.put("key", key);
      k.put(name, p);
    }
    // A null obj only makes sure the entry exists (used to enable it). Otherwise next, in and out
    // follow the qualifier, while key and fxv stay as they were.
    if(obj != null) {
      MessageQualifier mq = (MessageQualifier) obj;
      if(mq.getNext() != null)
        p.put("next", mq.getNext());
      else
        p.remove("next");
      if(mq.getIn())
        p.put("in", "true");
      else
        p.remove("in");
      if(mq.getOut())
        p.put("out", "true");
      else
        p.remove("out");
    }
    store();
  }
  
  public void setEnable(String key, boolean enable) throws ResourceException {
    // Enabling a whole key does nothing here. Disabling drops every entry under it and rewrites
    // the file.
    if(!enable) {
      dmp.remove(key);
      store();
    }
  }
  
  public void setEnable(String key, String name, boolean enable) throws ResourceException {
    if(!enable)
      removeProp(key, name);
    else
      put(key, name, null);
  }

  public void removeProp(String key, String name) throws ResourceException {
    // The file is rewritten only when the key exists.
    if(repository != null) {
      Map k = (Map)dmp.get(key);
      if(k != null) {
        k.remove(name);
        store();
      }
    }
  }
  
  public void removeKey(String key) throws ResourceException {
    if(repository != null) {
      Map k = (Map)dmp.get(key);
      if(k != null) {
        k.clear();
        dmp.remove(key);
        store();
      }
    }
  }

  /**
   * Numbering restarts at 1 on every call and follows dmp's sorted order. Example: a{x,y}, b{z}
   * becomes execute.1 for a/x, execute.2 for a/y and execute.3 for b/z.
   */
  private void store() throws ResourceException {
    Properties properties = new Properties();
    int idx = 1;
    String pkey, pp;
    Properties p;
    Map m;
    for(Iterator it = dmp.keySet().iterator(); it.hasNext();) {
      pkey = (String)it.next();
      m = (Map)dmp.get(pkey);
      for(Iterator it2 = m.keySet().iterator(); it2.hasNext();) {
        pp = (String)it2.next();
        p = (Properties)m.get(pp);
        properties.put("execute." + idx++, formatPropertyLine(p));
      }
    }
    try {
      properties.store(new FileOutputStream(dmpName), null);
    }
    catch(IOException e) {
      throw new ResourceException(dmpName + ": " + e.getMessage());
    }
  }

  public String displayRecord(String key, String name) throws RemoteException, ResourceException {
    // Non-qualifier objects are shown through toString.
    Object o = get(key, name);
    if(o instanceof MessageQualifier)
      return ((MessageQualifier)o).display();
    else
      return o.toString();
  }
  
  public void putFixedValues(String key, String name, Properties p) throws RemoteException, ResourceException {
    // Example: key "orders", name "A" writes repository + "orders/A.prop". The entry then gets
    // fxv="A.prop", which fillRecord reads on the next load.
    String fileName = repository + key + File.separator + name + ".prop";
    try {
      // Checked before writing so the name cannot reach files outside the repository.
      if(!isInRepository(new File(fileName)))
        throw new ResourceException(fileName + ": outside of repository");
      p.store(new FileOutputStream(fileName), null);
    }
    catch(IOException e) {
      throw new ResourceException(fileName + ": " + e.getMessage());
    }
    Map  m = (Map)dmp.get(key);
    // The file is written even when no matching entry exists; only then is the fxv mark skipped.
    if(m == null) return;
    Properties pr = (Properties)m.get(name);
    if(pr == null) return;
    pr.put("fxv", name + ".prop");
    store();
  }
  
  public void removeFixedValues(String key, String name, Properties p) throws RemoteException, ResourceException {
    String fileName = repository + key + File.separator + name + ".prop";
    File fp = new File(fileName);
    try {
      if(!isInRepository(fp))
        throw new ResourceException(fileName + ": outside of repository");
    }
    catch(IOException e) {
      throw new ResourceException(fileName + ": " + e.getMessage());
    }
    // Deletion happens only if the file exists, and the fxv mark is removed afterwards.
    if (fp.exists()) {
      if (!fp.delete())
        throw new ResourceException(fileName + ": can't delete file");
    }
    Map m = (Map)dmp.get(key);
    if(m == null) return;
    Properties pr = (Properties)m.get(name);
    if(pr == null) return;
    pr.remove("fxv");
    store();
  }

  private boolean isInRepository(File f) throws IOException {
    // Canonical paths resolve ".." and links before comparing. The trailing separator keeps
    // "/data/repo2" from matching base "/data/repo". Example: "/data/repo/../x" becomes "/data/x"
    // and is rejected. A null repository compares against the working directory.
    String base = new File(repository == null ? "" : repository).getCanonicalPath();
    if(!base.endsWith(File.separator))
      base = base + File.separator;
    return f.getCanonicalPath().startsWith(base);
  }

  /**
   * Overwrites each value in place with whether dmp holds that key; replacing values of existing
   * keys does not disturb the iteration.
   */
  protected void checkKeys(Map map) {
    for(Iterator it = map.keySet().iterator(); it.hasNext();) {
      String key = (String)it.next();
      if(dmp.get(key) != null)
        map.put(key, new Boolean(true));
      else
        map.put(key, new Boolean(false));
    }
  }
  
  protected void checkMQ(String key, Map map) {
    // When the key is absent from dmp, every name is marked false.
    Map m = (Map)dmp.get(key);
    for(Iterator it = map.keySet().iterator(); it.hasNext();) {
      String name = (String)it.next();
      if(m != null && m.get(name) != null)
        map.put(name, new Boolean(true));
      else
        map.put(name, new Boolean(false));
    }
  }

  /**
   * getEJBHome, getHandle and getPrimaryKey return null, isIdentical returns true for any object,
   * and remove does nothing.
   */
  public EJBHome getEJBHome() {
    return null;
  }
  
  public Handle getHandle() {
    return null;
  }
  
  public Object getPrimaryKey() {
    return null;
  }
  
  public boolean isIdentical(EJBObject obj) {
    return true;
  }
  
  public void remove() {
    
  }
  
}
