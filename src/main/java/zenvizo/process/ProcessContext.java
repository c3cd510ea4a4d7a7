package zenvizo.process;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.EJBContext;
import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import zenvizo.process.bi.HibernateSessionProxy;
import zenvizo.process.bi.Pojo;
import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.server.Manager;
import zenvizo.transform.Transformer;
import zenvizo.util.Serialization;

/**
 * ProcessContext is the state of the Process Engine which
 * is saved when it goes into wait state. It contains the
 * messages and variables needed to rebuild its state when
 * a message is received to continue processing.
 * If the process needs to communicate with a service provider
 * then form of the communication is remembered so that the
 * communication path can be re-established when the process
 * is woken up again. For instance, it may contain a JmsMessageContext
 * object or the handle of a stateful session bean.
 * 
 */
public class ProcessContext implements Serializable, Cloneable {

    static final long serialVersionUID = 4619545976352481508L;

    /**
     * Initial state
     */
    public final static int INITIAL_STATE = 0;
    
    /**
     * Faulted state
     */
    public final static int FAULTED_STATE = 1;
    
    /**
     * Terminated state
     */
    public final static int TERMINATED_STATE = 2;
    
    /**
     * Working state
     */
    public final static int WORKING_STATE = 3;
    
    /**
     * Wait state
     */
    public final static int WAIT_STATE = 4;

    /**
     * Aborted state
     */
    public final static int ABORTED_STATE = 5;

    /**
     * Suspended state
     */
    public final static int SUSPENDED_STATE = 6;
    
    /**
     * Input Error state
     */
    public final static int INPUT_ERROR_STATE = 7;
    
    /**
     * Output Error state
     */
    public final static int OUTPUT_ERROR_STATE = 8;
    
    /**
     * Expired state
     */
    public final static int EXPIRED_STATE = 9; 
    
    /**
     * String forms of above constant
     */
    public final static String[] stateString = { "starting",
            "faulted",
            "terminated",
            "executing",
            "pending",
            "aborted",
            "suspended",
            "input-error",
            "output-error",
            "expired"};

    /**
     * State of the process. By default it is starting.
     */
    int state = INITIAL_STATE;

    /**
     * A map of normalized messages which go into the process
     * context.
     */
    Map messages = new HashMap();

    /**
     * THe variables
     */
    Map variables = new HashMap();
    
    /**
     * The loop iterators
     */
    Map iterations = new HashMap();

    /**
     * The list of providers handles
     */
    Map providersHandle = new HashMap();

    /**
     * Map of timed activities.
     */
    Map timedActions;
    
    /**
     * True if the process has at least a human activity
     */
    boolean hasHumanActivities;
    
    /**
     * Map of transient provider objects
     */
    transient Map providers = new HashMap();
    
    /**
     * Map of transformers
     */
    transient Map transformers = new HashMap();
    
    /**
     * The name of the process instantiated
     */
    String name;
    
    /**
     * The identified of the process instantiated
     */
    String processId;
    
    /**
     * The version of the BPEL module
     */
    int version;
    
    /**
     * The naming context is used to return object references
     */
    transient Context initialContext;
    
    /**
     * The DataEngine is used to load the transformers
     */
    transient DataEngine dataEngine;
    
    /**
     * The class loader of the application
     */
    transient ClassLoader classLoader;

    /**
     * The sequence number of the activity being executed.
     */
    int sequence;
    
    /**
     * A list of <code>StackElements</code>, the permanent stack.
     * All its content is moved into another list of elements, 
     * called the <i>current stack</i>, at activation time.
     * On close, the elements of the <i>current</i> stack started
     * before the current sequence are copied back into it.
     */
    List stack;
    
    /**
     * Hosts the start time of the running scopes. The key
     * is the sequence at which the scope has been built.
     */
    Map scopeStartTime;
    
    /**
     * Holds the compensation infomation. The key is a sequence
     * number and the value is a list of ProcessContexts.
     */
    Map compensationAllowed;
    
    /**
     * The suspend time in ms
     */
    long suspendTime;
    
    /**
     * Value of the start sequence during replay of a process
     */
    int replayStart = -1;
    
    /**
     * Value of the sequence where to stop the replay of a process
     */
    int replayStop = -1;
    
    /**
     * Non-zero if it is replaying the execution.
     */
    int replayed = 0;

    /**
     * A list of execution sequences which must be skipped
     */
    List replaySkip = null;

    /**
     * Forced end state of a replay
     */
    int replayEndState = -1;  
    
    /**
     * Contains the completion status of the flow activities
     */
    Map flowCompletion = new HashMap();
    
    /**
     * The current modifiable stack for the execution including
     * the scope active.
     */
    transient List currentStack;

    /**
     * List iterator over the current stack
     */
    transient ListIterator stackIterator;

    /**
     * The ejb context used during the process.
     */
    transient EJBContext ejbContext;
    
    /**
     * The dispatcher of the process
     */
    transient Dispatcher dispatcher;
    
