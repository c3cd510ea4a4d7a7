/*
 * Base managed connection for a resource adapter that tracks the connection handles it has handed
 * out, ranks them by how recently each was made active, and forwards connection events to
 * registered listeners. The factory feeds it identity, subject, request info, connection info and
 * a slot number, and match later compares a new request against those values and the current state
 * name. destroy frees the license and returns the slot to the factory the first time it runs.
 * localSend and localReceive answer a few functions in memory by reading or writing the record as
 * a List, a Map or a JavaBean. Subclasses supply connecting, execution and metadata.
 */
package zenvizo.connector;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

import zenvizo.connector.cci.BaseInteractionSpec;
import zenvizo.license.client.LicenseClient;
import zenvizo.transaction.TxContext;
import zenvizo.util.DebugTrace;
import zenvizo.util.LogRecord;

/**
 * Implementation of the ManagedConnection interface.
 */
public abstract class AbstractManagedConnection implements ManagedConnection 
{
	/**
	 * Values held in state and reported by getState; getStateString gives each a label, and state
	 * starts at STATE_INIT.
	 */
	static final int STATE_INIT          = 0;
	static final int STATE_IDLE          = 1;
	static final int STATE_WORKING       = 2;
	static final int STATE_ERROR         = 3;
	static final int STATE_DESTROYED     = 4;
	static final int STATE_MAINTAIN      = 5;

	/**
	 * volatile, so a thread reading the state sees the most recent write made by another thread.
	 */
	volatile int state = STATE_INIT;

	/**
	 * The cycle flags are separate bits (1, 2, 4, 8) and could be combined, but getCycleString
	 * names only single flags: for example 0x03 falls to the default case and yields null.
	 */
	public static final int CREATE_CYCLE = 0x01;
	public static final int DESTROY_CYCLE = 0x02;
	public static final int CLEANUP_CYCLE = 0x04;
	public static final int EXECUTE_CYCLE = 0x08;
	public volatile int lifeCycle = CREATE_CYCLE;

	/**
	 * Both lists are guarded by synchronizing on the list object itself. connections holds
	 * AbstractConnection handles, and each carries an active level where 0 marks the most recently
	 * activated one.
	 */
	ArrayList eventListeners;
	ArrayList connections;

	/**
	 * Created on the first log call and reused for every later call.
	 */
	private LogRecord logRecord;
	protected PrintWriter logWriter;
	protected PrintWriter debugWriter;
	protected int debugLevel = 0;
	protected AbstractManagedConnectionFactory mcf;
	/** Authenticated subject, set by container or application. */
	Subject subject;
	/** Authenticated subject of the caller principal. */
	Subject callerSubject;
	protected ConnectionInfo conInfo;
	ConnectionRequestInfo reqInfo;

	/**
	 * Stays -1 until the factory assigns a slot; destroy hands it back through setEmptySlot, and
	 * toString builds its cached key from it.
	 */
	int slotNumber = -1;
	/**
	 * Ensures the license and slot release in destroy happen once, even when destroy runs again
	 * from finalize.
	 */
	volatile boolean destroyed;
	protected ManagedConnectionMetaDataImpl mcmd;
	protected ConnectionMetaDataImpl comd;
	long idleTime;
	long creationTime;
	long interactions;

	/**
	 * stateName is set by a set-state-name send, must agree with the request in match, and is
	 * cleared by each successful match.
	 */
	String stateName, userData;
	protected String logUser, logPassword;
	private String toStringValue;
	String licenseString;
	/**
	 * Head of a chain of warnings linked through setLinkedWarning and built by addWarning.
	 */
	ResourceWarning warnings;

	/**
	 * Set from the "$nol" request property; it skips the license release in destroy, and match
	 * requires the request to agree with it.
	 */
	boolean apilinkClient = false;
	volatile boolean forceStop = false;

	/**
	 * Only the key set is used, by checkFunctionName; the mapped values are never read.
	 */
	static Map baseFunctionNames = new HashMap();
	static
	{
		baseFunctionNames.put("set-state-name", "");
		baseFunctionNames.put("set-user-data", "");
		baseFunctionNames.put("get-user-data", "");
		baseFunctionNames.put("force-error", "");
		baseFunctionNames.put("register-thread", "");
	}

