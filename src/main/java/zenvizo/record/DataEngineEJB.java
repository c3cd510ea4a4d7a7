/*
 * Adds DOM record support to the recognizer bean: record lookup, parsing and formatting handle
 * DomRecordImpl records here and pass any other record to the parent class. Lookups and
 * recognition hold a shared read lock from the Manager for their duration, and there is no such
 * lock in standalone mode. DomIndexedRecordImpl records are regressed through Updater and cached
 * in a static map keyed "key/name". Transformers are read from the ZENVIZO_TRANSFORM table, loaded
 * through one of two class loaders, and optionally configured from a serialized definition.
 */
package zenvizo.record;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;

import zenvizo.connector.MessageIndexedRecord;
import zenvizo.connector.ObjectIndexedRecordImpl;
import zenvizo.connector.cci.PropertyIndexedRecord;
import zenvizo.connector.data.ManagerRepository;
import zenvizo.connector.data.MessageManager;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.server.Manager;
import zenvizo.server.system.data.RecognizerEJB;
import zenvizo.transform.Transformer;
import zenvizo.transform.TransformerDefinition;
import zenvizo.util.Serialization;

import org.w3c.dom.Node;

import tyrex.concurrency.LockMode;
import tyrex.concurrency.LockNotHeldException;
import tyrex.concurrency.LockSet;

public class DataEngineEJB extends RecognizerEJB { 
	/**
	 * Cache of regressed records keyed by key + "/" + name; being static, every bean instance
	 * reads and fills the same map.
	 */
	static Map regressed = Collections.synchronizedMap(new HashMap());
	/**
	 * Shared by all instances and reassigned by each non-standalone construction; it stays null in
	 * standalone mode, which turns lock() and unlock() into no-ops.
	 */
	static LockSet lock;
	
	public DataEngineEJB() {
		// Standalone only when either property is exactly "true", because equals is
		// case-sensitive.
		boolean standalone = false;
		if ("true".equals(System.getProperty("zenvizo.connector.standalone")) ||
			"true".equals(System.getProperty("zenvizo.standalone"))) {
			standalone = true;
		}
		if (! standalone) {
			lock = Manager.getInstance().getLock("data-engine");
		}
	}
	
	ClassLoader getClassLoader() throws Exception {
		// Runs the class loader lookup with this class's own permissions rather than those of
		// callers on the stack when a security manager is active.
		ClassLoader classLoader = (ClassLoader)AccessController.doPrivileged(new PrivilegedExceptionAction() { 
				public Object run() throws Exception {
					return Manager.getInstance().getDBClassLoaderManager().getClassLoader();
				}
			}
		);	
		return classLoader;
	}
	
	void resetRegressed() {
		try {
			lock();
			// Replaces the map reference instead of clearing it; records already handed out stay
			// with their callers, and later lookups regress again.
			regressed = Collections.synchronizedMap(new HashMap());
		}
		finally {
			unlock();
		}
	}
	
	public IndexedRecord getIndexedRecord(String name, String key) 
										  throws MissingResourceException, RemoteException {
		try {
			lock();
			IndexedRecord rec = super.getIndexedRecord(name, key);
			// Records that are not DOM records are returned as they are and never cached.
			if (! (rec instanceof DomIndexedRecordImpl)) return rec;
			try {
				boolean clone = false;
				IndexedRecord ir = null;
				// For example key "orders" and name "Invoice" give the cache key "orders/Invoice".
				ir = (IndexedRecord) regressed.get(key + "/" + name);
				if (ir == null) {
					// On a cache miss the regressed record is stored, so later calls for the same
					// pair return that same shared instance.
					ir = Updater.regress((DomIndexedRecordImpl) rec, true);
					regressed.put(key + "/" + name, ir);
				}
				else clone = true;
				return ir;
			}
			catch(Exception x) {
				x.printStackTrace();
				// Any failure in regressing becomes a MissingResourceException that carries name
				// and key and keeps the original exception as its cause.
				MissingResourceException mx = new MissingResourceException(x.toString(), name, key);
				mx.initCause(x);
				throw mx;
			}
		}
		finally {
			unlock();
		}
	}
	
