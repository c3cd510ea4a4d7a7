/*
 * Keeps the repository's message qualifiers, grouped in lists per key, ready for use and applies
 * edits to them. realSetMap builds an empty document for every qualifier's record. It loads the
 * lists of further keys and repeats the pass until no new key appears, then rewrites all
 * qualifiers if some record had no raw form, drops disabled ones and stamps every record tree with
 * one time. update and remove change the shared map under its own lock, and update pushes new
 * metadata into every record that embeds the changed one. Outside standalone mode, loading and
 * updating also reset the data engine's regressed state.
 */
package zenvizo.record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.resource.cci.IndexedRecord;
import javax.resource.spi.ResourceAllocationException;

import zenvizo.connector.data.AbstractManagerRepository;
import zenvizo.connector.data.ManagerRepository;
import zenvizo.connector.data.MessageManager;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.server.Manager;

import org.xml.sax.SAXParseException;

public class DomMessageManager extends MessageManager
{

  /**
   * Keys whose qualifier lists must still be read. realSetMap starts it empty and, after each
   * pass, loads every key in it not yet tried; reset sets it to null.
   */
  HashMap missingKey = new HashMap();
  /**
   * Number of record nodes, nested ones included, stamped by setTime during the last realSetMap.
   */
  int nbRec;

  public void setManagerRepository(ManagerRepository m) {
    super.setManagerRepository(m);
    // Registers this manager statically with JeediEntityResolver once the repository is set.
    JeediEntityResolver.setMessageManager(this);
  }

  /**
   * For a DomRecordImpl, builds the empty document on the stored record and returns its clone
   * instead of the instance kept in the map.
   */
  public IndexedRecord getRecord(String name, String key) {
    IndexedRecord rec = super.getRecord(name,key);
    if (rec != null && rec instanceof DomRecordImpl){
      ((DomRecordImpl)rec).createEmptyDocument();
      rec = (IndexedRecord)((DomRecordImpl)rec).clone();
    }
    return rec;
  }

  public void setMap(Map qualifiers) {
    super.setMap(qualifiers);
    // getDataEngine returns null in standalone mode, so there the map is stored but not loaded;
    // setStandaloneMap is the loading path without a data engine.
    DataEngineImpl de = getDataEngine();
    if (de == null)
      return;
    de.resetRegressed();
    realSetMap(qualifiers);
  }

  public void setStandaloneMap(Map qualifiers) {
    super.setMap(qualifiers);
    realSetMap(qualifiers);
  }
 