    /**
     * True if the replay has been useful in some way.
     */
    transient boolean replayUseful;
    
    /**
     * The start time in ms
     */
    long startTime;
    
    /**
     * The end time in ms
     */
    long endTime;

    /**
     * The user who has triggered the process, if appropriate.
     */
    String workUser;
    
    /**
     * The permissions associated with the user
     */
    String workPermissions;

    /**
     * List of activity uses to track the execution path
     */
    List executedActivities = new ArrayList();

    /**
     * The constructor
     */
    public ProcessContext() {
        startTime = System.currentTimeMillis();
        stack = new ArrayList();
        compensationAllowed = new HashMap();
        scopeStartTime = new HashMap();
        }

    /**
     * Set the id of the process
     */
    public void setProcessId(String val) {
        this.processId = val;
        }

    /**
     * Get the id of the process
     */
    public String getProcessId() {
        return this.processId;
        }

    /**
     * Set the name of the process
     */
    public void setName(String val) {
        this.name = val;
        }

    /**
     * Get the name of the process
     */
    public String getName() {
        return this.name;
        }

    /**
     * Set the version of the BPEL module
     */
    public void setVersion(int val) {
        this.version = val;
        }

    /**
     * Get the version of the BPEL module
     */
    public int getVersion() {
        return this.version;
        }

    /**
     * Remember the EJBContext
     */
    public void setEJBContext(EJBContext ctx) {
        this.ejbContext = ctx;
        }

    /**
     * Get the EJBContext
     */
    public EJBContext getEJBContext() {
        return this.ejbContext;
        }
    
    /**
     * Remember the dispatcher.
     */
    public void setDispatcher(Dispatcher val) {
        this.dispatcher = val;
        if(this.timedActions == null)
            setTimers(this.dispatcher.getTimedActions());
        this.hasHumanActivities = this.dispatcher.hasHumanActivities();
        }
        
    /**
     * Get the dispatcher
     */
    public Dispatcher getDispatcher() {
        return this.dispatcher;
        }

    /**
     * Initialize the timeout tree.
     */
    void setTimers(List lst) {
        this.timedActions = new HashMap();
        Iterator it = lst.iterator();
        while(it.hasNext()) {
            TimedActivity sp = (TimedActivity) it.next();
            this.timedActions.put(new Integer(sp.getSequence()), sp);
            }
        }
        
    /**
     * Get the naming context used to look for beans.
     * @throws NamingException 
     */
    public synchronized Context getInitialContext() throws NamingException {
        if(this.initialContext == null)
            this.initialContext = new InitialContext();
        return this.initialContext;
        }

    /**
     * Remember the naming context.
     */
    public synchronized void setInitialContext(Context ctx) {
        this.initialContext = ctx;
        }
        
    /**
     * Get the data engine.
     */
    public synchronized DataEngine getDataEngine() throws NamingException {
        if(this.dataEngine == null)
            this.dataEngine = (DataEngine) getInitialContext().lookup("java:comp/env/services/dataEngine");
        return this.dataEngine;
        }

    /**
     * Remember the data engine.
     */
    public synchronized void setDataEngine(DataEngine de) {
        this.dataEngine = de;
        }
        
    /**
     * Remember the class loader to be used when looking for classes.
     */
    public void setClassLoader(ClassLoader cl) {
        this.classLoader = cl;
        }

    /**
     * Get the class loader used when looking for classes.
     */
    public ClassLoader getClassLoader() {
        return this.classLoader;
        }

    /**
     * Add a message to the context.
     */
    public void addMessage(NormalizedMessage nm) {
        addMessage(nm.getName(), nm);
        }
        
    /**
     * Add a message in the a context.
     */
    public void addMessage(String name, NormalizedMessage nm) {
        if(this.replayed > 0)
            this.replayUseful = true;
        this.messages.put(name, nm);
        nm.setContext(this);
        this.iterations.remove(name);
        }
        
    /**
     * Create a business interface message, register it and return it.
     * If the name is already used, a "/n" suffix is appended to it.
     */
    public NormalizedMessage getBIMessage(String name, String uri) throws Exception {
        NormalizedMessage nm = (NormalizedMessage) this.messages.get(name);
        String suffix = "";
        if(nm != null) {
            for(int i=0;;i++) {
                suffix = "/" + i;
                nm = (NormalizedMessage) this.messages.get(name + suffix);
                if(nm == null)
                    break;
                }
            }
        name += suffix;
        nm = new NormalizedMessage(name);
        nm.createContent(uri, this);
        addMessage(name, nm);
        return nm;
        }
        
    /**
     * Get the normalized message in context named <code>name</code>.
     */
    public NormalizedMessage getMessage(String name) {
        NormalizedMessage nm = (NormalizedMessage) this.messages.get(name);
        if(nm != null && nm.getContent() != null
                && nm.getContent() instanceof BlobContainer) {
            DomMappedRecord properties = nm.getProperties();
            BlobContainer bc = (BlobContainer) nm.getContent();
            if(properties != null && properties.getFirstValue("fileName") != null)
                bc.setFile((String) properties.getFirstValue("fileName"));
            }
        return nm;
        }
        
