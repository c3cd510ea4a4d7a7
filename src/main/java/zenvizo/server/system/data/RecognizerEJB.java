package zenvizo.server.system.data;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;

import zenvizo.connector.DelegateCon;
import zenvizo.connector.MessageIndexedRecord;
import zenvizo.connector.ObjectIndexedRecordImpl;
import zenvizo.connector.PropertyIndexedRecordImpl;
import zenvizo.connector.XMLIndexedRecord;
import zenvizo.connector.data.AbstractManagerRepository;
import zenvizo.connector.data.DBManagerRepository;
import zenvizo.connector.data.FSManagerRepository;
import zenvizo.connector.data.ManagerRepository;
import zenvizo.connector.data.MessageManager;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.convert.LineIterator;
import zenvizo.convert.LineMessageWriter;
import zenvizo.convert.MessageUtility;
import zenvizo.record.DomIndexedRecordImpl;
import zenvizo.record.DomMessageManager;
import zenvizo.record.cci.DomRecord;

/**
 * The recognizer of the data engine: it loads the message qualifiers of a
 * repository (a folder, or a database) into its MessageManager, recognizes
 * which record a message is by their formulas, gives the records, extracts
 * messages into them and formats them back, tells duplicates, and gives the
 * iterators and writers of the message streams. The subclasses give the
 * repository through the hooks getRepositoryDir and getConnection.
 */
public class RecognizerEJB
{
  /** the connection to the repository database, if any */
  protected Connection connection;
  /** the message qualifiers of the repository */
  protected MessageManager mm;

  static Map duplicates = new HashMap();

  public void ejbCreate()
    throws CreateException
  {
    mm = createMessageManager();
    try
    {
      ManagerRepository repository = null;
      String dir = null;
      try
      {
        dir = getRepositoryDir();
      }
      catch (NullPointerException x)
      {
      }
      if (dir != null)
        repository = createManagerRepository(dir);
      else
      {
        Connection c = null;
        try
        {
          c = getConnection();
        }
        catch (NullPointerException x)
        {
        }
        if (c != null)
          repository = createManagerRepository(c);
      }
      if (repository == null)
      {
        mm.setMap(new HashMap());
        return;
      }
      ((AbstractManagerRepository)repository).setDebug(getDebug());
      mm.setManagerRepository(repository);
      Map qualifiers = ((AbstractManagerRepository)repository).readMessageQualifier();
      if (mm instanceof DomMessageManager)
        ((DomMessageManager)mm).setStandaloneMap(qualifiers);
      else
        mm.setMap(qualifiers);
    }
    catch (Exception x)
    {
      CreateException cx = new CreateException(x.toString());
      cx.initCause(x);
      throw cx;
    }
  }

  // hooks

  protected Connection getConnection()
    throws Exception
  {
    return connection;
  }

  protected void closeConnection(Connection c)
  {
    try
    {
      if (c != null && c != connection)
        c.close();
    }
    catch (Exception x)
    {
    }
  }

  protected String getRepositoryDir()
    throws Exception
  {
    return null;
  }

  protected boolean getDebug()
    throws Exception
  {
    return false;
  }

  protected MessageManager createMessageManager()
  {
    return new MessageManager();
  }

  protected ManagerRepository createManagerRepository(Connection c)
  {
    return new DBManagerRepository(c);
  }

  protected ManagerRepository createManagerRepository(String repository)
  {
    return new FSManagerRepository(repository);
  }

  // records

  /**
   * @return a copy of the record of that name in the key
   * @throws MissingResourceException if the repository has none
   */
  public IndexedRecord getIndexedRecord(String name, String key)
    throws MissingResourceException, RemoteException
  {
    IndexedRecord rec = mm.getRecord(name, key);
    if (rec == null)
      throw new MissingResourceException(key + "/" + name + ": no such record", name, key);
    return rec;
  }

  public MappedRecord getMappedRecord(String name, String key)
    throws MissingResourceException, RemoteException
  {
    return getMappedRecord(getIndexedRecord(name, key));
  }

  /**
   * @return the mapped view of an indexed record
   */
  public MappedRecord getMappedRecord(IndexedRecord ir)
  {
    if (ir instanceof MessageIndexedRecord)
      return DelegateCon.createMessageMappedRecord((MessageIndexedRecord)ir);
    if (ir instanceof XMLIndexedRecord)
      return DelegateCon.createXMLMappedRecord((XMLIndexedRecord)ir);
    if (ir instanceof PropertyIndexedRecordImpl)
      return DelegateCon.createPropertyMappedRecord((PropertyIndexedRecordImpl)ir);
    if (ir instanceof ObjectIndexedRecordImpl)
      return DelegateCon.createObjectMappedRecord((ObjectIndexedRecordImpl)ir);
    if (ir instanceof DomIndexedRecordImpl)
    {
      MappedRecord m = (MappedRecord)zenvizo.record.DelegateRec.createMappedRecord((DomRecord)ir);
      ((DomRecord)m).setMetaData(((DomRecord)ir).getMetaData());
      return m;
    }
    throw new IllegalArgumentException(ir == null ? null : ir.getClass().getName());
  }

