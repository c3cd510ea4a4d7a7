/*
 * Extends the database repository so that every message qualifier read or written through it
 * carries a DomRecordImpl record. Reads go through the superclass first. Any qualifier whose
 * record is another type is converted with Updater.update and written back at once, so the stored
 * form is upgraded the first time it is accessed. Each write made here calls beforeSerialization
 * on the record, then the superclass writeMQ, then afterSerialization. getUnresolved, the array
 * put, and the transformer, mapplet, list, mapping and byte-array methods return null or zero, or
 * do nothing.
 */
package zenvizo.record;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.Record;
import javax.resource.spi.ResourceAllocationException;

import zenvizo.connector.data.DBManagerRepository;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.server.system.data.ByteArray;
import zenvizo.server.system.data.DomDataEngineManager;
import zenvizo.transform.MappletDefinition;
import zenvizo.transform.TransformerDefinition;

public class DomDbManagerRepository extends DBManagerRepository
                                    implements DomDataEngineManager
{

  /**
   * Passes the connection to the superclass unchanged. All reads and writes then go through the
   * superclass's storage.
   */
  public DomDbManagerRepository(Connection c)
  {
    super(c);
  }

  /**
   * Same as the one-argument constructor, but also passes rep to the superclass.
   */
  public DomDbManagerRepository(Connection c, String rep)
  {
    super(c, rep);
  }

  /**
   * Reads every qualifier for the key through the superclass, then converts non-DOM records in
   * place inside the returned map. A failing entry is dropped from the map and its error is
   * recorded, instead of failing the whole read.
   */
  public Map readMessageQualifier(String key) throws ResourceAllocationException
  {
    Map qualifiers = super.readMessageQualifier(key);

    StringBuffer sb = new StringBuffer();
    // From here on, key is the loop variable. The key passed in is used only by the superclass
    // call above.
    for(Iterator it = qualifiers.keySet().iterator(); it.hasNext();)
    {
      key = (String)it.next();
      List list = (List)qualifiers.get(key);
      ListIterator lit = list.listIterator();
      while(lit.hasNext())
      {
        MessageQualifier mq = (MessageQualifier)lit.next();
        Record rec = mq.getRecord();
        if(!(rec instanceof DomRecordImpl)) // old format: convert and write back
        {
          // The name is taken from the record before conversion. The write-back and any error
          // message use this name.
          String name = rec.getRecordName();
          try
          {
            mq = Updater.update(mq, key);
            // The converted qualifier replaces the old one in the list before the write. If a
            // later step throws, the remove in the catch still drops this same element, because
            // set does not invalidate the iterator's last-returned position.
            lit.set(mq);
            // Runs after conversion, so it sees the record's DOM metadata.
            checkResources(mq.getRecord(), key);
            DomRecordImpl domr = (DomRecordImpl)mq.getRecord();
            // Brackets the superclass write. If writeMQ throws, afterSerialization is skipped and
            // the catch removes the entry.
            domr.beforeSerialization();
            super.writeMQ(conn, key, name, mq);
            domr.afterSerialization();
          }
          catch(Exception x)
          {
            x.printStackTrace();
            // Drops the failed qualifier, so callers get only the entries that converted and
            // saved.
            lit.remove();
            // Builds an entry of the form "key/name : exception" for the inherited errors
            // collection. The buffer is reset after each failure so that entries do not run
            // together.
            sb.append(key).append('/').append(name).append(" : ");
            sb.append(x.toString());
            errors.add(sb.toString());
            sb.setLength(0);
            System.err.println("DBManagerRepository error from "+key+"/"+name+":"+x.toString());
          }
        }
      }
    }
    return qualifiers;
  }

  /**
   * Records in resources the key of another record that a DOM record refers to. This happens only
   * when the record's metadata property recognizeFields is exactly "true" and its metadata key
   * differs from k. Example: metadata key "B", k "A", recognizeFields "true" puts "B"→"B". With k
   * "B", or recognizeFields "false", or a non-DOM record, nothing happens.
   */
  protected void checkResources(Object rec, String k)
  {
    boolean rf = false;
    String key = null;
    if(rec instanceof DomRecordImpl)
    {
      String rfp = ((DomRecordImpl)rec).getMetaData().getProperty("recognizeFields");
      if("true".equals(rfp))
        rf = true;
      key = ((DomRecordImpl)rec).getMetaData().getKey();
    }
    if(rf && key != null && !(k.equals(key)))
    {
      // The key is added only when absent, so repeated references leave a single entry.
      if(resources.get(key) == null)
        resources.put(key, key);
      return;
    }
  }

  // don't need to convert entire key -- just one mq at a time
  public MessageQualifier readMQ(Object path, String key, String name) throws ResourceAllocationException
  {
    // Converts and saves only this one qualifier. Other qualifiers under the key keep their stored
    // form until they are read.
    MessageQualifier mq = super.readMQ(path, key, name);
    if(!(mq.getRecord() instanceof DomRecordImpl))
    {
      try
      {
        mq = Updater.update(mq, key);
        DomRecordImpl domr = (DomRecordImpl)mq.getRecord();
        domr.beforeSerialization();
        super.writeMQ(path, key, name, mq);
        domr.afterSerialization();
      }
      catch(Exception x)
      {
         // A failure is wrapped with the original exception as its cause. If Updater.update threw,
         // mq is still the unconverted qualifier when its name is taken.
         ResourceAllocationException rax = new ResourceAllocationException(mq.getName()+" : "+x.toString());
         rax.initCause(x);
         throw rax;
      }
    }
    return mq;
  }

  /**
   * Converts a non-DOM qualifier before saving, so the stored record is always a DomRecordImpl. If
   * conversion fails, nothing is written and a ResourceAllocationException wraps the cause.
   */
  public void writeMQ(Object path, String key, String name, MessageQualifier mq) throws ResourceAllocationException
  {
    if(!(mq.getRecord() instanceof DomRecordImpl))
    {
      try
      {
        mq = Updater.update(mq, key);
      }
      catch(Exception x)
      {
         ResourceAllocationException rax = new ResourceAllocationException(x.toString());
         rax.initCause(x);
         throw rax;
      }
    }
    // Runs for both converted and already-DOM records. Without it the superclass would write the
    // record without the beforeSerialization step.
    DomRecordImpl dom = (DomRecordImpl)mq.getRecord();
    dom.beforeSerialization();
    super.writeMQ(path, key, name, mq);
    dom.afterSerialization();
  }

  /**
   * Fetches the stored qualifier through the superclass and clones it. It puts a clone of the
   * record on the cloned qualifier, then runs Updater.createEmptyDocument with true on that
   * record. The stored record must be a DomIndexedRecordImpl, or the cast throws
   * ClassCastException.
   */
  public Object getResolved(String key, String name)
                                    throws RemoteException, ResourceException
  {
    MessageQualifier mq = (MessageQualifier)super.get(key, name);
    mq = (MessageQualifier)mq.clone();
    DomIndexedRecordImpl rec = (DomIndexedRecordImpl)mq.getRecord();
    mq.setRecord((DomIndexedRecordImpl)rec.clone());
    Updater.createEmptyDocument(mq.getRecord(), true);
    return mq;
  }

  public Object getUnresolved(String key, String name)
                                  throws RemoteException, ResourceException
  {
    // Returns null for every key and name, without any lookup.
    return null;
  }

  /**
   * Does nothing with the given arrays and throws nothing.
   */
  public void put(String[] key, String[] name,
                                    MessageQualifier[] obj)
                                    throws RemoteException, ResourceException
  {

  }

  public int countTransformers()
                                    throws RemoteException, ResourceException
  {
    // Always reports zero transformers.
    return 0;
  }

  public void putTransformer(String key, String name,
                                    TransformerDefinition td)
                                    throws RemoteException, ResourceException
  {

  }

  public void putTransformer(String path, TransformerDefinition td)
                                    throws RemoteException, ResourceException
  {

  }

  public TransformerDefinition getTransformer(String key, String name)
                                    throws RemoteException, ResourceException
  {
    return null;
  }

  public TransformerDefinition getTransformer(String path)
                                    throws RemoteException, ResourceException
  {
    return null;
  }

  public void setEnableTransformer(String key, String name, boolean enable)
                                  throws RemoteException, ResourceException
  {

  }

  public void removeTransformer(String key, String name)
                                  throws RemoteException, ResourceException
  {

  }

  public void removeTransformerKey(String key)
                                    throws RemoteException, ResourceException
  {

  }

  public Map listTransformerKeys()
                                    throws RemoteException, ResourceException
  {
    // Returns null instead of an empty map, so a caller iterating the result must check for null
    // first.
    return null;
  }

  public Map listTransformer(String key)
                                    throws RemoteException, ResourceException
  {
    return null;
  }

  public void putMapplet(String category, String key, String name,
                                    MappletDefinition md)
                                    throws RemoteException, ResourceException
  {

  }

  public void putMapplet(String path, MappletDefinition md)
                                    throws RemoteException, ResourceException
  {

  }

  public MappletDefinition getMapplet(String category, String key, String name)
                                    throws RemoteException, ResourceException
  {
    return null;
  }

  public MappletDefinition getMapplet(String path)
                                    throws RemoteException, ResourceException
  {
    return null;
  }

  public void setEnableMapplet(String category, String key, String name,
                                    boolean enable)
                                    throws RemoteException, ResourceException
  {

  }

  public void removeMapplet(String category, String key, String name)
                                    throws RemoteException, ResourceException
  {

  }

  public void removeMappletKey(String category, String key)
                                    throws RemoteException, ResourceException
  {

  }

  public int countMapplets(String category)
                                    throws RemoteException, ResourceException
  {
    return 0;
  }

  public Map listMappletCategories()
                                    throws RemoteException, ResourceException
  {
    return null;
  }

  public Map listMappletKeys(String category)
                                    throws RemoteException, ResourceException
  {
    return null;
  }

  public Map listMapplets(String category, String key)
                                    throws RemoteException, ResourceException
  {
    return null;
  }

  public String[] listLists() throws RemoteException, ResourceException
  {
    // Returns null instead of an empty array, so no list keys are listed.
    return null;
  }

  public String[] getList(String key) throws RemoteException, ResourceException
  {
    return null;
  }

  public void removeList(String key) throws RemoteException, ResourceException
  {

  }

  public void putList(String key, String[] list)
                                  throws RemoteException, ResourceException
  {

  }

  public String[] listMappletMappings()
                                    throws RemoteException, ResourceException
  {
    return null;
  }

  public Object[] getMappletMapping(String key)
                                    throws RemoteException, ResourceException
  {
    return null;
  }

  public void removeMappletMapping(String key)
                                  throws RemoteException, ResourceException
  {

  }

  public void putMappletMapping(String key, String[] input, String[] output)
                                    throws RemoteException, ResourceException
  {

  }

  /**
   * The ten byte arrays are accepted and ignored, and nothing is stored.
   */
  public void putAsBytes(String key, String name, byte[] b1,
                                    byte[] b2, byte[] b3, byte[] b4,
                                    byte[] b5, byte[] b6, byte[] b7,
                                    byte[] b8, byte[] b9, byte[] b10)
                                    throws RemoteException, ResourceException
  {

  }

  public void putAsBytes(String[] key, String[] name, byte[] b1,
                                    byte[] b2, byte[] b3, byte[] b4,
                                    byte[] b5, byte[] b6, byte[] b7,
                                    byte[] b8, byte[] b9, byte[] b10)
                                    throws RemoteException, ResourceException
  {

  }

  public ByteArray getAsBytes(String key, String name)
                                    throws RemoteException, ResourceException
  {
    // Returns null for every key and name. No ByteArray is built.
    return null;
  }

  public Object[] listKeysAsArray()
                                    throws RemoteException, ResourceException
  {
    return null;
  }

  public Object[] listAsArray(String key)
                                    throws RemoteException, ResourceException
  {
    return null;
  }

  public void putFixedValuesAsBytes(String key, String name, byte[] b1,
                                    byte[] b2, byte[] b3, byte[] b4,
                                    byte[] b5, byte[] b6, byte[] b7,
                                    byte[] b8, byte[] b9, byte[] b10)
                                    throws RemoteException, ResourceException
  {

  }

  public void removeFixedValuesAsBytes(String key, String name, byte[] b1,
                                    byte[] b2, byte[] b3, byte[] b4,
                                    byte[] b5, byte[] b6, byte[] b7,
                                    byte[] b8, byte[] b9, byte[] b10)
                                    throws RemoteException, ResourceException
  {

  }

  public ByteArray getResolvedAsBytes(String key, String name)
                                    throws RemoteException, ResourceException
  {
    // Returns null, unlike getResolved, which builds its result from stored data.
    return null;
  }

  public void putTransformerAsBytes(String key, String name, byte[] b1,
                                    byte[] b2, byte[] b3, byte[] b4,
                                    byte[] b5, byte[] b6, byte[] b7,
                                    byte[] b8, byte[] b9, byte[] b10)
                                    throws RemoteException, ResourceException
  {

  }

  public void putTransformerAsBytes(String path,
                                    byte[] b1, byte[] b2, byte[] b3,
                                    byte[] b4, byte[] b5, byte[] b6,
                                    byte[] b7, byte[] b8, byte[] b9,
                                    byte[] b10)
                                    throws RemoteException, ResourceException
  {

  }

  public ByteArray getTransformerAsBytes(String key, String name)
                                    throws RemoteException, ResourceException
  {
    return null;
  }

  public ByteArray getTransformerAsBytes(String path)
                                    throws RemoteException, ResourceException
  {
    return null;
  }

  public Object[] listTransformerKeysAsArray()
                                    throws RemoteException, ResourceException
  {
    return null;
  }

  public Object[] listTransformerAsArray(String key)
                                    throws RemoteException, ResourceException
  {
    return null;
  }

  public void putMappletAsBytes(String category, String key, String name,
                                    byte[] b1, byte[] b2, byte[] b3,
                                    byte[] b4, byte[] b5, byte[] b6,
                                    byte[] b7, byte[] b8, byte[] b9,
                                    byte[] b10)
                                    throws RemoteException, ResourceException
  {

  }

  public void putMappletAsBytes(String path,
                                    byte[] b1, byte[] b2, byte[] b3,
                                    byte[] b4, byte[] b5, byte[] b6,
                                    byte[] b7, byte[] b8, byte[] b9,
                                    byte[] b10)
                                    throws RemoteException, ResourceException
  {

  }

  public ByteArray getMappletAsBytes(String category, String key, String name)
                                    throws RemoteException, ResourceException
  {
    return null;
  }

  public ByteArray getMappletAsBytes(String path)
                                    throws RemoteException, ResourceException
  {
    return null;
  }

  public Object[] listMappletCategoriesAsArray()
                                   throws RemoteException, ResourceException
  {
     return null;
  }

  public Object[] listMappletKeysAsArray(String category)
                                   throws RemoteException, ResourceException
  {
     return null;
  }

  public Object[] listMappletsAsArray(String category, String key)
                                   throws RemoteException, ResourceException
  {
     // Like the other mapplet listings here, this returns null for any category and key.
     return null;
  }
}