    /**
     * Remove a message
     */
    public NormalizedMessage removeMessage(String name) {
        NormalizedMessage nm = (NormalizedMessage) this.messages.remove(name);
        return nm;
        }
        
    /**
     * Add a variable to the context.
     */
    public void addVariable(NormalizedMessage nm) {
        if(this.replayed > 0)
            this.replayUseful = true;
        nm.setType(1);
        nm.setContext(this);
        this.variables.put(nm.getName(), nm);
        }
        
    /**
     * Get the normalized message variable named <code>name</code>.
     */
    public NormalizedMessage getVariable(String name) {
        return (NormalizedMessage) this.variables.get(name);
        }
        
    /**
     * Startup an iterator on the content passed in arg.
     */
    public void addIterator(String assignName, Object content) {
        Object it = null;
        if(content == null)
            it = new Integer(-1);
        else if(content instanceof Collection)
            it = ((Collection) content).iterator();
        else if(content.getClass().isArray())
            it = new Integer(0);
        else
            it = new Boolean(true);
        this.iterations.put(assignName, it);
        if(this.replayed > 0)
            this.replayUseful = true;
        }
        
    /**
     * Check if the iteration has started.
     */
    public boolean hasIterator(String assignName) {
        return this.iterations.get(assignName) != null;
        }
    
    /**
     * If it must be iterated then get the next element.
     */
    public Object getNext(String assignName, Object nm) {
        Object content = null;
        if(nm instanceof NormalizedMessage)
            content = ((NormalizedMessage) nm).getContent();
        else
            content = nm;
        Object it = this.iterations.get(assignName);
        
        if((this.dispatcher.getStderrTraceLevel() & 2) == 2) {
            System.err.print("\tIterate on class ");
            if(content != null)
                System.err.print(content.getClass().getName()
                        + " value ");
            else
                System.err.print(" null content ");
            System.err.println(ProcessEngine.objectToString(content)
                + " iterator " + it);
            }
        
        if(it == null) {
            addIterator(assignName, content);
            it = this.iterations.get(assignName);
            }
        Object result = null;
        if((this.dispatcher.getStderrTraceLevel() & 2) == 2)
            System.err.println("\tIterate on " + assignName + " index "
                    + it + " iterators " + this.iterations);
        if(it instanceof Iterator) {
            if(((Iterator) it).hasNext())
                result = ((Iterator) it).next();
            }
        else if(it instanceof Integer) {
            int index = ((Integer) it).intValue();
            if(index != -1) {
                int sz = Array.getLength(content);
                result = Array.get(content, index);
                if(++index == sz)
                    this.iterations.put(assignName, new Integer(-1));
                else
                    this.iterations.put(assignName, new Integer(index));
                }
            }
        else if(it instanceof Boolean) {
            if(((Boolean) it).booleanValue()) {
                this.iterations.put(assignName, new Boolean(false));
                result = content;
                }
            }
        if((this.dispatcher.getStderrTraceLevel() & 2) == 2)
            System.err.println("\tIterate result "
            + ProcessEngine.objectToString(result)
            +  " on iterator " + it); 
        return result;
        }
        
    /**
     * Remove a loop iterator.
     */
    public void removeIterator(String assignName) {
        this.iterations.remove(assignName);
        if((this.dispatcher.getStderrTraceLevel() & 2) == 2)
            System.err.println("\tRemove iterator " + assignName); 
        }
        
    /**
     * The time in ms of the start of the process
     */
    public long getStartTime() {
        return this.startTime;
        }
        
    /**
     * Set the end time in ms
     */
    public void setEndTime() {
        this.endTime = System.currentTimeMillis();
        }

    /**
     * The time in ms of the end of the process
     */
    public long getEndTime() {
        return this.endTime;
        }
        
    /**
     * The sequence number of the activity being executed.
     */
    public int getSequence() {
        return this.sequence;
        }
    
    /**
     * Increment the sequence number. It is supposed to be called
     * as soon as an activity has been executed.
     */
    public void incrementSequence() {
        this.sequence++;
        }

    /**
     * Get a provider service used for a communication. If the reference
     * does not exists it is created and remembered in this context.
     */
    public Object getProvider(String name, String uri) throws Exception {
        return getProvider(name, uri, null, null);
    }
    
