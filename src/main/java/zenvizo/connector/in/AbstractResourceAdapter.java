/*
 * Base for an inbound resource adapter that stores configuration from setters, opens a license
 * client, and builds a DomMessageManager from a database reached by JDBC or by reflection, or from
 * a filesystem repository. Loading can run as Work on the bootstrap context's work manager, while
 * waitDataManager blocks callers on this object's monitor until dataManagerLoaded or
 * dataManagerException is set. start must run before anything that reaches the work manager,
 * because context is only assigned there. Subclasses implement endpoint activation and can keep
 * running Work in the listeners map by key, to be released singly or all together. Start and
 * completion events of Loggable work are printed to the log writer as LogRecords.
 */
package zenvizo.connector.in;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Record;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.ResourceAllocationException;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkEvent;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkListener;
import javax.resource.spi.work.WorkManager;
import javax.transaction.xa.XAResource;

import zenvizo.connector.DelegateCon;
import zenvizo.license.client.LicenseClient;
import zenvizo.license.client.LicenseClientImpl;
import zenvizo.record.DomDbManagerRepository;
import zenvizo.record.DomFsManagerRepository;
import zenvizo.record.DomIndexedRecordImpl;
import zenvizo.record.DomMessageManager;
import zenvizo.record.Updater;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.LogRecord;
import zenvizo.util.Loggable;
import zenvizo.util.URLParser;