	public MappedRecord getDomMappedRecord(String name, String key) 
										   throws MissingResourceException {
		// A null or empty name returns a new empty record without locking or querying the parent.
		if (name == null || name.length() == 0) 
			return new DomMappedRecordImpl();
		// The monitor on the message manager's map is taken first and the read lock inside it, so
		// callers of this method and getDomIndexedRecord are serialized on that map.
		synchronized(mm.getMap()) {
			try {
				lock();
				try {
					// Assumes the parent returns a DomIndexedRecordImpl, otherwise a
					// ClassCastException propagates; the mapped record wraps the same raw Node and
					// copies its metadata.
					DomIndexedRecordImpl rec = (DomIndexedRecordImpl) super.getIndexedRecord(name, key);
					DomMappedRecordImpl mapped = new DomMappedRecordImpl((Node)rec.getRaw());
					mapped.setMetaData(rec.getMetaData());
					return mapped;
				}
				catch(RemoteException rx) {}
				return null;
			}
			finally {
				unlock();
			}
		}
	}
	
	public IndexedRecord getDomIndexedRecord(String name, String key) 
											 throws MissingResourceException {
		if (name == null || name.length() == 0) 
			return new DomIndexedRecordImpl();
		synchronized(mm.getMap()) {
			try {
				lock();
				try {
					// Unlike getIndexedRecord, this returns the parent's record without regressing
					// or caching it.
					return super.getIndexedRecord(name, key);
				}
				catch(RemoteException rx) {}
				return null;
			}
			finally {
				unlock();
			}
		}
	}
	
	public Record extract(Object data, Record rec, Properties prop) 
						  throws MissingResourceException, ParseException, 
								 UnsupportedEncodingException, RemoteException {
		// Null data leaves rec untouched.
		if (data == null) return rec;
		if (rec instanceof DomRecordImpl) {
			if (data instanceof String) {
				((DomRecordImpl)rec).parse((String) data);
			}
			else if (data instanceof byte[]) {
				((DomRecordImpl)rec).parse((byte[]) data);
			}
			else {
				// DOM records accept only String or byte[] input; any other type is rejected, with
				// its class name as the message.
				throw new UnsupportedEncodingException(data.getClass().getName());
			}
			return rec;
		}
		return super.extract(data, rec, prop);
	}
	
	public String formatString(Record rec, Properties p) 
							   throws MissingResourceException, IllegalArgumentException,
									  UnsupportedEncodingException, RemoteException {
		if (rec instanceof DomRecordImpl) {
			Object res = ((DomRecordImpl)rec).assemble();
			if (res instanceof String)
				return (String) res;
			// Bytes are decoded with the platform default charset, and formatBytes below encodes
			// with it as well.
			return new String((byte[])res);
		}
		return super.formatString(rec, p);
	}
	
	public byte[] formatBytes(Record rec, Properties p) 
							  throws MissingResourceException, IllegalArgumentException,
									 UnsupportedEncodingException, RemoteException {
		if (rec instanceof DomRecordImpl) {
			Object res = ((DomRecordImpl)rec).assemble();
			if (res instanceof String)
				return ((String) res).getBytes();
			return (byte[]) res;
		}
		return super.formatBytes(rec, p);
	}

	public String recognize(Object message, String[] where) 
							throws MissingResourceException, RemoteException {
		try {
			lock();
			// Entries are tried in order and null entries are skipped; the first one that verify
			// qualifies decides the result.
			for (int i = 0; i < where.length; i ++) {
				if (where[i] == null) continue;
				MessageQualifier mq = mm.verify(message, where[i], (String[]) null);
				if (mq != null) {
					// An entry that already has a slash, such as "orders/Invoice", is returned as
					// is; a bare key "orders" gets the qualifier's name appended, so a non-null
					// result always contains a slash.
					int slash = where[i].indexOf("/");
					if (slash == -1) {
						return where[i] + "/" + mq.getName();
					}
					return where[i];
				}
			}
			return null;
		}
		finally {
			unlock();
		}
	}