    /**
     * Get a provider service used for a communication. If the reference
     * does not exists it is created and remembered in this context.
     */
    public Object getProvider(String name, String uri, Class[] pars, Object[] args) throws Exception {
        Object provider = null;
        if(this.providers == null)
            this.providers = new HashMap();
        else
            provider = this.providers.get(name);
        if(provider != null) {
            if("null".equals(provider))
                return null;
            return provider;
            }

        Object handler = null;
        if(this.providersHandle != null)
            handler = this.providersHandle.get(name);

        getInitialContext();

        if(handler != null) {
            if(handler instanceof Handle)
                provider = ((Handle) handler).getEJBObject();
            else
                provider = handler;
            }
        else if(uri.startsWith("jms:")) {
            int sharp = uri.indexOf("#");
            JmsMessageContext jms = new JmsMessageContext(this, name);
            jms.setFactory("java:comp/env/" + uri.substring(4, sharp));
            jms.setDestination("java:comp/env/" + uri.substring(sharp + 1));
            if(this.dispatcher.getTransacted())
                jms.setJmsParameters(true, 1);
            jms.createSender();
            provider = jms;
            }
        else if(uri.startsWith("ws:")) {
            int sep = uri.indexOf("#");
            Object srv = this.initialContext.lookup("java:comp/env/" + uri.substring(3, sep));
            String portClass = uri.substring(sep + 1);
            String portName = null;
            sep = portClass.indexOf("#");
            if(sep != -1) {
                portName = portClass.substring(sep + 1);
                portClass = portClass.substring(0, sep);
                }
            if(portName == null) {
                sep = portClass.lastIndexOf(".");
                if(sep != -1)
                    portName = portClass.substring(sep + 1);
                else
                    portName = portClass;
                }
            portName = Character.toLowerCase(portName.charAt(0))
                    + portName.substring(1);
            if(args == null) {
                BeanInfo bi = Introspector.getBeanInfo(srv.getClass());
                PropertyDescriptor[] pd = bi.getPropertyDescriptors();
                int i = 0;
                for(;i < pd.length;i++) {
                    if(portName.equals(pd[i].getName())) {
                        Method met = pd[i].getReadMethod();
                        if(met == null)
                            throw new NoSuchMethodError("get " + portName);
                        provider = met.invoke(srv, (Object[]) null);
                        break;
                        }
                    }
                if(provider == null) {
                    for(int k=0;k < pd.length;k++) {
                        if(pd[k].getPropertyType() != null &&
                                portClass.equals(pd[k].getPropertyType().getName())) {
                            Method met = pd[k].getReadMethod();
                            if(met == null)
                                throw new NoSuchMethodError("get " + portName);
                            provider = met.invoke(srv, (Object[]) null);
                            break;
                            }
                        }
                    }
                }
            else {
                Method[] met = srv.getClass().getMethods();
                String metName = "get"
                        + Character.toUpperCase(portName.charAt(0))
                        + portName.substring(1);
                for(int i=0;i < met.length;i++) {
                    if(metName.equals(met[i].getName())) {
                        Class[] pt = met[i].getParameterTypes();
                        if(pt.length == 1 && pt[0].equals(URL.class)) {
                            args[0] = new URL((String) args[0]);
                            provider = met[i].invoke(srv, args);
                            break;
                            }
                        }
                    }
                if(provider == null) {
                    for(int i=0;i < met.length;i++) {
                        if(met[i].getReturnType() != null &&
                                portClass.equals(met[i].getReturnType().getName())) {
                            Class[] pt = met[i].getParameterTypes();
                            if(pt.length == 1 && pt[0].equals(URL.class)) {
                                args[0] = new URL((String) args[0]);
                                provider = met[i].invoke(srv, args);
                                break;
                                }
                            }
                        }
                    }
                }
            }
        else if(uri.startsWith("ejb:")) {
            String jndi = uri.substring(4);
            if(jndi.indexOf(":") > 0)
                jndi = jndi.substring(jndi.indexOf(":") + 1);
            Object rem = this.initialContext.lookup("java:comp/env/" + jndi);
            if(rem instanceof EJBHome) {
                EJBHome home = (EJBHome) PortableRemoteObject.narrow(rem, EJBHome.class);
                EJBMetaData md = home.getEJBMetaData();
                Class hc = md.getHomeInterfaceClass();
                Method create = hc.getMethod("create", pars);
                EJBObject ejb = (EJBObject) create.invoke(PortableRemoteObject.narrow(rem, hc), args);
                if(md.isSession()) {
                    boolean keep = true;
                    if(md.isStatelessSession())
                        keep = false;
                    else if(md.isSession()) {
                        Class rc = md.getRemoteInterfaceClass();
                        if(GenUtility.isSqlQueryMap(rc))
                            keep = false;
                        } 
                    if(keep) {
                        if(this.providersHandle == null)
                            this.providersHandle = new HashMap();
                        this.providersHandle.put(name, ejb.getHandle());
                        }
                    }
                provider = ejb;
                }
            else
                provider = rem;
            }
        else if(uri.startsWith("java:")) {
            Class cl = this.classLoader.loadClass(uri.substring(5));
            Constructor con = cl.getConstructor(pars);
            Object obj = con.newInstance(args);
            if(obj instanceof Serializable) {
                if(this.providersHandle == null)
                    this.providersHandle = new HashMap();
                this.providersHandle.put(name, obj);
                }
            provider = obj;
            }
        else if(uri.startsWith("url:")) {
            }

        this.providers.put(name, provider);
        return provider;
        }