public abstract class AbstractResourceAdapter
	implements ResourceAdapter, WorkListener {

	BootstrapContext context;
	MessageEndpointFactory endpointFactory;
	ActivationSpec activationSpec;

	String jndiName;
	URLParser debugURL;
	
	String licenseServer;
	String repository;
	String repositoryURL;
	String jdbcDriver;
	String jdbcUser;
	String jdbcPassword;
	String key;
	String characterSet;
	LicenseClient licenseClient;
	
	/**
	 * Cache of regressed records keyed by "key/recordName". Every access goes through
	 * synchronized(regressed).
	 */
	Map regressed = new HashMap();

	DomMessageManager messageManager;
	boolean needsDataManager;
	/**
	 * Written under this object's monitor and paired with notifyAll, so waitDataManager sees the
	 * change when it wakes.
	 */
	volatile boolean dataManagerLoaded;
	volatile Throwable dataManagerException;
	PrintWriter logWriter;
	/**
	 * Keyed by whatever the caller passes. Each access locks the map itself, not the adapter.
	 */
	HashMap listeners = new HashMap();
	volatile boolean started = false;
	
	/**
	 * A null or blank value is ignored, so an earlier name is kept. Only this setter trims before
	 * storing; the later setters store the raw string.
	 */
	public void setJndiName(String sn) {
		if(sn == null || sn.trim().length() <= 0) return;
		jndiName = sn.trim();
	}
	public String getJndiName() {
		return jndiName;
	}

	public void setLogWriter(PrintWriter pw) {
		logWriter = pw;
	}

	/**
	 * The URL's anchor is later parsed as the numeric debug level in loadDataManager. A malformed
	 * URL is reported as IllegalArgumentException carrying the URL text. If no writer was set yet,
	 * debugging falls back to System.err.
	 */
	public void setDebug(String url) {
		if(url == null || url.trim().length() <= 0) return;  
		try{
			debugURL = new URLParser(url);
		}catch(MalformedURLException ex){
			throw new IllegalArgumentException(url);
		}
		if(logWriter == null){
			logWriter = new PrintWriter(System.err);
		}
	}
	
	public String getDebug(){
		if(debugURL != null) return debugURL.toString();
		return null;
	}
	
	public void setLicenseServer(String url) {
		if(url == null || url.trim().length() <= 0) return;
		licenseServer = url;
	}
	public String getLicenseServer() {
		return licenseServer;
	}

	public void setRepository(String s) {
		if(s == null || s.trim().length() <= 0) return;
		repository = s;
	}
	public String getRepository() {
		return repository;
	}
	
	public void setRepositoryURL(String s) {
		if(s == null || s.trim().length() <= 0) return;
		repositoryURL = s;
	}
	public String getRepositoryURL() {
		return repositoryURL;
	}
	
	public void setJdbcDriver(String s){
		if(s == null || s.trim().length() <= 0) return;
    	jdbcDriver = s;
	}
	public String getJdbcDriver(){ return jdbcDriver; }

	public void setJdbcUser(String s){
		if(s == null || s.trim().length() <= 0) return;
		jdbcUser = s;
	}
	public String getJdbcUser(){ return jdbcUser; }
	
	public void setJdbcPassword(String s){
		if(s == null || s.trim().length() <= 0) return;
		jdbcPassword = s;
	}
	public String getJdbcPassword(){ return jdbcPassword; }

	public void setKey(String s){
		if(s == null || s.trim().length() <= 0) return;
		key = s;
	}
	public String getKey(){
		return key;
	}

	public void setCharacterSet(String cs){
		if(cs == null || cs.trim().length() <= 0) return;
		characterSet = cs;
	}
	public String getCharacterSet(){
		return characterSet;
	}
	LicenseClient getLicenseClient(){
		return licenseClient;
	}
	/**
	 * Runs once: a non-null licenseClient returns at once. If the constructor throws,
	 * licenseClient stays null and a later call tries again. If only connect throws, the error is
	 * printed and the client is kept.
	 */
	synchronized void manageLicense(String type){
		if(licenseClient != null) return;
		String url = null;
		String name = null;
		
		if(licenseServer != null){
			// For rmi or http URLs, the access point plus file becomes the client URL and the
			// anchor becomes the name. Any other value is used whole as the name, with no URL.
			if(licenseServer.startsWith("rmi://")||licenseServer.startsWith("http://")){
				try{
					URLParser pars = new URLParser(licenseServer);
					url = pars.getAccessPoint();
					url += pars.getFile();
					name = pars.getAnchor();
				}catch(Exception x){
					throw new IllegalArgumentException(licenseServer);
				}
			}else{
				name = licenseServer;
			}
		}
		if(name == null) name= "";
		try{
			if(url == null){
				int to = 10000;
				licenseClient = new LicenseClientImpl(name,type,to,false);
			}else{
				licenseClient = new LicenseClientImpl(name,type,url,false);
			}
			licenseClient.connect();
		}catch(Exception x){
			x.printStackTrace();
		}
	}
	
	/**
	 * Needs a key plus either a non-empty repositoryURL or any non-null repository. This mirrors
	 * the branches of loadDataManager.
	 */
	boolean needsDataManager(){
		if(this.key == null) return false;
		if(repositoryURL != null && repositoryURL.length() > 0) return true;
		if(repository != null)	return true;
		return false;
	}
	void asyncLoadDataManager(){
		try{
			// If the work manager refuses the Work, the exception is recorded and waiters are
			// woken, so waitDataManager returns false instead of blocking.
			context.getWorkManager().startWork(new DataManagerWork(this));
		}catch(WorkException wx){
			synchronized(this){
				dataManagerException = wx;
				notifyAll();
			}
		}
	}
	/**
	 * Waiting releases this monitor, which lets the synchronized loadDataManager finish on another
	 * thread. Returns true at once when the needsDataManager field is false.
	 */
	synchronized boolean waitDataManager(){
		if(needsDataManager){
			while(!dataManagerLoaded && dataManagerException == null){
				try{
					wait(5000L);	// break occasionally to recover from lost notification
				}catch(Exception x){}
			}
			if(dataManagerException != null){
				return false;
			}
		}
		return true;
	}
	/**
	 * Any Throwable, errors included, is stored rather than thrown. Waiters then stop with a false
	 * result.
	 */
	synchronized void quietLoadDataManager(){
		try{
			loadDataManager();
		}catch(Throwable th){
			dataManagerException = th;
			notifyAll();
		}
	}
	synchronized void loadDataManager()
		throws ResourceAllocationException
	{
		// A non-empty repositoryURL takes precedence over repository when both are set.
		if(repositoryURL != null && repositoryURL.length() > 0){
			Connection conn = null;
			String zenvizoBase = (String)AccessController.doPrivileged(
				new PrivilegedAction(){
					public Object run(){
						return System.getProperty("zenvizo.base");
					}
				} );
			// Reaches a Manager class by reflection. When the zenvizo.base property is absent,
			// conn stays null: no message manager is built, yet loading still counts as done.
			if("INTERNAL".equals(repositoryURL)){
				Class manager = null;
				try{
					manager = Class.forName("zenvizo.server.Manager");
					if(zenvizoBase != null){
						Object [] param = new Object[]{};
						Method method = manager.getDeclaredMethod("getInstance",(Class [])null);
						Object managerInstance = method.invoke(null,param);
						method = manager.getDeclaredMethod("getConnection",(Class [])null);
						conn = (Connection)method.invoke(managerInstance,param);
					}
				}catch(Exception e){
					String msg = "Can't use INTERNAL outside of a Zenvizo Server:";
					throw new ResourceAllocationException(msg+e.toString());
				}
			}else if(repositoryURL.startsWith("jdbc:")){
				try{
					Object drv = Class.forName(jdbcDriver).newInstance();
					// A relative HSQLDB database path is moved under the base directory, and the
					// field itself is rewritten. Example: jdbc:hsqldb:file:mydb with base /opt/z
					// becomes jdbc:hsqldb:file:/opt/z/db/hsql/mydb. A second load then sees an
					// absolute path and leaves it alone.
					if("org.hsqldb.jdbcDriver".equals(jdbcDriver)
							&& !repositoryURL.startsWith("jdbc:hsqldb:hsql://")
							&& zenvizoBase != null
					){
						int pos = repositoryURL.lastIndexOf(':');
						if(pos > 0){
							String d = repositoryURL.substring(0,pos); 
							String e = repositoryURL.substring(pos+1);
							File f= new File(e);
							if(!f.isAbsolute()){
								repositoryURL = d + ':' + zenvizoBase + File.separator + "db"
									+File.separator + "hsql" + File.separator + e;
							}
						}
					}
					// Without a user, the URL-only getConnection is used and jdbcPassword is not
					// passed.
					if(drv instanceof Driver){
						if(jdbcUser == null || jdbcUser.length() == 0){
							conn = DriverManager.getConnection(repositoryURL);
						}else{
							conn = DriverManager.getConnection(repositoryURL,jdbcUser,jdbcPassword);
						}
					}
				}catch(ClassNotFoundException e){
					throw new ResourceAllocationException(e.toString(),e);
				}catch(InstantiationException e){
					throw new ResourceAllocationException(e.toString(),e);
				}catch(IllegalAccessException e){
					throw new ResourceAllocationException(e.toString(),e);
				}catch(SQLException e){
					throw new ResourceAllocationException(e.toString(),e);
				}
			}
			if(conn != null){
				messageManager = new DomMessageManager();
				DomDbManagerRepository mr = new DomDbManagerRepository(conn,this.repository);
				messageManager.setManagerRepository(mr);
				try{
					if(debugURL != null){
						// A non-numeric anchor throws here and is swallowed, so loading continues
						// without debug levels.
						int dlevel = Integer.parseInt(debugURL.getAnchor());
						mr.setDebug(dlevel);
						messageManager.setDebug(dlevel);
					}
				}catch(Exception e){}
				Map keyMap = mr.readMessageQualifier(key);	// and its Resources
				HashMap resources = mr.getResources();
				Iterator it = resources.keySet().iterator();
				// Copies into keyMap only each resource's own entry from that resource's qualifier
				// map.
				while(it.hasNext()){
					String k = (String)it.next(); 
					Map map = mr.readMessageQualifier(k);
					keyMap.put(k,map.get(k));
				}
				messageManager.setMap(keyMap);
				try{
					conn.close();
				}catch(SQLException e){}
			}
			// Set after the JDBC branch even when conn was null, for example with an unknown URL
			// scheme or a driver class that is not a Driver.
			dataManagerLoaded = true;
			notifyAll();
		}else if(repository != null){
			messageManager = new DomMessageManager();
			DomFsManagerRepository mr = new DomFsManagerRepository(this.repository);
			messageManager.setManagerRepository(mr);
			try{
				if(debugURL != null){
					int dlevel = Integer.parseInt(debugURL.getAnchor());
					mr.setDebug(dlevel);
					messageManager.setDebug(dlevel);
				}
			}catch(Exception e){}
			Map keyMap = mr.readMessageQualifier(key);	// and its Resources
			HashMap resources = mr.getResources();
			Iterator it = resources.keySet().iterator();
			while(it.hasNext()){
				String k = (String)it.next(); 
				Map map = mr.readMessageQualifier(k);
				keyMap.put(k,map.get(k));
			}
			messageManager.setMap(keyMap);
			dataManagerLoaded = true;
			notifyAll();
		}
	}
	DomMessageManager getMessageManager(){	
		return this.messageManager;
	}

	/**
	 * Regresses each key/record-name pair at most once. For example, "K1" with record "Order" is
	 * cached as "K1/Order", so a second call skips Updater.regress. The return value is
	 * DelegateCon.realClone of the cached record, not the cache entry. upd must be a
	 * DomIndexedRecordImpl, or the cast fails.
	 */
	Record regress(String key,DomRecord upd)
		throws Exception
	{
		IndexedRecord ir = null;
		synchronized(regressed) {
			String name = upd.getRecordName();
			ir = (IndexedRecord) regressed.get(key + "/" + name);
			if (ir == null) {
				ir = Updater.regress((DomIndexedRecordImpl) upd, true);
				regressed.put(key + "/" + name, ir);
			}
		}
		return DelegateCon.realClone(ir);
	}
	
	/**
	 * Only stores the context and sets the flag. getWorkManager and asyncLoadDataManager depend on
	 * this context.
	 */
	public void start(BootstrapContext ctx)
		throws ResourceAdapterInternalException {
		this.context = ctx;
		started = true;
	}

	public void stop() {
		started = false;
	}

	public abstract void endpointActivation(
		MessageEndpointFactory endpointFactory,
		ActivationSpec spec)
		throws ResourceException;

	public abstract void endpointDeactivation(
		MessageEndpointFactory endpointFactory,
		ActivationSpec spec);

	public XAResource[] getXAResources(ActivationSpec[] specs)
		throws ResourceException {
		return null;
	}

	public void workAccepted(WorkEvent evt) {
	}

	public void workRejected(WorkEvent evt) {
	}

	/**
	 * Only Loggable work is logged, and nothing is logged without a writer.
	 */
	public void workStarted(WorkEvent evt) {
		if(logWriter == null) return;
		Object work = evt.getWork();
		if(!(work instanceof Loggable)) return;
		log((Loggable)work);
	}

	public void workCompleted(WorkEvent evt) {
		Object work = evt.getWork();
		if(logWriter == null){
			Throwable x = evt.getException();
			if(x == null && work instanceof Loggable){
				x = (Throwable)((Loggable)work).getLogEntry("error");
			}
			return;
		}
		// A completion exception is added to the work's entries under "error", so log(Loggable)
		// reports it as the record's error.
		if(!(work instanceof Loggable)) return;
		LogRecord.newInstance();
		Loggable lr = (Loggable)work;
		Throwable x = evt.getException();
		if(x != null) lr.addLogEntry("error",x);
		log(lr);
	}
	
	/**
	 * put replaces any Work already registered under the same key, without releasing it.
	 */
	void addListener(Object key, Work work) {
		synchronized (listeners) {
			listeners.put(key, work);
		}
	}
	
	boolean containsListener(Object key) {
		synchronized (listeners) {
			return listeners.get(key) != null;
		}
	}

	/**
	 * Releases the removed Work before returning it. Returns null when the key is absent.
	 */
	Object stopListener(Object key) {
		synchronized (listeners) {
			Work w = (Work)listeners.remove(key);
			if(w != null){
				w.release();
				return w;
			}
		}
		return null;
	}

	
	/**
	 * Matches by identity and removes only the first match. Unlike stopListener, it does not call
	 * release.
	 */
	boolean removeListener(Work work) {
		synchronized (listeners) {
			Iterator it = listeners.values().iterator();
			while (it.hasNext()) {
				if (work == it.next()) {	
					it.remove();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Releases every Work while still holding the lock, then empties the map.
	 */
	void stopListeners() {
		synchronized (listeners) {
			Iterator it = listeners.values().iterator();
			while(it.hasNext()){
				Work w = (Work)it.next();
				w.release();
			}
			listeners.clear();
		}
	}
	
	WorkManager getWorkManager() {
		return context.getWorkManager();
	}

	/**
	 * The id field is the adapter's hash code in base 16; for example, 255 prints as "ff".
	 * Exceptions while writing are swallowed.
	 */
	void log(Throwable th){
		if(logWriter == null){
			return;
		}
		LogRecord logRecord = LogRecord.newInstance();
		logRecord.fill("connector-inbound.endpoint-error");
		logRecord.setError(th);
		logRecord.addField("type",this.getClass().getName());
		if(this.jndiName != null) logRecord.addField("name",jndiName);
		logRecord.addField("id",Integer.toString(this.hashCode(),16));
		try{
			logWriter.print(logRecord);
			logWriter.flush();
		}catch(Exception ex){}
	}
	void log(String evt){
		if(logWriter == null){
			return;
		}
		LogRecord logRecord = LogRecord.newInstance();
		logRecord.fill(evt);
		logRecord.addField("type",this.getClass().getName());
		if(this.jndiName != null) logRecord.addField("name",jndiName);
		logRecord.addField("id",Integer.toString(this.hashCode(),16));
		try{
			logWriter.print(logRecord);
			logWriter.flush();
		}catch(Exception ex){}
	}

	/**
	 * The "error" entry becomes the record's error; every other entry is added as a field through
	 * its toString.
	 */
	void log(Loggable lr){
		if(logWriter == null) return;
		LogRecord logRecord = LogRecord.newInstance();
		logRecord.fill(lr.getLogRecordName());
		Iterator it = lr.logEntryIterator();
		while(it.hasNext()){
			Map.Entry ent = (Map.Entry)it.next();
			String key = (String)ent.getKey();
			if("error".equals(key)){
				logRecord.setError((Throwable)ent.getValue());
			}else{
				logRecord.addField(key,ent.getValue().toString());
			}
		}
		try{
			logWriter.print(logRecord);
			logWriter.flush();
		}catch(Exception ex){}
	}


}