	/**
	 * The lists are created here so that the synchronized blocks always have a lock object, and
	 * the creation time is stamped once.
	 */
	protected AbstractManagedConnection()
	{
		DebugTrace.method();
		eventListeners = new ArrayList();
		connections = new ArrayList();
		creationTime = System.currentTimeMillis();
	}

	/**
	 * Does nothing; connection handles are not reassociated.
	 */
	public void associateConnection(Object obj) throws ResourceException
	{
		DebugTrace.method();
	}

	/**
	 * Adds a ConnectionEventListener to this ManagedConnection.
	 */
	public void addConnectionEventListener(ConnectionEventListener cevt)
	{
		// Duplicates are not rejected; a listener added twice receives each event twice.
		DebugTrace.method();
		synchronized(eventListeners)
		{
			eventListeners.add(cevt);
		}
	}

	/**
	 * Drops every handle reference without dispatching any event and records the moment the
	 * connection became idle.
	 */
	public void cleanup() throws ResourceException 
	{
		synchronized(connections)
		{
			connections.clear();
		}
		idleTime = System.currentTimeMillis();
	}

	public abstract boolean needsCleanup();

	/**
	 * Removes this ManagedConnection instance from the ManagedConnectionFactory
	 * pool of managed ManagedConnection instances and releases all associated 
	 * data and resources.
	 */
	public void destroy() throws ResourceException
	{
		// The factory is asked to remove this connection by its toString key on every call, before
		// the destroyed check, so repeated calls reach it again.
		DebugTrace.method();
		mcf.removeManagedConnection(toString());
		if(!destroyed)
		{
			destroyed = true;
			if(!apilinkClient)
			{
				// A failure in freeing the license is printed and does not stop the slot release
				// or the writer close that follow.
				LicenseClient lic = (LicenseClient)conInfo.getExtraProperty(
					"license");
				try
				{
					lic.free(licenseString);
				}
				catch(Throwable th)
				{
					th.printStackTrace();
				}
			}
			mcf.setEmptySlot(slotNumber);
			try
			{
				// Any exception here is ignored, including the one raised when no debug writer was
				// ever set.
				debugWriter.close();
			}
			catch(Exception ex) {}
		}
	}

	public abstract Object getConnection(Subject subject, 
		ConnectionRequestInfo cri) throws ResourceException;


	/**
	 * This special method returns an instance of {@link LocalTransaction} 
	 * used for native resource manager transactions support.
	 * @throws NotSupportedException this operation is not supported
	 */
	public LocalTransaction getLocalTransaction() throws ResourceException
	{
		// Local transactions are not supported, and getXAResource refuses XA in the same way.
		throw new javax.resource.NotSupportedException("NO_TRANSACTION");
	}

	/**
	 * Gets the log PrintWriter for this ManagedConnection instance.
	 *
	 * @throws ResourceException - generic exception if operation fails.
	 */
	public PrintWriter getLogWriter() throws ResourceException 
	{
		return logWriter;
	}

	public abstract ManagedConnectionMetaData getMetaData() 
		throws ResourceException;

	abstract ConnectionMetaData getConnectionMetaData();

	/**
	 * This special method returns an instance of {@link XAResource} class used
	 * for resource manager multiple transaction types transactions support.
	 * @throws NotSupportedException this operation is not supported
	 */
	public XAResource getXAResource() throws ResourceException 
	{
		throw new javax.resource.NotSupportedException("NO_TRANSACTION");
	}

	public void removeConnectionEventListener(ConnectionEventListener cev)
	{
		DebugTrace.method();
		synchronized(eventListeners)
		{
			try
			{
				// For an unregistered listener, indexOf gives -1 and remove(-1) throws, which is
				// swallowed, so removal becomes a no-op; with duplicates only the first copy goes.
				eventListeners.remove(eventListeners.indexOf(cev));
			}
			catch(Throwable t) {}
		}
	}

	/**
	 * Sets the log PrintWriter for this ManagedConnection instance.
	 *
	 * @throws ResourceException - generic exception if operation fails.
	 */
	public void setLogWriter(PrintWriter pw) throws ResourceException 
	{
		logWriter = pw;
	}

	public void setDebugWriter(PrintWriter pw, int l)
	{
		// A nonzero level together with a writer turns on the value traces printed by localSend.
		debugWriter = pw;
		debugLevel = l;
	}

	PrintWriter getDebugWriter()
	{
		return debugWriter;
	}

	int getDebugLevel()
	{
		return debugLevel;
	}