    /**
     * Add a provider handle
     */
    public void addProvider(String name, Object p) throws Exception {
        if(p == null) {
            this.providers.put(name, "null");
            return;
            }
        if(p instanceof EJBObject) {
            EJBObject ejb = (EJBObject) p;
            EJBHome home = ejb.getEJBHome();
            EJBMetaData md = home.getEJBMetaData();
            if(md.isSession() && !md.isStatelessSession()) {
                if(this.providersHandle == null)
                    this.providersHandle = new HashMap();
                this.providersHandle.put(name, ejb.getHandle());
                }
            }
        this.providers.put(name, p);
        }

    /**
     * Remove a provider handle
     */
    public void removeProvider(String name) {
        if(this.providersHandle != null)
            this.providersHandle.remove(name);
        this.providers.remove(name);
        }

    /**
     * If the provider is some JMS connection then we must commit
     * the session. And later close it with the connection.
     */
    void endTransaction(boolean commit) {
        Iterator it = this.providers.values().iterator();
        while(it.hasNext()) {
            Object provider = it.next();
            if(provider instanceof JmsMessageContext) {
                try {
                    Session sess = ((JmsMessageContext) provider).getSession();
                    if(commit)
                        sess.commit();
                    else
                        sess.rollback();
                    }
                catch(Exception x) {
                    x.printStackTrace();
                    }
                }
            }
        }
        
    /**
     * Close all the context about the running activity.
     * The stack elements started before the current sequence are
     * put back in the permanent stack and the providers are released.
     */
    public void close() {
        if(this.currentStack == null)
            return;
        Iterator it = this.currentStack.iterator();
        while(it.hasNext()) {
            StackElement se = (StackElement) it.next();
            if(se.getStartSequence() >= this.sequence)
                continue;
            else
                this.stack.add(se);
            }
        if(this.providers == null)
            return;
        Iterator it2 = this.providers.keySet().iterator();
        while(it2.hasNext()) {
            String name = (String) it2.next();
            Object provider = this.providers.get(name);
            boolean isEjb = false;
            try {
                if(provider instanceof JmsMessageContext)
                    ((JmsMessageContext) provider).closeResources();
                else if(provider instanceof EJBObject) {
                    isEjb = true;
                    EJBObject ejb = (EJBObject) provider;
                    if(ejb.getEJBHome().getEJBMetaData().isSession() &&
                            (this.providersHandle == null || this.providersHandle.get(name) == null)) {
                        ejb.remove();
                        }
                    }
                else if(provider instanceof TcpIpConnector)
                    ((TcpIpConnector)provider).close();
                }
            catch(Exception x) {
                if(isEjb && this.providersHandle != null)
                    this.providersHandle.remove(name);
                }
            it2.remove();
            }
        // release the current stacks of the compensation contexts
        if(this.compensationAllowed == null)
            return;
        Iterator it3 = this.compensationAllowed.keySet().iterator();
        while(it3.hasNext()) {
            String key = (String) it3.next();
            List ca = (List) this.compensationAllowed.get(key);
            for(int sz = ca.size(), i=0;i < sz;i++) {
                ProcessContext ctx = (ProcessContext) ca.get(i);
                ctx.currentStack = null;
                }
            }
        // remove iterators
        Iterator it4 = this.iterations.keySet().iterator();
        while(it4.hasNext()) {
            String key = (String) it4.next();
            Object iter = this.iterations.get(key);
            if(iter instanceof Iterator)
                it4.remove();
            }
        }
        
    /**
     * Clean the context even more.
     */
    public void clean() {
        this.providersHandle = null;
        this.replayStart = -1;
        this.replayStop = -1;
        this.replaySkip = null;
        this.replayEndState = -1;  
        }

    /**
     * Get a transformer from the data engine.
     * If the transformer has not been created yet then create
     * it and return it. Only one transformer is given per
     * execution context.
     */
    public Transformer getTransformer(String tn) throws Exception {
        Transformer trans = null;
        if(this.transformers == null)
            this.transformers = new HashMap();
        else
            trans = (Transformer) this.transformers.get(tn);
        if(trans != null)
            return trans;
        DataEngine de = getDataEngine();
        trans = de.getTransformer(tn);
        this.transformers.put(tn, trans);
        return trans;
        }
        
    /**
     * Set the process state
     */
    void setState(int s) {
        this.state = s;
        }

    /**
     * Return the state of this process.
     */
    public int getState() {
        return this.state;
        }

    /**
     * Return the state of this process in text form.
     */
    public String getStateString() {
        return stateString[this.state];
        }

    /**
     * Suspend the running activities.
     */
    public boolean suspend() {
        if(this.state != WAIT_STATE)
            return false;
        boolean didit = false;
        Iterator it = this.timedActions.values().iterator();
        while(it.hasNext()) {
            TimedActivity sp = (TimedActivity) it.next();
            if(sp.suspend(this.sequence))
                didit = true;
            }
        this.suspendTime = System.currentTimeMillis();
        if(didit)
            this.state = SUSPENDED_STATE;
        return didit;
        }
        