  public void realSetMap(Map qualifiers) {
    long t0 = System.currentTimeMillis();

    // triedToLoad ensures each key is read at most once, so the outer loop ends once a pass adds
    // no new key.
    missingKey = new HashMap();
    ArrayList triedToLoad = new ArrayList();
    int reSaveMeta = 0;

    boolean needsReload = true;
    while (needsReload) {
      Iterator it = qualifiers.keySet().iterator();
      while (it.hasNext()) {
        String key = (String)it.next();
        List list = (List)qualifiers.get(key);
        if (list == null)
          continue;
        Iterator lit = list.iterator();
        while (lit.hasNext()) {
          MessageQualifier mq = (MessageQualifier)lit.next();
          DomRecordImpl domr = (DomRecordImpl)mq.getRecord();
          if (domr.getRaw() == null) {
            reSaveMeta++;
          }
          try { 
            domr.createEmptyDocument();
            domr.afterSerialization();
          }
          catch (Exception x) {
            // Only a SAXParseException cause with the message "Entity not found" is handled; any
            // other failure leaves the qualifier in place, unreported.
            Throwable cause = x.getCause();
            if (cause instanceof SAXParseException)
              if ("Entity not found".equals(cause.getMessage())) {
                SAXParseException pax = (SAXParseException) cause;
                String sid = pax.getSystemId();
                // The system id's last two path segments give the missing key and name, e.g.
                // ".../orders/Header" yields ekey "orders" and ename "Header".
                int slash = sid.lastIndexOf("/");
                int slash2 = sid.lastIndexOf("/",slash -1);
                String ekey = sid.substring(slash2+1,slash);
                String ename = sid.substring(slash+1);
                // If that key was already loaded and the entity is still missing, the qualifier is
                // logged as a repository error and removed; otherwise it waits for the next pass.
                if (triedToLoad.contains(ekey)) {
                  StringBuffer sb = new StringBuffer(key);
                  sb.append('/').append(mq.getName());
                  sb.append(" : ").append(x.toString());
                  String err = sb.toString();
                  managerRepository.getErrors().add(err);
                  x.printStackTrace();
                  lit.remove();
                  System.err.println("NOT FOUND key "+ekey+" name "+ename+
                    " REMOVED "+key+"/"+mq.getName());
                }
              }
          }
        }
      }

      needsReload = false;
      // Read failures are swallowed, but the key is still marked tried, so it is not fetched
      // again.
      if (!missingKey.isEmpty()) {
        Iterator iit = missingKey.keySet().iterator();
        while (iit.hasNext()) {
          String k = (String)iit.next();
          if (triedToLoad.contains(k))
            continue;
          needsReload = true;
          triedToLoad.add(k);
          try {
            Map map = managerRepository.readMessageQualifier(k); 
            qualifiers.put(k, map.get(k));
          }
          catch (Exception re) { }
        }
      }
    }

    // One timestamp, taken after all loading, is given to every record.
    long time = System.currentTimeMillis();

    // If any record lacked a raw form, every qualifier is written back between beforeSerialization
    // and afterSerialization; write failures are printed and the loop goes on.
    if (reSaveMeta > 0) {
      Iterator it = qualifiers.keySet().iterator();
      while (it.hasNext()) {
        String key = (String)it.next();
        List list = (List)qualifiers.get(key);
        if (list == null)
          continue;
        Iterator lit = list.iterator();
        while (lit.hasNext()) {
          MessageQualifier mq = (MessageQualifier)lit.next();
          DomRecordImpl dr = (DomRecordImpl)mq.getRecord();
          dr.beforeSerialization();
          try {
            ((AbstractManagerRepository)managerRepository).writeMQ(
                     key,mq.getName(),mq);
          } catch (ResourceAllocationException wx) {
            wx.printStackTrace();
          }
          dr.afterSerialization();
        }
      } 
    }

    nbRec = 0;
    Iterator it = qualifiers.keySet().iterator();
    while (it.hasNext()) {
      String key = (String)it.next();
      List list = (List)qualifiers.get(key);
      if (list == null)
        continue;
      Iterator lit = list.iterator();
      while (lit.hasNext()) {
        MessageQualifier mq = (MessageQualifier)lit.next();
        if (!mq.getEnable()) {
          lit.remove();
          System.err.println("REMOVE DISABLED "+key+"/"+mq.getName());
          continue;
        }
        setTime((DomIndexedRecordImpl)mq.getRecord(),time);
      }
    }

    System.err.println("There are "+nbRec+" records in qualifiers");

    System.err.println("DomMessageManager.setMap in "+(System.currentTimeMillis()-t0)+" ms.");
  }

  /**
   * Stamps a record and, recursively, each nested DomIndexedRecordImpl with t, counting every
   * node; e.g. a root with two nested records, one holding a third, adds 4 to nbRec.
   */
  public void setTime(DomIndexedRecordImpl dir, long t) {
    nbRec++;
    dir.setLastModified(t);
    for (int i = 0; i < dir.size(); i++) {
      Object o = dir.get(i);
      if (o instanceof DomIndexedRecordImpl) {
        ((DomIndexedRecordImpl)o).setLastModified(t);
        setTime((DomIndexedRecordImpl)o,t);
      }
    }
  }

  public void reset() {
    resetStandalone();
    DataEngineImpl de = getDataEngine();
    if (de != null)
      de.resetRegressed();
  }

  public void resetStandalone() {
    missingKey = null;
  }

