/*
 * Holds a process definition's deployment settings together with its root scope, message
 * definitions and tool definitions; load fills it from XML through the XMLJava converter, then
 * sorts the scope tree and links parents back to this object. Query methods walk the root scope,
 * and in places its sequence, collecting receives, invokes, user work, expirable activities, fault
 * names and alert names into fresh arrays on each call. Fault and alert name lists start with
 * entries derived from the definitions' ports, followed by those gathered from the scope. Most
 * queries return null when no scope is set.
 */
package zenvizo.process.bpel;

import java.io.File;
import java.util.ArrayList;

import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.ConfigProperty;

public class Process extends NamedDescription
{
	/**
	 * Codes for processType; setProcessType stores any int without checking it against these four.
	 */
	public static final int MDB=0;
	public static final int EJB=1;
	public static final int WEBSRV=2;
	public static final int TIMER=3;
	
	int processType;
	String displayName;
	boolean inMemory;
	boolean transacted;
	int transactionTimeout;
	/**
	 * trace, version, biJdbcJndi and autoEnable start with non-zero defaults that remain unless
	 * the matching setter is called.
	 */
	int trace=3;
	boolean tracePerSession;
	int version=1;
	String biJdbcJndi="jdbc/bi";
	String disableOnError[];
	String smtpHost;
	String smtpUser;
	String smtpPassword;
	Notification notification[];
	long historySize;
	long historyDuration;
	long historyContextSize;
	long historyContextDuration;
	String deleteHistory;
	boolean strictOrder;
	boolean skipDuplicate;
	boolean autoEnable=true;
	int maxInstances;
	boolean archive;
	String archivePath;
	int maxArchiveCount;
	ConfigParameter configParameter[];
	ConfigProperty resource[];
	String extraClassPath;
	Definitions definitions;
	ToolDefinitions toolDefinitions;
	Scope scope;

	boolean valid;

	/**
	 * The getters of the same names compute their results from scope on each call and never read
	 * or write these fields.
	 */
	public transient Activity firstReceive;
	public transient Activity firstUserWork;
	public transient Activity receive[];
	public transient Activity userWork[];
	public transient Activity expirable[];
	public transient String faultName[];
	public transient String alertName[];
	public transient Alert alerts[];

	public void setDisplayName(String val) { displayName=val; }
	public String getDisplayName() { return displayName; }
	public void setInMemory(boolean val) { inMemory=val; }
	public boolean getInMemory() { return inMemory; }
	public void setTransacted(boolean val) { transacted=val; }
	public boolean getTransacted() { return transacted; }
	public void setTransactionTimeout(int val) { transactionTimeout=val; }
	public int getTransactionTimeout() { return transactionTimeout; }
	public void setVersion(int val) { version=val; }
	public int getVersion() { return version; }
	public void setTrace(int val) { trace=val; }
	public int getTrace() { return trace; }
	public void setTracePerSession(boolean val) { tracePerSession=val; }
	public boolean getTracePerSession() { return tracePerSession; }
	public void setMaxInstances(int val) { maxInstances=val; }
	public int getMaxInstances() { return maxInstances; }
	public void setBiJdbcJndi(String val) { biJdbcJndi=val; }
	public String getBiJdbcJndi() { return biJdbcJndi; }

	public void setDisableOnError(String val[]) { disableOnError=val; }
	public String[] getDisableOnError() { return disableOnError;  }

	public void setSmtpHost(String val) { smtpHost=val; }
	public String getSmtpHost() { return smtpHost; }
	public void setSmtpUser(String val) { smtpUser=val; }
	public String getSmtpUser() { return smtpUser; }
	public void setSmtpPassword(String val) { smtpPassword=val; }
	public String getSmtpPassword() { return smtpPassword; }
	public void setNotification(Notification val[]) { notification=val; }
	public Notification[] getNotification() { return notification; }

	public void setConfigParameter(ConfigParameter val[]) { configParameter=val; }
	public ConfigParameter[] getConfigParameter() { return configParameter; }

	public void setResource(ConfigProperty val[]) { resource=val; }
	public ConfigProperty[] getResource() { return resource; }

	public void setHistorySize(long val) { historySize=val; }
	public long getHistorySize() { return historySize; }
	public void setHistoryDuration(long val) { historyDuration=val; }
	public long getHistoryDuration() { return historyDuration; }
	public void setHistoryContextSize(long val) { historyContextSize=val; }
	public long getHistoryContextSize() { return historyContextSize; }
	public void setHistoryContextDuration(long val) { historyContextDuration=val; }
	public long getHistoryContextDuration() { return historyContextDuration; }
	public void setDeleteHistory(String val) { deleteHistory=val; }
	public String getDeleteHistory() { return deleteHistory; }

	public void setValid(boolean val) { valid=val; }
	public boolean isValid() { return valid; }