    /**
     * Unsuspend the running activities.
     */
    public boolean unsuspend() {
        boolean didit = false;
        if(this.state != SUSPENDED_STATE)
            return false;
        Iterator it = this.timedActions.values().iterator();
        while(it.hasNext()) {
            TimedActivity sp = (TimedActivity) it.next();
            if(sp.unsuspend(this.sequence))
                didit = true;
            }
        if(didit)
            this.state = WAIT_STATE;
        this.suspendTime = 0;
        return didit;
        }
        
    /**
     * Returns the TimedActivity associated with this sequence number or null
     * if such is not the case
     */
    public TimedActivity getTimedActivity(int seq) {
        return (TimedActivity) this.timedActions.get(new Integer(seq));
        }

    /**
     * Return the suspend time in ms. Return 0 if it is not suspended.
     */
    public long getSuspendTime() {
        return this.suspendTime;
        }

    /**
     * Return true if the process has at least a human activity
     */
    public boolean hasHumanActivities() {
        return this.hasHumanActivities;
        }

    /**
     * Remember the user who has triggered this process
     */
    void setWorkUser(String usr) {
        this.workUser = usr;
        }

    /**
     * Get the user who has triggered this process
     */
    public String getWorkUser() {
        return this.workUser;
        }

    /**
     * Remember the permissions associated with the user
     */
    void setWorkPermissions(String usr) {
        this.workPermissions = usr;
        }

    /**
     * The permissions associated with the user
     */
    public String getWorkPermissions() {
        return this.workPermissions;
        }

    /**
     * Get the next element on the current stack and advance in the list.
     */
    public StackElement getNextStackElement() {
        if(this.currentStack == null)
            populateCurrentStack();
        if(!this.stackIterator.hasNext())
            return null;
        StackElement se = (StackElement) this.stackIterator.next();
        return se;
        }

    /**
     * Return true if the stack has a next element.
     */
    public boolean hasNextStackElement() {
        if(this.currentStack == null)
            populateCurrentStack();
        boolean has = this.stackIterator.hasNext();
        return has;
        }
        
    /**
     * Add a StackElement at the current position of the iterator
     * when there is no next element.
     * The initial sequence is set to be equal to the sequence of the process.
     */
    public void addStackElement() {
        if(this.currentStack == null)
            populateCurrentStack();
        if(!this.stackIterator.hasNext()) {
            StackElement se = new StackElement(this.sequence, null);
            this.stackIterator.add(se);
            this.stackIterator.previous();
            }
        }

    /**
     * Move all the elements of the permanent stack into
     * the current stack and mark them as replayed. If there are
     * none, the current stack gets an initial element.
     */
    private void populateCurrentStack() {
        this.currentStack = new ArrayList();
        this.currentStack.addAll(this.stack);
        if(this.currentStack.size() == 0)
            this.currentStack.add(new StackElement(0, null));
        else {
            for(int i=0, sz=this.currentStack.size();i < sz;i++) {
                StackElement se = (StackElement) this.currentStack.get(i);
                se.setReplay(true);
                }
            }
        this.stackIterator = this.currentStack.listIterator();
        this.stack.clear();
        }

    /**
     * Return an unsynchronized copy of the stack.
     */
    public List getStack() {
        List retStack = new ArrayList();
        for(int i=0, sz=this.stack.size(); i < sz; i++) {
            StackElement se = (StackElement) this.stack.get(i);
            retStack.add(se.clone());
            }
        return retStack;
        }

    /**
     * Reset the replay flag of the first scope which contains
     * the sequence number.
     */
    void updateReplay(int seq) {
        ListIterator lit = this.currentStack.listIterator();
        while(lit.hasNext()) {
            StackElement se = (StackElement) lit.next();
            if(se.getStartSequence() <= seq && seq <= se.getSequence()) {
                se.setReplay(false);
                return;
                }
            }
        }
        
    /**
     * Force the end of the scope sequence to be a certain value.
     * This value is usually the number of the activity in
     * execution at the time of the fault.
     * Nothing is changed if the scope is being replayed.
     */
    void forceSequence(int which, int to) {
        ListIterator lit = this.currentStack.listIterator();
        while(lit.hasNext()) {
            StackElement se = (StackElement) lit.next();
            if(se.getStartSequence() <= which && which <= se.getSequence()) {
                if(se.getReplay())
                    return;
                se.setSequence(to);
                return;
                }
            }
        }
        
    /**
     * During the replay the stack is read and transformed.
     * At this time we must remove in case there is an execution
     * loop. The elements following the scope containing the
     * sequence are removed.
     */
    void truncateStack(int seq) {
        ListIterator lit = this.currentStack.listIterator();
        while(lit.hasNext()) {
            StackElement se = (StackElement) lit.next();
            if(se.getStartSequence() <= seq && seq <= se.getSequence()) {
                if(se.getReplay())
                    return;
                while(lit.hasNext()) {
                    lit.next();
                    lit.remove();
                    }
                this.stackIterator = lit;
                return;
                }
            }
        }
        