  /**
   * key[i], name[i] and mq[i] describe one qualifier, with key.length driving the loop. toSave is
   * filled in place with "key/name" labels of records whose documents must be rebuilt.
   */
  public void update(String[] key, String[] name, MessageQualifier[] mq, List toSave) {
    Map qualifiers = getMap();
    synchronized (qualifiers) {
      List pool = null;
      for (int i = 0; i < key.length; i++) {
        pool = (List)qualifiers.get(key[i]);
        if (pool == null) {
          pool = new ArrayList();
          qualifiers.put(key[i],pool);
        }
        // The stored qualifier and record are clones; the record's string form becomes its
        // metadata xmlStructure and its raw form is cleared before createEmptyDocument.
        MessageQualifier newMq = (MessageQualifier)mq[i].clone();
        DomIndexedRecordImpl newDom = (DomIndexedRecordImpl)
           mq[i].getRecord();
        newDom = (DomIndexedRecordImpl)newDom.clone();
        ((DomRecordImpl)newDom).getMetaData().setXmlStructure(
           newDom.toString());
        newMq.setRecord(newDom);
        ((DomRecordImpl)newDom).setRaw(null);
        newDom.createEmptyDocument();
        boolean updated = false;
        // A qualifier with the same name is replaced in place; otherwise the new one is appended.
        int psz = pool.size();
        for (int j = 0; j < psz; j++) {
          MessageQualifier old = (MessageQualifier)pool.get(j);
          if (old.getName().equals(name[i])) {
            updated = true;
            pool.set(j,newMq);
            break;
          }
        }
        if (!updated)
          pool.add(newMq);

        String label = key[i]+"/"+name[i];
        if (!toSave.contains(label))
          toSave.add(label);

        // Update all records that contain this dom

        Iterator it = qualifiers.keySet().iterator();
        while (it.hasNext()) {
          label = (String)it.next();
          pool = (List)qualifiers.get(label);
          Iterator iq = pool.iterator();
          while (iq.hasNext()) {
            Object omq = iq.next();
            MessageQualifier mqual = (MessageQualifier)omq;
            updateContent((DomIndexedRecord)mqual.getRecord(),newDom,toSave);
          }
        }
      }

      // Each label is split at its first slash; getMessageQualifier takes the name first. Rebuild
      // failures are printed without stopping the loop.
      Iterator it = toSave.iterator();
      while (it.hasNext()) {
        String label = (String)it.next();
        int slash = label.indexOf("/");
        MessageQualifier mqual = getMessageQualifier(label.substring(slash+1),
           label.substring(0,slash));
        DomIndexedRecordImpl dom = (DomIndexedRecordImpl)mqual.getRecord();
        dom.setRaw(null);
        try {
          dom.createEmptyDocument();
        }catch (Exception x) {
          x.printStackTrace();
        }
      }
    }
    DataEngineImpl de = getDataEngine();
    if (de != null)
      de.resetRegressed();
  }

  /**
   * Scans existing's direct elements, which must all be DomElement. A nested record with newDom's
   * key and name gets newDom's metadata and its container's label joins toSave; other nested
   * records are searched recursively, matched ones are not.
   */
  private void updateContent(DomIndexedRecord existing, DomIndexedRecord newDom, 
      List toSave) {

    String name = newDom.getRecordName();
    String key = newDom.getMetaData().getRecordKey();

    // A record is never updated from itself.
    if (name.equals(existing.getRecordName()) && key.equals(
             existing.getMetaData().getRecordKey()))
      return;

    int sz = existing.size();
    for (int i = 0; i < sz; i++) {
      DomElement de = (DomElement)existing.get(i);
      if (de instanceof DomIndexedRecordImpl) {
        DomIndexedRecordImpl dom = (DomIndexedRecordImpl)de;
        if (key.equals(dom.getMetaData().getRecordKey())
         && name.equals(dom.getRecordName())) {
          dom.setMetaData(newDom.getMetaData());
          String label = existing.getMetaData().getRecordKey()
              +"/"+existing.getRecordName();
          if (!toSave.contains(label))
            toSave.add(label); 
        } else
          updateContent(dom,newDom,toSave);
      }
    }
  }

  /**
   * A null name drops the whole list for key; otherwise the first qualifier with that name is
   * removed and an emptied list is dropped. An unknown key does nothing.
   */
  public void remove(String key, String name) {
    Map qualifiers = getMap();
    synchronized (qualifiers) {
      List pool = (List)qualifiers.get(key);
      if (pool == null) 
        return;
      if (name == null) {
        qualifiers.remove(key);
        return;
      }
      Iterator it = pool.iterator();
      while (it.hasNext()) {
        MessageQualifier mq = (MessageQualifier)it.next();
        if (mq.getName().equals(name)) { 
          it.remove(); 
          break;
        }
      }
      if (pool.size() == 0)
        qualifiers.remove(key);
    }
  }

  /**
   * Returns null when either system property is "true"; otherwise the Manager singleton's engine.
   */
  private DataEngineImpl getDataEngine() {
    if (!"true".equals(System.getProperty("zenvizo.connector.standalone"))
         && !"true".equals(System.getProperty("zenvizo.standalone"))) {
      Manager mgr = Manager.getInstance();
      return (DataEngineImpl)mgr.getDataEngine();
    }
    return null;
  }
}