	public void setStrictOrder(boolean val) { strictOrder=val; }
	public boolean getStrictOrder() { return strictOrder; }
	public void setSkipDuplicate(boolean val) { skipDuplicate=val; }
	public boolean getSkipDuplicate() { return skipDuplicate; }
	public void setAutoEnable(boolean val) { autoEnable=val; }
	public boolean getAutoEnable() { return autoEnable; }
	public void setArchive(boolean val) { archive=val; }
	public boolean getArchive() { return archive; }
	public void setArchivePath(String val) { archivePath=val; }
	// defaults to <zenvizo.base>/var/archive/<process name>, creating it if needed
	public String getArchivePath() {
		if(archivePath==null || archivePath.length()==0) {
			// Requires the zenvizo.base system property; when it is absent getProperty returns
			// null and the replace call below throws NullPointerException.
			archivePath=System.getProperty("zenvizo.base");
	
			archivePath=archivePath.replace('/',File.separatorChar);
			if (!archivePath.endsWith(File.separator))
				archivePath=archivePath+File.separatorChar;
			// Example on Unix with base /opt/z and process name p1: /opt/z becomes /opt/z/, then
			// /opt/z//var/archive, then /opt/z//var/archive/p1.
			archivePath=archivePath+"/var/archive";
			archivePath=archivePath.replace('/',File.separatorChar);
			archivePath=archivePath+File.separatorChar+getName();
	
			// The result of mkdirs is ignored, and because the path is cached in archivePath,
			// later calls skip this block and do not retry directory creation.
			new File(archivePath).mkdirs();
		}
		return archivePath;
	}
	public void setMaxArchiveCount(int val) { maxArchiveCount=val; }
	public int getMaxArchiveCount() { return maxArchiveCount; }
	

	public int getProcessType() { return processType; }
	public void setProcessType(int processType) { this.processType = processType; }
	
	public void setExtraClassPath(String val) { extraClassPath=val; }
	public String getExtraClassPath() { return extraClassPath; }
	public void setScope(Scope val) { scope=val; }
	public Scope getScope() { return scope; }
	public void setDefinitions(Definitions val) { definitions=val; }
	public Definitions getDefinitions() { return definitions; }
	
	// gets the URI of the message, resolving a variable to its message type first
	public String getDataURI(String name, boolean variable) {
		// Returns null as soon as any link in the lookup is missing.
		if(name==null || definitions==null) return null;
		if(variable) {
			Variable var=definitions.getVariable(name);
			if(var==null) return null;
			// The variable name is replaced by its message type, which is then looked up as a
			// message name.
			name=var.getMessageType();
			if(name==null) return null;
		}
		Message msg=definitions.getMessage(name);
		if(msg==null) return null;
		return msg.getUri();
	}
	
	public void setToolDefinitions(ToolDefinitions val) { toolDefinitions=val; }
	public ToolDefinitions getToolDefinitions() { return toolDefinitions; }

	// gets the first receive in sequence
	public Activity getFirstReceive() {
		// Unlike getReceive, this reads scope and its sequence without null checks, so both must
		// already be set.
		Sequence seq=scope.getSequence();
		return seq.getFirstReceive();	
	}

	public Activity[] getReceive() {
		if(scope==null) return null;
		Sequence seq=scope.getSequence();
		if(seq==null) return null;
		ArrayList lst=new ArrayList();
		seq.getReceive(lst);
		// Passing a typed empty array makes toArray return an Activity[], so every element the
		// sequence added must be an Activity.
		return (Activity[])lst.toArray(new Activity[0]);
	}

	public Invoke[] getInvoke() {
		if(scope==null) return null;
		ArrayList lst=new ArrayList();
		// Invokes are collected from the whole scope, not only from its sequence as getReceive
		// does.
		scope.getInvoke(lst);
		return (Invoke[])lst.toArray(new Invoke[0]);
	}

	// gets the first userWork in sequence
	public Activity getFirstUserWork() {
		Sequence seq=scope.getSequence();
		return seq.getFirstUserWork();	
	}

	public Activity[] getUserWork() {
		if(scope==null) return null;
		ArrayList lst=new ArrayList();
		scope.getUserWork(lst);
		return (Activity[])lst.toArray(new Activity[0]);
	}
	
	public Activity[] getExpirable() {
		if(scope==null) return null;
		ArrayList lst=new ArrayList();
		// The root scope counts as expirable when it has a timeout, and it is placed first; null
		// is still returned when there is no sequence.
		if(scope.getTimeout()!=null)
			lst.add(scope);
		Sequence seq=scope.getSequence();
		if(seq==null) return null;
		seq.getExpirable(lst);
		return (Activity[])lst.toArray(new Activity[0]);
	}

	public void sort() {
		if(scope==null) return;
		scope.sort();
	}

	// scope owning the alarm, fault or compensation handler that contains the activity
	public Scope getHandlerScope(Activity a) {
        // The walk starts at a itself, so a handler passed directly is its own match; the result
        // is null when no handler is found, and the cast assumes the handler's parent is a Scope.
        NamedDescription cur=a;
        for(;cur!=null;cur=cur.getParent()) {
            if(cur instanceof AlarmHandler || cur instanceof FaultHandler || cur instanceof CompensationHandler)
            	break;
		}
		if(cur==null) return null;
		return (Scope) cur.getParent();
	}