    /**
     * Update the main process context with the result of the replay.
     * The modifiable stack, the sequence and the iterator are
     * copied into the permanent process context.
     */
    void updateSequence(ProcessContext ctx) {
        this.currentStack = ctx.currentStack;
        this.sequence = ctx.sequence;
        this.stackIterator = ctx.stackIterator;
        }

    /**
     * Sets the replay variables and return the top stack element.
     * The stack elements started after the start sequence are removed
     * and the sequence of the top element is set to the start sequence.
     *
     * Also, reset all timers, the flow completions, the executed
     * activities and the compensations after the start sequence.
     */
    StackElement rewind(int start, int stop, List skip, int endState) {
        this.sequence = start;
        this.replayStart = start;
        this.replayStop = stop == 0 ? -1 : stop;
        this.replaySkip = skip;
        this.replayEndState = endState;
        this.replayed++;
        this.stackIterator = this.currentStack.listIterator();
        
        boolean remove = false;
        while(this.stackIterator.hasNext()) {
            StackElement se = (StackElement) this.stackIterator.next();
            if(!remove && se.getStartSequence() > start) {
                remove = true;
                }
            if(remove)
                this.stackIterator.remove();
            }
        if(!this.stackIterator.hasPrevious())
            this.stackIterator.add(new StackElement(0, null));

        this.stackIterator = this.currentStack.listIterator();
        StackElement se = (StackElement) this.stackIterator.next();
        se.setSequence(start);
        se.setFault(null);
        setTimers(this.dispatcher.getTimedActions());
        this.flowCompletion.clear();
        this.executedActivities.clear();
        
        Iterator it = this.compensationAllowed.keySet().iterator();
        while(it.hasNext()) {
            String key = (String) it.next();
            if(Integer.parseInt(key) > start)
                it.remove();
            }
        
        return se;
        }
        
    /**
     * A fault occured during the replay. Jump directly
     * to the point of fault.
     */
    StackElement jumpToSequence(int seq) {
        this.sequence = seq;
        this.stackIterator = this.currentStack.listIterator();
        StackElement se = null;
        boolean found = false;
        while(this.stackIterator.hasNext()) {
            se = (StackElement) this.stackIterator.next();
            if(se.getStartSequence() < seq
                    && se.getSequence() > seq) {
                se.sequence = seq;
                break;
                }
            }
        return se;
        }
        
    /**
     * Set the sequence of the first scope which strictly
     * contains the sequence number.
     */
    void updateStackSequence(int seq) {
        Iterator it = this.currentStack.listIterator();
        while(it.hasNext()) {
            StackElement se = (StackElement) it.next();
            if(se.getStartSequence() < seq
                    && se.getSequence() > seq) {
                se.sequence = seq;
                break;
                }
            }
        }
        
    /**
     * Return the replay counter. When it is non-zero it means
     * that we are replaying the process.
     */
    int getReplayed() {
        return this.replayed;
        }

    /**
     * Return true if the replay did really do something for the
     * process.
     */
    boolean isReplayUseful() {
        if(this.replayed == 0)
            return true;
        if(this.replayUseful)
            return true;
        if(getState() == TERMINATED_STATE)
            return true;
        return false;
        }

    /**
     * Get the list of executed activities.
     */
    public List getExecutedActivities() {
        return this.executedActivities;
        }

    /**
     * Add an id to the execution list. We must avoid duplicates in case of 
     * loop. 
     */
    public void addExecutedActivity(int seq) {
        Integer is = new Integer(seq);
        if(!this.executedActivities.contains(is))
            this.executedActivities.add(is);
        }

    /**
     * Update all business interfaces changed in this context.
     */
    void updateBI() throws FaultException {
        updateBI(null);
        }