	/**
	 * A null argument leaves the current value in place, so either part can be updated alone.
	 */
	void setIdentity(String u, String p)
	{
		if(u != null)
		{
			logUser = u;
		}
		if(p != null)
		{
			logPassword = p;
		}
	}

	void setLicenseString(String lc)
	{
		licenseString = lc;
	}

	public String getLogUser()
	{
		return logUser;
	}

	void setCallerSubject(Subject s)
	{
		callerSubject = s;
	}

	/**
	 * With no subject the connection runs as "anonymous" without a password.
	 */
	void setSubject(Subject s)
	{
		subject = s;
		if(s == null)
		{
			logUser = "anonymous";
			logPassword = "";
		}
		else
		{
			// Reading private credentials is wrapped in doPrivileged because a security manager
			// may otherwise deny access to them. Only the first credential from the iterator is
			// used, and it is cast to PasswordCredential, so a credential of another type throws
			// ClassCastException.
			AccessController.doPrivileged(new PrivilegedAction()
			{
				public Object run()
				{
					Set set = subject.getPrivateCredentials();
					Iterator iter = set.iterator();
					if(iter.hasNext())
					{
						PasswordCredential pass = (PasswordCredential)iter.next();
						logUser = pass.getUserName();
						logPassword = new String(pass.getPassword());
					}
					else
					{
						logUser = "anonymous";
						logPassword = "";
					}
					return null;
				}
			});
		}
	}

	Subject getSubject()
	{
		return subject;
	}

	void setConnectionRequestInfo(ConnectionRequestInfo  cinf)
	{
		reqInfo = cinf;
		// apilinkClient is only recomputed for a RequestInfo; any other request info leaves the
		// earlier value.
		if((cinf != null) && (cinf instanceof RequestInfo))
		{
			apilinkClient = (((RequestInfo)cinf).getProperty("$nol") != null);
		}
	}

	void setConnectionInfo(ConnectionInfo ci)
	{
		conInfo = ci;
	}

	public ConnectionInfo getConnectionInfo()
	{
		return conInfo;
	}

	void setManagedConnectionFactory(ManagedConnectionFactory mcf)
	{
		DebugTrace.method();
		this.mcf = (AbstractManagedConnectionFactory)mcf;
	}