	public void setParent(NamedDescription p) {
		super.setParent(p);
		// Re-links the root scope to this process, so parent walks from any activity end at the
		// Process.
		if(scope!=null)
			scope.setParent(this);
	}

	public Scope getParentScopeWithTimeout(Activity a) {
        // Returns the nearest enclosing Scope with a timeout, including a itself when it is such a
        // scope.
        for(NamedDescription cur=a;cur!=null;cur=cur.getParent()) {
            if(cur instanceof Scope) {
            	Scope s=(Scope)cur;
            	if(s.getTimeout()!=null)
            		return s;
            }
        }
        return null;
	}

	public String[] getFaultName() {
		if(scope==null) return null;
		if(definitions==null)
			return scope.getFaultName();
		// Without definitions or ports, only the scope's names are returned.
		Port port[]=definitions.getPort();
		if(port==null)
			return scope.getFaultName();
		ArrayList faults=new ArrayList();
		for(int i=0; i<port.length; i++) {
			// Example: a jms port q1, a receiving websrv port ws and a non-receiving ejb port e
			// give port-dysfunction-q1 and port-dysfunction-ws, followed by the scope's own fault
			// names.
			if("jms".equals(port[i].getType()))
				faults.add("port-dysfunction-"+port[i].getName());
			else if(port[i].isReceive()) {
				if("websrv".equals(port[i].getType()) || "ejb".equals(port[i].getType()))
					faults.add("port-dysfunction-"+port[i].getName());
			}
		}
		// The scope appends to the same list, so port-derived names always come first.
		scope.getFaultsName(faults);
		return (String[])faults.toArray(new String[0]);
	}
	
	public String[] getAlertName() {
		if(scope==null) return null;
		if(definitions==null)
			return scope.getAlertName();
		Port port[]=definitions.getPort();
		if(port==null)
			return scope.getAlertName();
		ArrayList alerts=new ArrayList();
		for(int i=0; i<port.length; i++) {
			// Same port rule as getFaultName, with the port-warning- prefix; the scope's alert
			// names are appended after.
			if("jms".equals(port[i].getType()))
				alerts.add("port-warning-"+port[i].getName());
			else if(port[i].isReceive()) {
				if("websrv".equals(port[i].getType()) || "ejb".equals(port[i].getType()))
					alerts.add("port-warning-"+port[i].getName());
			}
		}
		scope.getAlertsName(alerts);
		return (String[])alerts.toArray(new String[0]);
	}

	public Alert[] getAlerts() {
		if(scope==null) return null;
		ArrayList alerts=new ArrayList();
		scope.getAlerts(alerts);
		// Writes the alert count and each alert with its class to stderr on every call.
		System.err.println("getAlerts:<"+alerts.size()+">");
		for(int i=0; i<alerts.size(); i++)
			System.err.println("alerts.get("+i+"):<"+alerts.get(i)+"> class:("+alerts.get(i).getClass()+")");
		// The cast requires every collected element to be an Alert.
		return (Alert[])alerts.toArray(new Alert[alerts.size()]);
	}


	public void load(String xml) {
		XMLJava conv=new XMLJava();
		// Converter settings: the two package entries, keeping comments, mapping each listed BPEL
		// element name to activity and the three reporter elements to reporter-definition.
		conv.setFormat("package.1=zenvizo.process.bpel");
		conv.setFormat("package.2=zenvizo.server.deploy");
		conv.setFormat("ignore-comments=false");
		conv.setFormat("map-all.assign=activity");
		conv.setFormat("map-all.call-java=activity");
		conv.setFormat("map-all.compensate=activity");
		conv.setFormat("map-all.empty=activity");
		conv.setFormat("map-all.flow=activity");
		conv.setFormat("map-all.invoke=activity");
		conv.setFormat("map-all.pick=activity");
		conv.setFormat("map-all.receive=activity");
		conv.setFormat("map-all.reply=activity");
		conv.setFormat("map-all.scope=activity");
		conv.setFormat("map-all.sequence=activity");
		conv.setFormat("map-all.switch=activity");
		conv.setFormat("map-all.terminate=activity");
		conv.setFormat("map-all.throw=activity");
		conv.setFormat("map-all.transform=activity");
		conv.setFormat("map-all.wait=activity");
		conv.setFormat("map-all.while=activity");
		conv.setFormat("map-all.alert=activity");
		conv.setFormat("map-all.if=activity");
		conv.setFormat("map-all.re-throw=activity");
		conv.setFormat("map-all.for-each=activity");
		conv.setFormat("map-all.repeat-until=activity");
		conv.setFormat("map-all.bi-reporter=reporter-definition");
		conv.setFormat("map-all.bam-reporter=reporter-definition");
		conv.setFormat("map-all.execution-reporter=reporter-definition");
		// convert fills this object's fields from the XML.
		conv.convert(xml,this);
		// Sorting runs before parent links are set, and setParent(null) makes this process the
		// root of the tree.
		sort();
		setParent(null);
	}
}