    /**
     * Update the specific business interface passed as argument
     * or NormalizedMessage which name starts with bi:
     */
    public void updateBI(NormalizedMessage myNm) throws FaultException {
        boolean commit = false;
        HibernateSessionProxy hibernate = null; 
        // First get the list of messages sorted by name
        TreeMap tree = new TreeMap();
        if(myNm == null) {
            Iterator it = this.messages.values().iterator();
            while(it.hasNext()) {
                NormalizedMessage nm = (NormalizedMessage) it.next();
                Object content = nm.getContent();
                if(content != null && content instanceof Pojo
                        && nm.getUri() != null
                        && nm.getUri().startsWith("bi:")
                        && nm.getContent() != null)
                    tree.put(nm.getName(), nm);
                }
            }
        else if(myNm.getContent() != null)
            tree.put(myNm.getName(), myNm);

        Iterator it = tree.keySet().iterator();
        while(it.hasNext()) {
            String name = (String) it.next();
            NormalizedMessage nm = (NormalizedMessage) tree.get(name);
            Object content = nm.getContent();
            if(hibernate == null) {
                Manager mgr = (Manager) AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        return Manager.getInstance();
                        }
                });
                try {
                    String appli = (String) this.initialContext.lookup("java:comp/env/zenvizo/application");
                    hibernate = mgr.getHibernateSession(appli);
                    }
                catch(Exception x) {
                    FaultException fx = new FaultException("updateBI", 0, x.getMessage());
                    fx.initCause(x);
                    throw fx;
                    }
                }
            // Now merge the content with the database.
            try {
                Pojo pojo = (Pojo) content;
                if(pojo.getTouched()) {
                    pojo = (Pojo) pojo.merge(hibernate);
                    pojo.save(hibernate);
                    commit = true;
                    }
                }
            catch(Exception x) {
                x.printStackTrace();
                FaultException fex = new FaultException("hibernate", 0, x.toString());
                fex.initCause(x);
                throw fex;
                }
            }
        if(hibernate != null)
        try {
            if(commit) {
                hibernate.getTransaction().commit();
                }
            Connection biCon = hibernate.disconnect();
            if(biCon != null)
                biCon.close();
            }
        catch(Exception x) {
            x.printStackTrace();
            FaultException fex = new FaultException("hibernate", 0, x.toString());
            fex.initCause(x);
            throw fex;
            }
        }

    /**
     * Put the start time of the scope in a map.
     */
    public void scopeStarted(int seq) {
        this.scopeStartTime.put(new Integer(seq), new Long(System.currentTimeMillis()));
        }
        
    /**
     * Get the duration of the scope in ms.
     */
    public long getScopeDuration(int seq) {
        return System.currentTimeMillis() - ((Long) this.scopeStartTime.get(new Integer(seq))).longValue();
        }
        
    /**
     * Record the name, times and duration of the last invoked
     * activity in the Environment message.
     */
    public void recordInvoke(String act, long start) {
        DomMappedRecord env = (DomMappedRecord) getMessage("Environment").getContent();
        DomMappedRecord invoke = (DomMappedRecord) env.getFirst("lastInvoke");
        if(invoke == null) {
            invoke = (DomMappedRecord) env.addRecord("lastInvoke");
            }
        else {
            DelegateRec.clearContent(invoke);
            }
        invoke.put("activityName", act);
        invoke.put("startTime", Long.toString(start));
        invoke.put("endTime", Long.toString(System.currentTimeMillis()));
        invoke.put("duration", Long.toString(System.currentTimeMillis() - start));
        }

    /**
     * Remove the messages which are not serializable.
     * If the engine has a scope fault which cannot be
     * serialized then turn it into a FaultException object
     * representation.
     */
    void discardNonSerializable(ProcessEngine eng) {
        discardNonSerializable();
        FaultException fault = eng.getScopeFault();
        if(fault != null) {
            try {
                Serialization.getByteBuffer(fault);
                }
            catch(Throwable x) {
                FaultException nf = new FaultException(fault.getName(), fault.getSequence(), fault.getMessage());
                nf.setStackTrace(fault.getStackTrace());
                eng.scopeFault = nf;
                }
            }
        }

    /**
     * Remove the messages which are not serializable.
     */
    void discardNonSerializable() {
        Iterator it = this.messages.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry ent = (Map.Entry) it.next();
            NormalizedMessage nm = (NormalizedMessage) ent.getValue();
            if(!nm.isSerializable())
                nm.setContent(null);
            }
        Iterator it2 = this.variables.entrySet().iterator();
        while(it2.hasNext()) {
            Map.Entry ent = (Map.Entry) it2.next();
            NormalizedMessage nm = (NormalizedMessage) ent.getValue();
            if(!nm.isSerializable())
                nm.setContent(null);
            }
        }

    /**
     * Return the current engine stack.
     */
    static String getEngineStack() {
        Exception x = new Exception();
        StackTraceElement[] st = x.getStackTrace();
        for(int i=0;i < st.length;i++) {
            if(st[i].getFileName() != null
                    && st[i].getFileName().endsWith("Engine.java") 
                    && !st[i].getFileName().equals("ProcessEngine.java"))
                return st[i].toString();
            }
        return null;
        }
        
    /**
     * Clone the object.
     */
    @Override
    public Object clone() {
        ProcessContext ctx = new ProcessContext();
        Iterator it = this.messages.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry ent = (Map.Entry) it.next();
            NormalizedMessage cloned = (NormalizedMessage) ((NormalizedMessage) ent.getValue()).clone();
            ctx.messages.put(ent.getKey(), cloned);
            }
        Iterator it2 = this.variables.entrySet().iterator();
        while(it2.hasNext()) {
            Map.Entry ent = (Map.Entry) it2.next();
            ctx.variables.put(ent.getKey(), ((NormalizedMessage) ent.getValue()).clone());
            }
        if(this.providersHandle != null) {
            ctx.providersHandle = (Map) ((HashMap)this.providersHandle).clone();
            }
        ctx.name = this.name;
        ctx.processId = this.processId;
        ctx.sequence = this.sequence;
        ctx.stack = getStack();
        ctx.startTime = this.startTime;
        return ctx;
        }

   }