  public IndexedRecord cloneIndexedRecord(IndexedRecord ir)
  {
    return DelegateCon.realClone(ir);
  }

  public Record extract(Object data, Record rec, Properties prop)
    throws MissingResourceException, ParseException, UnsupportedEncodingException, RemoteException
  {
    return MessageUtility.extract(data, rec, prop);
  }

  public String formatString(Record rec, Properties p)
    throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException, RemoteException
  {
    return MessageUtility.formatString(rec, p);
  }

  public byte[] formatBytes(Record rec, Properties p)
    throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException, RemoteException
  {
    return MessageUtility.formatBytes(rec, p);
  }

  // recognition

  /**
   * @return "key/name" of the first record of the key (or "key/name" given)
   * whose formulas the message fits, null if none does
   */
  public String recognize(Object message, String key)
    throws MissingResourceException, RemoteException
  {
    return recognize(message, new String[] {key});
  }

  public String recognize(Object message, String[] where)
    throws MissingResourceException, RemoteException
  {
    for (int i = 0; where != null && i < where.length; i++)
    {
      MessageQualifier mq = where[i] == null ? null : mm.verify(message, where[i], (String[])null);
      if (mq != null)
        return where[i].indexOf('/') == -1 ? where[i] + "/" + mq.getName() : where[i];
    }
    return null;
  }

  /**
   * @return the record the message is, filled from the message, or null
   */
  public MappedRecord recognizeAndExtract(Object message, String key)
    throws MissingResourceException, ParseException, UnsupportedEncodingException, RemoteException
  {
    return recognizeAndExtract(message, new String[] {key});
  }

  public MappedRecord recognizeAndExtract(Object message, String[] where)
    throws MissingResourceException, ParseException, UnsupportedEncodingException, RemoteException
  {
    String found = recognize(message, where);
    if (found == null)
      return null;
    int slash = found.indexOf('/');
    MappedRecord mr = getMappedRecord(cloneIndexedRecord(getIndexedRecord(found.substring(slash + 1), found.substring(0, slash))));
    extract(message, mr, null);
    return mr;
  }

  // duplicates

  /**
   * @param timeout ms during which the same message at the location is a duplicate
   * @param keep remember the message when it is not a duplicate
   * @return true when the same message came to the location within the timeout
   */
  public boolean isDuplicate(Object candidate, String location, long timeout, boolean keep)
    throws RemoteException
  {
    return isDuplicate(candidate, location, timeout, null, null, null, keep);
  }

  public boolean isDuplicate(Object candidate, String location, long timeout, String primaryNeedKey,
                             String needKey2, String needKey3, boolean keep)
    throws RemoteException
  {
    String k = duplicateKey(candidate, location, primaryNeedKey, needKey2, needKey3);
    long now = System.currentTimeMillis();
    synchronized (duplicates)
    {
      Long seen = (Long)duplicates.get(k);
      if (seen != null && (timeout <= 0 || now - seen.longValue() < timeout))
        return true;
      if (keep)
        duplicates.put(k, Long.valueOf(now));
      return false;
    }
  }

  public void resetDuplicate(Object candidate, String location)
    throws RemoteException
  {
    synchronized (duplicates)
    {
      duplicates.remove(duplicateKey(candidate, location, null, null, null));
    }
  }

  static String duplicateKey(Object candidate, String location, String k1, String k2, String k3)
  {
    String data = (candidate instanceof byte[]) ? new String((byte[])candidate) : String.valueOf(candidate);
    return location + "|" + k1 + "|" + k2 + "|" + k3 + "|" + data;
  }

  // message streams

  /**
   * @return the iterator over the messages of the data, of the class that
   * the repository configures for the key (lines by default)
   */
  public MessageIterator getMessageIterator(Object data, String key)
    throws RemoteException
  {
    String cn = mm.getMessageIterator(key);
    MessageIterator it = (cn == null) ? new LineIterator() : (MessageIterator)newInstance(cn);
    it.setMessage(data);
    return it;
  }

  /**
   * @return the writer of messages of the class that the repository
   * configures for the key (lines by default)
   */
  public MessageWriter getMessageWriter(String key)
    throws RemoteException
  {
    String cn = mm.getMessageWriter(key);
    return (cn == null) ? new LineMessageWriter() : (MessageWriter)newInstance(cn);
  }

  static Object newInstance(String cn)
  {
    try
    {
      return Class.forName(cn).newInstance();
    }
    catch (Exception x)
    {
      throw new MissingResourceException(x.toString(), cn, "");
    }
  }
}