	/**
	 * Removes a handle and keeps the remaining levels contiguous. For example, with A=0, B=1, C=2,
	 * removing B decrements only C, leaving A=0, C=1. When the last handle goes, CONNECTION_CLOSED
	 * is dispatched carrying that handle. An unknown handle makes indexOf return -1, so get
	 * throws; the exception is printed and the list is left unchanged.
	 */
	void remove(Object con)
	{
		DebugTrace.method();
		synchronized(connections)
		{
			try
			{
				int idx = connections.indexOf(con);
				int removedLevel = ((AbstractConnection)connections.get(idx)).getActiveLevel();
				connections.remove(idx);
				if(connections.size() == 0)
				{
					ConnectionEvent cevt = new ConnectionEvent(this, 
						ConnectionEvent.CONNECTION_CLOSED);
					cevt.setConnectionHandle(con);
					dispatchEvent(cevt);
				}
				else
				{
					Iterator it = connections.iterator();
					while(it.hasNext())
					{
						AbstractConnection ci = (AbstractConnection)it.next();
						if(ci.getActiveLevel() > removedLevel)
						{
							ci.setActiveLevel(ci.getActiveLevel() - 1);
						}
					}
				}
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
		}
	}

	/**
	 * Makes con the level-0 handle and pushes every other handle one level down, matching by
	 * equals. For example, with A=0 and B=1, activating a new C gives A=1, B=2, C=0, and C is
	 * appended to the list.
	 */
	void setActive(AbstractConnection con)
	{
		DebugTrace.method();
		synchronized(connections)
		{
			int size = connections.size();
			int i;
			boolean found = false;
			for(i = 0; i < size; i++)
			{
				AbstractConnection icon = (AbstractConnection)connections.get(i);

				if(!icon.equals(con))
				{
					icon.setActiveLevel(icon.getActiveLevel() + 1);
				}
				else
				{
					found = true;
				}
			}
			con.setActiveLevel(0);
			if(!found)
			{
				connections.add(con);
			}
		}
	}

	/**
	 * An unknown handle makes get(-1) throw, which is caught, so only a listed handle at level 0
	 * counts as active.
	 */
	boolean isActive(AbstractConnection c)
	{
		DebugTrace.method();
		synchronized(connections)
		{
			try
			{
				AbstractConnection rcon = (AbstractConnection)connections.get(
					connections.indexOf(c));
				return rcon.getActiveLevel() == 0;
			}
			catch(Throwable t)
			{
				return false;
			}
		}
	}

	/**
	 * Delivers an event to each listener under the listener lock. Unknown event ids reach no
	 * callback.
	 */
	protected void dispatchEvent(ConnectionEvent cevt)
	{
		DebugTrace.method();
		int id = cevt.getId();
		synchronized(eventListeners)
		{
			// Iterating a copy lets a callback add or remove listeners on the same thread without
			// a ConcurrentModificationException, since the lock is reentrant.
			List elist = (List)eventListeners.clone();

			Iterator it = elist.iterator();
			while(it.hasNext())
			{
				ConnectionEventListener cevl = (ConnectionEventListener)it.next();
				// Skips a listener that an earlier callback in this same dispatch has already
				// removed.
				if(!eventListeners.contains(cevl))
				{
					continue;
				}
				switch(id)
				{
					case ConnectionEvent.CONNECTION_CLOSED:
						cevl.connectionClosed(cevt);
						break;
					case ConnectionEvent.LOCAL_TRANSACTION_STARTED:
						cevl.localTransactionStarted(cevt);
						break;
					case ConnectionEvent.LOCAL_TRANSACTION_COMMITTED:
						cevl.localTransactionCommitted(cevt);
						break;
					case ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK:
						cevl.localTransactionRolledback(cevt);
						break;
					case ConnectionEvent.CONNECTION_ERROR_OCCURRED:
						cevl.connectionErrorOccurred(cevt);
						break;
				}
			}
		}
	}

	public int getSlotNumber()
	{
		return slotNumber;
	}

	public void setSlotNumber(int n)
	{
		slotNumber = n;
	}

	abstract void connect() throws ResourceException;

	public abstract boolean isIdle();

	public abstract boolean execute(Connection connection,
		InteractionSpec spec, Record input, Record output)
		throws ResourceException;

	public abstract Record execute(Connection connection,
		InteractionSpec spec, Record input)
		throws ResourceException;

	void clearWarnings()
	{
		DebugTrace.method();
		warnings = null;
	}

	ResourceWarning getWarnings()
	{
		return warnings;
	}

	/**
	 * Appends to the tail of the chain. Only a warning that starts an empty chain has its link
	 * cleared; an appended warning keeps any chain it already carries.
	 */
	public void addWarning(ResourceWarning rw)
	{
		DebugTrace.method();
		if(warnings == null)
		{
			warnings = rw;
			rw.setLinkedWarning(null);
		}
		else
		{
			ResourceWarning cur = warnings;
			while(cur.getLinkedWarning() != null)
			{
				cur = cur.getLinkedWarning();
			}
			cur.setLinkedWarning(rw);
		}
	}

	int getLease()
	{
		// Expects the "lease" extra property of the connection info to be an Integer.
		return ((Integer)conInfo.getExtraProperty(
			"lease")).intValue();
	}

	public long getIdleTime()
	{
		return idleTime;
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public long getInteractions()
	{
		return interactions;
	}
	public int getLifeCycle()
	{
		return lifeCycle;
	}

	public int getState()
	{
		return state;
	}

	public static String getCycleString(int cycle)
	{
		switch(cycle)
		{
			case CREATE_CYCLE:
				return "create";
			case DESTROY_CYCLE:
				return "destroy";
			case CLEANUP_CYCLE:
				return "cleanup";
			case EXECUTE_CYCLE:
				return "execute";
			default:
				return null;
		}
	}

	/**
	 * Any value outside the six states yields null.
	 */
	public static String getStateString(int st)
	{
		switch(st)
		{
			case STATE_INIT:
				return "initial";
			case STATE_IDLE:
				return "idle";
			case STATE_WORKING:
				return "working";
			case STATE_ERROR:
				return "error";
			case STATE_DESTROYED:
				return "destroyed";
			case STATE_MAINTAIN:
				return "maintainance";
			default:
				return null;
		}
	}

	void setForceStop(boolean how)
	{
		forceStop = how;
	}

	boolean getForceStop()
	{
		return forceStop;
	}

	/**
	 * Handles set-state-name and set-user-data sends in memory and returns false for any other
	 * verb or function so the caller can process them elsewhere. A spec that is not a
	 * BaseInteractionSpec throws ClassCastException.
	 */
	boolean localSend(InteractionSpec is, Record rec)
	{
		String property = null;
		BaseInteractionSpec sis = (BaseInteractionSpec)is;
		if(sis.getInteractionVerb() != InteractionSpec.SYNC_SEND)
		{
			return false;
		}
		String functionName = sis.getFunctionName(); 
		if(!"set-state-name".equals(functionName))
		{
			if(!"set-user-data".equals(functionName))
			{
				return false;
			}
            else
            {
                property = "userData";
            }
        }
        else
        {
            property = "stateName";
        }
        String val = null;
		try
		{
			// Each failed cast selects the next record format: first a List, then a Map keyed by
			// the function name, then a bean property named stateName or userData. An empty list
			// makes get(0) throw, which is caught, so val stays null.
			List lst = (List)rec;
			try
			{
				val = (String)lst.get(0);
			}
			catch(Exception x) {}
		}
		catch(ClassCastException cx)
		{
			try
			{
				Map map = (Map)rec;
				val = (String)map.get(functionName);
			}
			catch(ClassCastException cxx)
			{
				try
				{
					BeanInfo bi = Introspector.getBeanInfo(rec.getClass());
					PropertyDescriptor[] pd = bi.getPropertyDescriptors();
					for(int j = 0; j < pd.length; j++)
					{
						String prop = pd[j].getName();            
						if(prop.equals(property))
						{
							Method rmet = pd[j].getReadMethod();
							val = (String)rmet.invoke(rec, (Object[])null);
							break;
						}
					}
				}
				catch(Exception xxx) {}
			}
		}
		// When no value could be read, new String(null) throws NullPointerException, which is
		// caught and clears the field, so a send without a value resets it.
		if("set-state-name".equals(functionName))
		{
			try
			{
				stateName = new String(val);
			}
			catch(NullPointerException npx)
			{
                stateName = null;
            }
            if(debugLevel != 0 && debugWriter != null)
            {
                debugWriter.println("\tstateName='"+stateName+"'");
            }
        }
        else if("set-user-data".equals(functionName))
        {
            try                                          
            {
                userData = new String(val);
            }
            catch(NullPointerException npx)
            {
                userData = null;
            }
            if(debugLevel != 0 && debugWriter != null)
            {
                debugWriter.println("\tuserData='"+userData+"'");
            }
        }
        // Returns true even if no value was read, since the function was still handled here.
        return true;
    }

    /**
     * Copies stateName or userData into the record, replacing its contents: a List is cleared and
     * given one element, and a Map is cleared and given one entry under the function name. A bean
     * is written through the setter of the matching property.
     */
    boolean localReceive(InteractionSpec is, Record rec)
    {
        String property = null;
        BaseInteractionSpec sis = (BaseInteractionSpec)is;
        if(sis.getInteractionVerb() != InteractionSpec.SYNC_RECEIVE)
        {
            return false;
        }
        String functionName = sis.getFunctionName(); 
        String val = null;
        if(!"get-state-name".equals(functionName))
        {
            if(!"get-user-data".equals(functionName))
            {
                return false;
            }
            else
            {
                property = "userData";
                try                                          
                {
                    val = new String(userData);
                }
                catch(NullPointerException npx) {}
            }
        }
        else
        {
            property = "stateName";
            try                                          
            {
                val = new String(stateName);
            }
            catch(NullPointerException npx) {}
        }
        // Only ClassCastException moves to the next format. Any other exception from the List
        // calls propagates, while one from the Map calls is swallowed and the method still returns
        // true.
        try
        {
            List lst = (List)rec;
            lst.clear();
            lst.add(val);
        }
        catch(ClassCastException cx)
        {
            try
            {
                Map map = (Map)rec;
                map.clear();
                map.put(functionName, val);
            }
            catch(ClassCastException cxx)
            {
                try
                {
                    BeanInfo bi = Introspector.getBeanInfo(rec.getClass());
                    PropertyDescriptor[] pd = bi.getPropertyDescriptors();
                    for(int j = 0; j < pd.length; j++)
                    {
                        String prop = pd[j].getName();          
                        if(prop.equals(property))
                        {
                            Method rmet = pd[j].getWriteMethod();
                            Object[] args = new Object[1];
                            args[0] = val;
                            rmet.invoke(rec, args);
                            return true;
                        }
                    }
                    // A bean with no property of that name still returns true even though nothing
                    // was written; only a failure during introspection or the setter call returns
                    // false.
                    return true;
                }
                catch(Exception xxx)
                {
                    return false;
                }
            }
            catch(Exception xxxx) {}
        }
        return true;
    }

    /**
     * Decides whether a pooled connection may serve a request. A request info that is not a
     * RequestInfo fails with a printed trace, while null passes with all request properties null.
     * The "$nol" flag must agree with apilinkClient.
     */
    boolean match(ConnectionRequestInfo cri)
    {
        RequestInfo ri = null;
        try
        {
            ri = (RequestInfo)cri;
        }
        catch(ClassCastException x)
        {
            x.printStackTrace();
            return false;
        }
        boolean nol = false;
        String state = null;
        String user = null;
        String dev = null;
        if(ri != null)
        {
            nol = ri.getProperty(
                    "$nol") != null;
            state = ri.getProperty(
                    "stateName");
            user = ri.getProperty(
                    "userName");
            dev = ri.getProperty(
                    "deviceName");
        }
        if(nol && !apilinkClient)
        {
            return false;
        }
        else if(!nol && apilinkClient)
        {
            return false;
        }
        // State names must be equal, and two nulls also count as equal. For example, stateName
        // "orders" matches only a request carrying "orders", and a request without a state matches
        // only when stateName is null.
        if((state != null) && !state.equals(stateName))
        {
            return false;
        }
        else if((state == null) && (stateName != null))
        {
            return false;
        }
        if(user != null)
        {
            String conUser = conInfo.getProperty(
                "userName");
            if(!user.equals(conUser))
            {
                return false;
            }
        }
        // The device is compared only for a TerminalManagedConnection; other subclasses ignore it.
        if((dev != null) && (this instanceof TerminalManagedConnection) && 
            !dev.equals(((TerminalManagedConnection)this).getDevice()))
        {
            return false;
        }
        // Clearing the state name on success means that after a match on "orders", the connection
        // next matches only requests carrying no state name, until a new set-state-name send.
        stateName = null;
        return true;
    }

    public String getStateName()
    {
        return stateName;
    }

	/**
	 * Built once from the hash code, slot number and a colon, for example hash 12345 in slot 3
	 * gives "12345.3:". The cached value does not follow later slot changes, and destroy uses it
	 * as the factory key.
	 */
	public String toString()
	{
		if(toStringValue == null)
		{
			StringBuffer sb = new StringBuffer(Long.toString(hashCode()));
			sb.append('.').append(Integer.toString(getSlotNumber()));
			sb.append(':');
			toStringValue = sb.toString();
		}
		return toStringValue;
	}

    /**
     * Runs destroy when the object is collected; the destroyed flag keeps the license and slot
     * release from repeating.
     */
    protected void finalize()
    {
        try
        {
            destroy();
        }
        catch(ResourceException rex) {}
    }

    /**
     * A null name is accepted; any name outside baseFunctionNames, for example "foo", throws
     * IllegalArgumentException.
     */
    void checkFunctionName(String fn)
    {
        if((fn != null) && (baseFunctionNames.get(fn) == null))
        {
            throw new IllegalArgumentException(
                "Illegal function name "+fn);
        }
    }

    /**
     * Does nothing when no log writer is set. The record is filled with the code, value and
     * message, and is passed to the factory log before the id, session and error fields are added.
     * It is then printed and flushed.
     */
    public void log(String code, String value, String label, String mess, 
        Exception x)
    {
        if(logWriter == null)
        {
            return;
        }
        if(logRecord == null)
        {
            // The user resource bundle is registered only once, together with the first record.
            logRecord = LogRecord.newInstance();
            LogRecord.setUserBundle("zenvizo.connector.LogResources");
        }
        logRecord.fill(code, value);
        logRecord.addField(label, LogRecord.getConnectorString(mess));
        mcf.log("name", logRecord);
        logRecord.addField("id", toString());
        String sid = TxContext.getSessId();
        if(sid != null)
        {
            logRecord.addField("sess-id", sid);
        }
        logRecord.setError(x);
        logWriter.print(logRecord);
        logWriter.flush();
    }
}