	public MappedRecord recognizeAndExtract(Object message, String[] where) 
											throws MissingResourceException, ParseException, 
												   UnsupportedEncodingException, RemoteException {
		// recognize takes and releases the lock itself, and getIndexedRecord takes it again, so no
		// lock is held in between.
		String recName = recognize(message, where);
		if (recName == null) return null;
		int slash = recName.indexOf("/");
		// The name is split at its first slash: "orders/Invoice" gives key "orders" and name
		// "Invoice".
		String key = recName.substring(0, slash);
		recName = recName.substring(slash+1);
		IndexedRecord ir = getIndexedRecord(recName, key);
		if ((ir instanceof MessageIndexedRecord)||(ir instanceof ObjectIndexedRecordImpl) ||
			(ir instanceof PropertyIndexedRecord)) {
			// Records of these three types go through cloneIndexedRecord before they are filled,
			// while DOM records come straight from the regress cache.
			ir = cloneIndexedRecord(ir);
		}
		MappedRecord mp = getMappedRecord(ir);
		Properties props = new Properties();
		props.put("validator", "null");
		extract(message, mp, props);
		return mp;
	}
	
	/**
	 * This and the two repository factories below give the parent DOM-aware variants of its
	 * manager and its database or filesystem repositories.
	 */
	protected MessageManager createMessageManager() {
		return new DomMessageManager();
	}
	
	protected ManagerRepository createManagerRepository(Connection c) {
		return new DomDbManagerRepository(c);
	}
	
	protected ManagerRepository createManagerRepository(String repository) {
		return new DomFsManagerRepository(repository);
	}
	
	public void ejbRemove() {
		try {
			// Closes the inherited connection and ignores any error while closing.
			if (connection != null) {
				connection.close();
			}
		}
		catch(Exception x) {}
	}
    
    public Transformer getTransformer(String path) throws MissingResourceException, RemoteException {
        // Splits at the first slash; a path with no slash makes substring(0, -1) throw, which is
        // not turned into a MissingResourceException.
        int slash = path.indexOf("/");
        return getTransformer(path.substring(0, slash), path.substring(slash+1));
    }
		
    public Transformer getTransformer(String key, String name) throws MissingResourceException, RemoteException {
        Connection conn = null;
        try {
            conn = getConnection();
            // Only rows with ENABLE='1' are selected; a CONFIG value of "1" means a serialized
            // definition is stored in TDEF.
            PreparedStatement ps = conn.prepareStatement("select CLASS, CONFIG from ZENVIZO_TRANSFORM where MKEY=? AND NAME=? AND ENABLE='1'");
            ps.setString(1, key);
            ps.setString(2, name);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                rs.close();
                ps.close();
                // The catch below wraps this exception once more.
                throw new MissingResourceException("", key, name);
            }
            String cname = rs.getString(1);
            String conf = rs.getString(2);
            rs.close();
            ps.close();
            Transformer transfo = null;
            // Class names starting with "zenvizo." are loaded by this bean's own class loader, and
            // all others by the database class loader.
            if (cname.startsWith("zenvizo.")) {
                ClassLoader cl = getClass().getClassLoader();
                transfo = (Transformer) cl.loadClass(cname).newInstance();
            }
            else {
                transfo = (Transformer) getClassLoader().loadClass(cname).newInstance();
            }
            if (conf.equals("1")) {
                // This second query does not filter on ENABLE, and if it finds no row the
                // transformer is returned unconfigured.
                ps = conn.prepareStatement("select TDEF from ZENVIZO_TRANSFORM where MKEY=? AND NAME=?");
                ps.setString(1, key);
                ps.setString(2, name);
                rs = ps.executeQuery();
                if (rs.next()) {
                    byte[] buff = rs.getBytes(1);
                    rs.close();
                    ps.close();
                    TransformerDefinition td = 
                        (TransformerDefinition) Serialization.getBufferedObject(buff);
                    transfo.configure(td);
                }
                rs.close();
                ps.close();
            }
            return transfo;
        }
        catch(Throwable x) {
            x.printStackTrace();
            MissingResourceException mx = new MissingResourceException(x.toString(), name, key);
            mx.initCause(x); throw mx;
        }
        finally {
            if (conn != null) {
                try { closeConnection(conn); } catch(Throwable t) {}
            }
        }
    }

	MessageManager getMessageManager() { return mm; }
	protected void lock() {
		// Read mode only, so concurrent callers of these methods do not exclude one another.
		if (lock != null) lock.lock(LockMode.Read);
	}
	
	protected void unlock() {
		try {
			if (lock != null) lock.unlock(LockMode.Read);
		}
		catch(LockNotHeldException x) {}
	}
}
