/*
 * Runs long-lived process sessions inside an enterprise bean container. Each entry point turns its
 * input into a NormalizedMessage, finds or creates a ProcessEngine for the session and runs it.
 * The entry points are parse/getId for incoming messages, ejbTimeout for container timers, and
 * startWork/setWorkValues for human tasks. getId decides the session id from correlation hashes
 * kept in Storage. getProcessEngine then takes a write lock named after that id, loads or builds
 * the engine and may begin a user transaction. afterExecution ends the transaction, persists a
 * ProcessDescription with the final state and releases the lock. Per-call state lives in instance
 * fields (sessionId, lastMessage, savedSequence, instanceLock, userTransaction, traceSession), so
 * these steps must run in that order. reset/cleanup clear that state between calls.
 */
package zenvizo.process;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.EnterpriseBean;
import javax.ejb.SessionContext;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;
import javax.xml.rpc.handler.soap.SOAPMessageContext;

import zenvizo.jms.MailMessage;
import zenvizo.jms.StreamMessageBase;
import zenvizo.process.bpel.trace.ExecEnd;
import zenvizo.process.bpel.trace.ExecStart;
import zenvizo.process.bpel.trace.TraceSession;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.DomRecordImpl;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.server.Manager;
import zenvizo.server.concurrency.Lock;
import zenvizo.server.concurrency.LockFactory;
import zenvizo.server.concurrency.Mode;
import zenvizo.server.concurrency.NotLockedException;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.resource.ContainerAuthenticator;
import zenvizo.server.system.bpm.backer.ActivityBacker;
import zenvizo.server.system.bpm.backer.TimerBacker;
import zenvizo.transform.Transformer;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;
import zenvizo.util.UniqueId;

/**
 * Implements TimedObject, so the container calls ejbTimeout for the timers created here. Their
 * info string is either the process name, for a scheduled start, or "sessionId", "sessionId
 * sequence" or "sessionId sequence unsuspend". removeTimer and ejbTimeout both depend on that
 * layout.
 */
@ClassVersion(date={"14/05/2008", "09/07/2008", "09/04/2009", "07/07/2009"},
    reason={"Correlation content added to the correlations table and as the CorrelationViolationException message",
        "Added Environment.userError to set a Fault state and message without throwing an Exception",
        "Correlations on input messages with initiate flag were not saved",
        "A file not found exception on a vcard attachmenet on a mail is not fatal"})
public class Dispatcher implements EnterpriseBean, javax.ejb.TimedObject {

    // Container context, used for the timer service, the caller principal and the web-service
    // message context; setEJBContext replaces it.
    protected EJBContext ejbContext;
    // Parallel to msgProps: the JMS property at index i is copied into the properties record under
    // msgProps[i]. Both arrays hold 13 entries and must stay aligned. For example "Host" becomes
    // "gatewayProperties/host", which getMessageProperties stores as field "host" of a
    // gatewayProperties sub-record.
    static final String[] jmsProps =
    {"FileName", "ParentName", "FileSize", "Charset", "JMSXDeliveryCount",
     "JMSXRcvTimestamp", "Url", "Host", "Port", "User", "Password", "Directory", "Domain"};

    // A target name containing '/' means "sub-record/field"; a name without '/' is a top-level
    // field of the properties record.
    static final String[] msgProps =
    {"fileName", "parentName", "size", "charset", "deliveryCount",
    "receivedTime", "gatewayProperties/url", "gatewayProperties/host", "gatewayProperties/port",
    "gatewayProperties/user", "gatewayProperties/password", "gatewayProperties/directory",
     "gatewayProperties/domain"};

    // Optional JNDI value myMessage. When non-empty it restricts identification to that one
    // message. If it contains '/' (past the first character) it is compared with data engine
    // names, otherwise with message names.
    String myMessage;
    // Instantiated by reflection through its (String) constructor, with processName as argument,
    // whenever getProcessEngine starts a new session.
    protected Class engineClass;
    protected int version = 0;

    protected boolean[] initCorrelation;
    // Descriptors of every message the process receives or replies with; isProcessInput separates
    // the two kinds. getSequence pairs an input with its reply in initialize. Most lookups below
    // scan this array in order and take the first match.
    protected MessageDetail[] receiveMessageDetail;
    protected MessageDetail[] invokeMessageDetail;
    // Built once by initialize: the data engine names of all input messages, in array order.
    // jeefsReplyMsgNames is parallel to it and holds the reply message name sharing the input's
    // sequence, or null when there is none.
    protected String[] jeefsMsgNames;
    protected String[] jeefsReplyMsgNames;

    protected String processName;
    protected String processDescription;
    protected DataEngine dataEngine;

    // Maps "activity/branch" (or "activity/" without a branch) to a form uri of the shape
    // "scheme:recordName"; read by getFormNormalizedMessage.
    protected Map workForms = new HashMap();
    // Keys are activity sequence numbers as decimal strings. A stored session whose savedSequence
    // is a key is treated as waiting on a human activity.
    protected HashMap interactive = new HashMap();

    // Template timed activities. getTimedActions hands out clones of them, unless tempTimedActions
    // holds a one-shot replacement set by startWork.
    protected List timedActions = new ArrayList();
    protected List tempTimedActions;

    protected String workGrant;
    protected String sessionId;
    Context initialContext;
    ClassLoader classLoader;
    protected Storage storage;
    protected WorkStorage workStorage;
    // Content checked by the duplicate filter in getId. Kept so that a failed execution can call
    // resetDuplicate and let the same content be processed again.
    protected Object skipDuplicate;
    // Text of the shape "parentDir/file#destination#messageName" built by parse. Also used as the
    // key for placeholder process records and as a trace name.
    protected String lastMessage;
    // Fault names that disable the process in checkDisable; a null or empty entry matches any
    // fault.
    protected String [] disableOnError;
    // A trace value above zero creates a TraceSession per session.
    protected int trace;
    // Bit flags read from JNDI StderrTrace: 0x1 logs sequence updates and 0x2 dumps messages. Any
    // non-zero value logs the end of each execution.
    protected int stderrTrace;
    protected boolean tracePerSession = true;
    protected boolean transacted;
    protected boolean sessionCreated;
    protected boolean discardContextOnError;
    protected int transactionTimeout;

    // "context" drops the stored engine and "all" removes the whole process record, the same as
    // the discardHistory field of the Environment message.
    protected String dropHistory;
    // error notification conditions
    protected String[][] notifFault;
    // error notification mail addresses
    protected String[] notifMail;
    // notifFrom, notifSubject, notifText, notifMail and notifInterval are parallel to notifFault:
    // rule i uses entry i of each.
    protected String[] notifFrom;
    protected String[] notifSubject;
    protected String[] notifText;
    // Minimum interval passed to the notification checker, so one process and fault name does not
    // mail on every failure.
    protected long[] notifInterval;


    // Write lock named "bpm/" + sessionId. Reused while the name stays the same and replaced,
    // after releasing the old one, when the session changes.
    Lock instanceLock;
    String instanceLockName;
    // Sequence of the activity the stored context was at. Used to recognise human activities and
    // to pick which engine timer to remove.
    int savedSequence;
    long executionCounter;
    // Non-null only between startTransaction and a successful endTransaction, and only when
    // transacted is set.
    UserTransaction userTransaction;

    // Set by recordProcessError after it has written a state-7 record, so afterExecution does not
    // overwrite that record with a generic fault.
    boolean sessionSaved;
    // Name/value pairs copied into Environment/configParameter of each new session, after
    // StringUtility.parseSystemProperty has processed each value.
    protected Map envEntry;
    protected boolean onRequestMethod;
    protected TraceSession traceSession;
    // Text form of the last correlation computed without saving it; used as the message when no
    // matching session is found.
    String currentCorrelation;

    public void ejbCreate()
            throws javax.ejb.CreateException {
        // Every failure below, including a missing zenvizo/jndiName entry, is wrapped in a
        // CreateException with the original cause.
        String jndiName = null;
        try {
            storage = new Storage();
            storage.create();
            initialContext = new InitialContext();
            try{
                // myMessage is optional; a missing entry leaves it null, which makes parse
                // consider every input message.
                myMessage = (String) initialContext.lookup("java:comp/env/myMessage");
            }catch(NameNotFoundException x){}
            dataEngine = (DataEngine) initialContext.lookup("java:comp/env/services/dataEngine");
            // Reads the thread context class loader inside a privileged action. If it is null, the
            // loader of this bean class is used instead.
            classLoader = (ClassLoader) AccessController.doPrivileged(
            new java.security.PrivilegedExceptionAction(){
                public Object run() throws Exception{
                    return Thread.currentThread().getContextClassLoader();
                }
            });
            jndiName = (String) initialContext.lookup("java:comp/env/zenvizo/jndiName");
            if(classLoader == null)
                classLoader = this.getClass().getClassLoader();

            // Runs last, after the class loader is known, to build the input/reply name tables.
            initialize();
        } catch (Exception x) {
            javax.ejb.CreateException cx = new javax.ejb.CreateException();
            cx.initCause(x);
            throw cx;
        }

    }

    public void ejbRemove() {
        // Releases any session lock still held before the storage is closed.
        unlock();
        if(storage != null)
            storage.close();
        storage = null;
        workStorage  = null;
    }

    protected void initialize()
    throws Exception{
        // Guarded by jeefsMsgNames == null, so the tables are built only once per instance. The
        // first pass only counts inputs to size the arrays.
        if(receiveMessageDetail != null && jeefsMsgNames == null){
            int sz = 0;

            for(int i = 0; i < receiveMessageDetail.length; i++){
                if(receiveMessageDetail[i].isProcessInput())
                    ++sz;
            }
            jeefsMsgNames = new String[sz];
            jeefsReplyMsgNames = new String[sz];
            int [] seqs = new int[sz];
            sz = 0;
            for(int i = 0; i < receiveMessageDetail.length; i++){
                if(receiveMessageDetail[i].isProcessInput()){
                    seqs[sz] = receiveMessageDetail[i].getSequence();
                    jeefsMsgNames[sz++] = receiveMessageDetail[i].getDataEngineName();
                }
            }
            // Pairs each output with the input of the same sequence. For example, input
            // "orders/Order" with sequence 3 and output "OrderReply" with sequence 3 give
            // jeefsReplyMsgNames[0] = "OrderReply". When several outputs share a sequence, the
            // last one in array order wins. Only the first input with that sequence gets a reply.
            for(int i = 0; i < receiveMessageDetail.length; i++){
                if(!receiveMessageDetail[i].isProcessInput()){
                    for(int j = 0; j < seqs.length; j++){
                        if(receiveMessageDetail[i].getSequence() == seqs[j]){
                            jeefsReplyMsgNames[j] =
                                receiveMessageDetail[i].getName();
                            break;
                        }
                    }
                }
            }
        }
    }

    public String getProcessName() {
        return processName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void ejbTimeout(javax.ejb.Timer timer) {
        boolean scheduled = false;
        String info = (String) timer.getInfo();
        // The info string splits on whitespace into sessionId, an optional scope sequence and an
        // optional third token. Any third token at all marks an unsuspend timer. For example "a1f
        // 17 unsuspend" gives scope 17 with unsuspend set, and "a1f" is a whole-process timeout.
        StringTokenizer st = new StringTokenizer(info);
        sessionId = st.nextToken();

        // A first token equal to the process name marks a scheduled start. It gets a fresh session
        // id and is handled like a new session, with its own trace and stderr level.
        if(processName.equals(sessionId)){
            scheduled = true;
            sessionId = UniqueId.toHexString(UniqueId.createId());
            sessionCreated = true;
            try{
                if(trace > 0)
                    traceSession = new TraceSession(this);
            }catch(Exception x){
                x.printStackTrace();
            }
            getStderrTrace();
        }else{
            // to be sure
            timer.cancel();
            // reset clears sessionId through cleanup, so the id read from the timer is saved and
            // put back.
            String sid = sessionId;
            reset();
            sessionId = sid;
        }

        // sess is the id to report to the work storage in finally. Early returns set it to null so
        // no work item is completed for them.
        String sess = sessionId;
        int scope = -1;
        boolean unsuspend = false;

        // Scheduled starts ignore any extra tokens; for other timers the second token must be a
        // decimal number or parseInt throws.
        if(!scheduled && st.hasMoreTokens()){
            String scopeStr = st.nextToken();
            scope = Integer.parseInt(scopeStr);
            if(st.hasMoreTokens())
                unsuspend = true;
        }

        ProcessEngineExecution engine = null;
        boolean human = false;
        Throwable error = null;

        try {
            if(storage == null)
                storage = new Storage();
          // The unsuspend path uses getStoredEngine, which neither checks the state nor starts a
          // transaction. The other resumed paths pass allStates so they can inspect the state
          // themselves.
          if(unsuspend)
            engine = (ProcessEngineExecution) getStoredEngine(sessionId);
          else{
            if(!scheduled){
                engine = (ProcessEngineExecution) getProcessEngine(sessionId, true);
                if(traceSession != null)
                    traceSession.setProcessEngine((ProcessEngine) engine);
            }else{
                engine = (ProcessEngineExecution) getProcessEngine(null);
                if(traceSession != null){
                    traceSession.setProcessEngine((ProcessEngine) engine);
                    ExecStart exec = (ExecStart) traceSession.createExecRecord(ExecStart.class);
                    exec.fill(0, null, null);
                    exec.toXml();
                }
            }
          }

            if(engine == null && scheduled) // eg.timer activities
                return;

            // The human flag relies on savedSequence, which getStoredEngine/getProcessEngine just
            // set from the stored context.
            human = (interactive.get(Integer.toString(savedSequence)) != null);

            if(!scheduled){
                // An unsuspend timer only changes state. It removes its engine timer, unsuspends,
                // stores state 4 and releases the lock, without running the engine.
                if(scope != -1 && unsuspend){
                    // cancel the unsuspend timer
                    ((ProcessEngine) engine).ejbContext = this.ejbContext;
                    ((ProcessEngine) engine).removeTimer(savedSequence);
                    setSuspend((ProcessEngine) engine, false, 0); // unsuspends it
                    if (human)
                       getWorkStorage().unsuspend(sessionId);

                    ((ProcessEngine) engine).getProcessContext().setState(4);
                    ProcessDescription pd = new ProcessDescription((ProcessEngine) engine);
                    try{
                        storage.updateProcess(pd);
                    }catch(Exception sx){
                        sx.printStackTrace();
                    }
                    sess = null;
                    unlock();
                    return;
                }else{
                    // Only a context in state 4, the value set when an execution passivates, may
                    // be timed out. Otherwise the timer is stale, so the transaction opened by
                    // getProcessEngine is rolled back and the lock released.
                    if(engine.getProcessContext() == null ||
                        engine.getProcessContext().getState() != 4){
                        sess = null;
                        try{
                            if(userTransaction != null)
                                userTransaction.rollback();
                        }catch(Exception tx){
                            tx.printStackTrace();
                        }
                        userTransaction = null;
                        unlock();
                        return; // timer has been removed
                    }

                    // A scope number times out only that scope; without one, the whole process is
                    // marked timed out.
                    if(scope != -1)
                        ((ProcessEngine) engine).setScopeTimedout(scope);
                    else
                        ((ProcessEngine) engine).setTimedout(true);

                    ((ProcessEngine) engine).removeTimer(savedSequence);
                }
            }
            engine.setDispatcher(this);
            // Timer runs pass a null message; the engine resumes from its stored position.
            engine.onMessage(null);
            afterExecution((ProcessEngine) engine, null, false, false);
        } catch (Exception x) {
                error = x;
                try{
                    afterExecution((ProcessEngine) engine, x, false, false);
                } catch (Throwable fx) {
                    fx.printStackTrace();
                }
        }finally{
            // For a human activity, the work item is completed with the error, if any, even when
            // execution failed.
            if(human && sess != null){
                try{
                    ActivityBacker ab = new ActivityBacker();
                    ab.setProcess(processName);
                    ab.setSessid(sess);
                    getWorkStorage().complete(ab, error);
                }catch(Exception sex){
                    sex.printStackTrace();
                }
            }
        }
    }

    // Cancels every timer whose info starts with the given id. This covers the plain, scoped and
    // unsuspend timers of a session in one pass. Any failure is rethrown as EJBException.
    protected void removeTimer(String sessId) {
        try {
            javax.ejb.TimerService ts = ejbContext.getTimerService();
            Collection col = ts.getTimers();
            Iterator it = col.iterator();
            while (it.hasNext()) {
                javax.ejb.Timer timer = (javax.ejb.Timer) it.next();
                String id = (String) timer.getInfo();
                if(id.startsWith(sessId))
                    timer.cancel();
            }
        } catch (Exception x) {
            EJBException ex = new EJBException("removeTimer");
            ex.initCause(x);
            throw ex;
        }
    }

    public void parse(NormalizedMessage nm, String uri)
    throws Exception{
      // The uri is set whatever its scheme; only "record:key/name" uris cause the content to be
      // parsed.
      nm.setUri(uri);
      if(!uri.startsWith("record:"))
          return;

      // For "record:orders/Order" this gives key "orders" and record "Order". A uri without '/'
      // after the prefix makes substring throw.
      uri = uri.substring(7);
      int slash = uri.indexOf("/");
      String key = uri.substring(0, slash);
      String name = uri.substring(slash + 1);
      DomMappedRecord record =
          (DomMappedRecord) dataEngine.getMappedRecord(name, key);

      Object content = nm.getContent();

      // Content must be a String or a byte array; any other type fails the cast.
      if(content instanceof String)
          record.parse((String) content);
      else
          record.parse((byte[])content);
      nm.setContent(record);
    }

    protected NormalizedMessage parse(Object omsg)
       throws Exception {
       // doParse is cleared for messages declared as "blob", which are passed on as raw text
       // instead of being parsed into a record.
       boolean doParse=true;
       String name=null;
       NormalizedMessage nm=new NormalizedMessage();
       // The raw object is kept so getId can acknowledge a JMS duplicate.
       nm.setRawContent(omsg);

       boolean validateError=false;
       Object content=null;
       try {

         //keep identity
         if (ejbContext.getCallerPrincipal() != null)
             nm.setPrincipal(ejbContext.getCallerPrincipal().getName());

         if (omsg instanceof Message) {
           Message msg=(Message) omsg;

           // Builds lastMessage from the ParentName and FileName properties and the destination
           // name. For example "/in", "a.txt" and queue "Q" give "/in/a.txt#Q" with '/' as
           // separator. Any failure, such as a missing ParentName, is ignored and the previous
           // lastMessage stays.
           try{
               String parent=msg.getStringProperty("ParentName");
               String file=msg.getStringProperty("FileName");
               Object dest=msg.getJMSDestination();
               String destName=null;
               if(dest instanceof javax.jms.Queue)
                   destName=((javax.jms.Queue) dest).getQueueName();
               else if(dest instanceof javax.jms.Topic)
                   destName=((javax.jms.Topic) dest).getTopicName();
               else
                   destName=dest.toString();
               StringBuilder sb=new StringBuilder(parent);
               if(!parent.endsWith(File.separator))
                   sb.append(File.separator);
               sb.append(file).append('#').append(destName);
               lastMessage=sb.toString();
           }catch(Exception mx){}

           // Text messages are read as text and fall through to identification when message
           // details or myMessage exist. All other JMS messages are handled inside this branch and
           // returned early, without being parsed into a record.
           if (msg instanceof TextMessage && (receiveMessageDetail != null ||
               (myMessage != null && myMessage.length() > 0))) {
             content=((TextMessage) msg).getText();
           } else {
             if(myMessage == null)
                nm.setProperties(getMessageProperties(msg, "jms"));
             else
                nm.setProperties(getMessageProperties(msg, myMessage));

             if (!(msg instanceof TextMessage )) {
               if(myMessage != null && myMessage.length() > 0){
                 // Same rule as for myMessage: a '/' after the first character means it names a
                 // data engine record, otherwise a message.
                 boolean de=(myMessage.indexOf("/") > 0);
                 for(int i=0; receiveMessageDetail != null &&
                     i < receiveMessageDetail.length;i++){
                   String deName=receiveMessageDetail[i].getDataEngineName();
                   if(!de)
                       deName=receiveMessageDetail[i].getName();
                   if(deName.equals(myMessage) &&
                        receiveMessageDetail[i].isProcessInput()){
                     name=receiveMessageDetail[i].getName();
                     if("blob".equals(receiveMessageDetail[i].getType())){
                       nm.setUri("blob:");
                       doParse=false;
                     }
                     break;
                   }
                 }

                 // With no matching input, myMessage itself becomes the message name.
                 if(name == null)
                     name=myMessage;
               } else {
                 // Without myMessage, the sending side may name the message through the SourceName
                 // property; a missing property leaves the name null.
                 try {
                   name=msg.getStringProperty("SourceName");
                 } catch(Exception x) {}
               }

               nm.setName(name);
               // ObjectMessage payloads are unwrapped; any other message type is passed on as the
               // JMS message object itself.
               if (msg instanceof ObjectMessage) {
                 content=((ObjectMessage) msg).getObject();
                 nm.setContent(content);
               }else
                 nm.setContent(msg);
             }else{
               content=((TextMessage) msg).getText();
               nm.setContent(content);
             }

             if((stderrTrace & 0x2) == 0x2 )
                 System.err.println("Execution triggered[1] by " + nm);

             return nm;
           }
         } else
           content=omsg;

         // Identification for text and plain objects: first a blob input matching myMessage, then
         // the data engine decides which candidate format the content fits.
         if(name == null){
           if(myMessage != null && myMessage.length() > 0){
             boolean de=(myMessage.indexOf("/") > 0);
             for(int i=0; receiveMessageDetail != null &&
                 i < receiveMessageDetail.length;i++){
               String deName=receiveMessageDetail[i].getDataEngineName();
               if(!de)
                   deName=receiveMessageDetail[i].getName();
               if(deName.equals(myMessage) &&
                      receiveMessageDetail[i].isProcessInput()){
                    name=receiveMessageDetail[i].getName();
                    if("blob".equals(receiveMessageDetail[i].getType())){
                      nm.setUri("blob:");
                      nm.setContent(content);
                      nm.setName(name);
                      doParse=false;
                    }
                    break;
               }
             }
           }
           if(doParse){
               if(myMessage != null && myMessage.length() > 0 ){
                 String[] mn=new String[1];
                 mn[0]=myMessage;
                 // With myMessage set, the data engine checks only that one name; otherwise it
                 // checks every input record in jeefsMsgNames.
                 name=dataEngine.identify(content, mn);
               }
                else
                 name=dataEngine.identify(content,
                             jeefsMsgNames);
           }
         }

         // The error lists what was tried, either myMessage or every candidate followed by ':'.
         if(name == null){
           StringBuffer err=new StringBuffer("Unrecognized message format in ");
           if(myMessage != null){
             err.append(myMessage);
           }else{
             for(int i=0; i < jeefsMsgNames.length; i++)
               err.append(jeefsMsgNames[i]).append(':');
           }
           throw new IllegalArgumentException(err.toString());
         }

         // Identified names have the form "key/record". The record is parsed, and the uri and
         // message name come from the input detail with that data engine name.
         if(doParse){
           String path=name;
           int slash=name.indexOf("/");
           String key=name.substring(0, slash);
           name=name.substring(slash + 1);
           DomMappedRecord record=(DomMappedRecord) dataEngine.getMappedRecord(name, key);
           MessageDetail md=null;
           for(int i=0; receiveMessageDetail != null &&
               i < receiveMessageDetail.length;i++){
             if(receiveMessageDetail[i].getDataEngineName().equals(path) &&
                 receiveMessageDetail[i].isProcessInput()){
               nm.setName(receiveMessageDetail[i].getName());
               md=receiveMessageDetail[i];
               nm.setUri("record:" + receiveMessageDetail[i].getDataEngineName());
               break;
             }
           }


           String validator=null;
           // Non-strict inputs parse with the validator switched off and truncation allowed. The
           // metadata is put back afterwards: an earlier validator value is restored, otherwise
           // the entry is removed.
           if(!md.getStrictParse()){
             DomMetaData meta=record.getMetaData();
             validator=(String) meta.get("validator");
             meta.put("validator", "null");
             meta.put("allows-truncate", "true");
           }

             if(content instanceof String)
               record.parse((String) content);
             else
               record.parse((byte[])content);

           if(!md.getStrictParse()){
             DomMetaData meta=record.getMetaData();
             if(validator != null)
               meta.put("validator", validator);
             else
               meta.remove("validator");
             meta.remove("allows-truncate");
           }else{
             // Strict inputs with validateOnParse are validated only when the metadata type is
             // non-zero. The validate flag and a default validator class are set only for this
             // call and removed in finally.
             if(md.getValidateOnParse()){
               DomMetaData meta=record.getMetaData();
                 if(meta.getType() != 0){
                 boolean rm=(meta.put("validate", "true") == null);
                 String vator=meta.getValidator();
                 if(vator == null)
                   meta.setValidator("zenvizo.record.RecordValidatorImpl");

                 try {
                   ((DomRecordImpl) record).validate();
                 }finally{
                   // Set in finally, so a failure thrown by validate is reported as
                   // "validate-<name>" rather than "parse(...)".
                   validateError=true;
                   if(rm)
                     meta.remove("validate");
                   if(vator == null)
                     meta.setValidator(null);
                 }
                 }
             }
           }

           nm.setContent(record);
         }

         // Properties are re-read under the resolved message name, and that name is appended to
         // lastMessage as a second "#" part.
         if(omsg instanceof Message){
           nm.setProperties(getMessageProperties((Message) omsg, name));
           lastMessage+="#" + nm.getName();
         }
       } catch (Exception px) {
           // Stores a state-7 process record for the failed input before the trace record is
           // written and MessageFormatException is thrown.
           recordProcessError(px);
           String txt = "parse(" + content + ")";
           if(validateError)
               txt="validate-" + nm.getName();
           if(traceSession != null){
               ExecStart exec =(ExecStart) traceSession.createExecRecord(ExecStart.class);
               if(!(content instanceof String))
                   content=nm;
               exec.fill(1, lastMessage, content);
               exec.toXml();
           }
           MessageFormatException iex=new MessageFormatException(txt,
                 savedSequence, px.toString());
           iex.initCause(px);
           throw iex;
       }

       if((stderrTrace & 0x2) == 0x2 )
           System.err.println("Execution triggered[2] by " + nm);
       return nm;
     }


    protected String getId(NormalizedMessage nm) throws Exception{
        return getId(nm, null);
    }
    // Returns the id of an existing correlated session, or null when a new session was created; in
    // both cases sessionId holds the session to use afterwards. Only the first correlation of the
    // input whose pattern starts with "in" is looked up, because both outcomes leave the loop. An
    // id passed in is used when no correlation matches.
    protected String getId(NormalizedMessage nm, String id) throws Exception {
        String name=nm.getName();

        boolean initCor=false;
        sessionId=id;
       MessageDetail detail= null;

      for(int i=0; i < receiveMessageDetail.length; i++){
        if(receiveMessageDetail[i].getName().equals(name) &&
             receiveMessageDetail[i].isProcessInput()){
          detail=receiveMessageDetail[i];
          String [] corr=detail.getCorrelation();
          if(corr != null){
            String [] corrPat=detail.getCorrelationPattern();
            String [] corrTrans=detail.getCorrelationTransformer();

            boolean [] initCorrelation = detail.getInitCorrelation();

            for(int j=0; j < corr.length; j++){
              // Correlations whose pattern starts with "out" are saved on replies by
              // getInboundReply, not matched here.
              if(!corrPat[j].startsWith("in"))
                continue;

              if(initCorrelation[j])
                initCor = true;

              // save false only computes the hash and records currentCorrelation for the error
              // text.
              String hash = initializeCorrelation(nm, corr[j], corrTrans[j], false);
              // Storage keys correlations by name without the key prefix, the same form
              // initializeCorrelation saves them under.
              int slash = corr[j].indexOf("/");
              String cn = corr[j];
              if(slash != -1)
                cn = corr[j].substring(slash + 1);

              CorrelationDescription cd = storage.getCorrelation(processName, hash, cn);
              if(cd == null){
                // No stored session and no initiating correlation: the message cannot start a
                // process, so a CorrelationViolationException is recorded and thrown.
                if(!initCor){
                  String msg = currentCorrelation;
                  if(msg == null)
                    msg ="ProcessId not found!";
                  Exception cx = new CorrelationViolationException (
                    name, 0, msg);
                  recordProcessError(cx);
                  if(traceSession != null) {
                      // For the trace only, sessionId is set to the file part of lastMessage and
                      // cleared afterwards. For example "/in/a.txt#Q#Order" gives "a.txt" after
                      // the last separator and before the first '#'.
                      if(lastMessage != null) {
                          sessionId = lastMessage;
                          int sep = sessionId.lastIndexOf(File.separator);
                          sessionId = sessionId.substring(sep + 1);
                          sep = sessionId.indexOf("#");
                          if(sep > 0) {
                              sessionId = sessionId.substring(0, sep);
                          }
                      }else {
                          // instead of null
                          sessionId = processName;
                      }
                      ExecStart exec =(ExecStart) traceSession.createExecRecord(ExecStart.class);
                      exec.fill(1, nm.getName(), nm);
                      exec.toXml();
                      sessionId = null;
                  }

                  throw cx;
                }else {
                    // no correlated session yet: store the correlation for the new process
                    if(sessionId != null) // a new session stores it once it has its id, below
                        hash = initializeCorrelation(nm, corr[j], corrTrans[j], true);

                }
                break;
              }else{
                // A stored correlation routes the message to the session recorded for that hash.
                sessionId = cd.getSessId();
                break;
              }
            }
          }
          break;
        }
      }

       // ret stays null for a new session, which tells callers to start a new engine rather than
       // load one.
       String ret=sessionId;
       if(sessionId == null){
         sessionId=UniqueId.toHexString(UniqueId.createId());

         // Duplicate filter over 24*60*60*1000 = 86,400,000 ms, one day. A duplicate JMS message
         // is acknowledged before the exception, so it is not delivered again.
         if(detail != null && detail.getSkipDuplicate()){
           skipDuplicate=nm.getContent();
           if(dataEngine.isDuplicate(skipDuplicate, processName, 24*60*60*1000)){
             if(nm.getRawContent() instanceof Message)
                 ((Message)nm.getRawContent()).acknowledge();

             throw new CorrelationViolationException (
                 name, 0, "Message already processed (duplicate)!");
           }
         }
         // sessionCreated makes updateSequence skip new sessions.
         sessionCreated = true;

        try{
            if(trace > 0)
                traceSession = new TraceSession(this);
        }catch(Exception x){
            x.printStackTrace();
        }
        getStderrTrace();

        // The new id now exists, so all initiating "in" correlations of this message are saved
        // against it.
        if(initCor)
            initializeCorrelation(nm, true);

        }else{
            // An existing session clears the per-call state of the previous call but keeps the id
            // just found.
            reset();
            sessionId=ret;
        }

        Object content=nm.getContent();
        // Stream content is copied into storage, and the message then carries a BlobContainer read
        // back from storage instead of the stream. The fileName and charset properties are copied
        // onto the container.
        if(content instanceof StreamMessageBase){
          BlobContainer bc=new BlobContainer(processName,
                 sessionId, name);
          DomMappedRecord properties = nm.getProperties();
          if(properties != null && properties.getFirstValue("fileName") != null)
              bc.setFile((String) properties.getFirstValue("fileName"));
          bc.toStorage(storage, (StreamMessageBase) content);
          nm.setContent(bc);
          bc.fromStorage(storage);

          String cs=(String) nm.getProperty("charset");
          if(cs != null)
            bc.setCharset(cs);
        }else if("blob:".equals(nm.getUri()) && nm.getContent() != null){
          BlobContainer bc=new BlobContainer(processName, sessionId, name);
          DomMappedRecord properties = nm.getProperties();
          if(properties != null && properties.getFirstValue("fileName") != null)
              bc.setFile((String) properties.getFirstValue("fileName"));
            
          String ecs=(String) nm.getProperty("charset");
          InputStream in=new ByteArrayInputStream(ecs != null ?
                ((String) nm.getContent()).getBytes(ecs) : ((String) nm.getContent()).getBytes());
          bc.setInputStream(in);
          bc.toStorage(storage);
          nm.setContent(bc);
          bc.fromStorage(storage);
          String cs=(String) nm.getProperty("charset");
          if(cs != null)
            bc.setCharset(cs);
        }
        return ret;
    }

    // Saves, for the current sessionId, every initiating correlation whose pattern starts with
    // "in" or "out". It checks every detail with the message's name, input and output alike.
    public void initializeCorrelation(NormalizedMessage nm, boolean in) throws Exception {
        if(nm == null || receiveMessageDetail == null)
            return;
        String pat = "out";
        if(in)
          pat="in";
        String mname = nm.getName();
      for(int i=0; i < receiveMessageDetail.length; i++){
          if(receiveMessageDetail[i].getName().equals(mname)){
              String [] corr=receiveMessageDetail[i].getCorrelation();
              if(corr != null){
                String [] corrPat=receiveMessageDetail[i].getCorrelationPattern();
                String [] corrTrans=receiveMessageDetail[i].getCorrelationTransformer();

                boolean [] initCorr = receiveMessageDetail[i].getInitCorrelation();

                  for(int j=0; j < corr.length; j++){
                      if(initCorr[j] && corrPat[j].startsWith(pat)){
                          initializeCorrelation(nm, corr[j], corrTrans[j], true);
                      }
                  }
              }
          }
      }
    }

    // Builds a correlation record by transforming the message content and hashes it. With save
    // set, the hash is stored for the current sessionId; otherwise its text is kept in
    // currentCorrelation. "orders/OrderKey" uses key "orders" and record "OrderKey", while a plain
    // "OrderKey" uses key processName + ".CORRELATION". The transformer is looked up as key + "/"
    // + tn.
    public String initializeCorrelation(NormalizedMessage nm, String cn, String tn, boolean save) throws Exception {
        String mname = nm.getName();
        String key = null;

        int slash = cn.indexOf("/");
        if(slash != -1){
            key = cn.substring(0, slash);
            cn = cn.substring(slash + 1);
        }else {
            key = processName + ".CORRELATION";
        }

        DomMappedRecord cor =
          (DomMappedRecord) dataEngine.getMappedRecord(cn, key);

        Transformer transfo =
            dataEngine.getTransformer(key + "/" + tn);

            Object content = nm.getContent();
            Object[] args = null;
            DomMappedRecord props = nm.getProperties();

            // The properties record is always the last transformer argument. An array content of
            // two objects gives three arguments; any other content gives [content, properties].
            if(content instanceof Object[]){
                int len = Array.getLength(content);
                ++len;
                args = new Object[len];
                System.arraycopy(content,0,args,0,len -1);
                args[len-1]=props;
            }else{
                args = new Object[2];
                args[0] = content;
                args[1] = props;
            }

            transfo.transform(args, cor);

        String hash = computeHash(cor, processName, cn);
        // The stored copy carries the hash as correlationId; the transformed record itself does
        // not.
        DomMappedRecord cc = (DomMappedRecord) cor.clone();
        cc.put("correlationId", hash);

        if(save){
            CorrelationDescription cd = new CorrelationDescription();
            cd.setName(processName);
            cd.setHash(hash);
            cd.setCorrelation(cn);
            cd.setSessId(sessionId);
            cd.setContent(cc);

            storage.addCorrelation(cd);

            // The record's values are cleared after saving.
            cor.clearValues();
        }else{
            currentCorrelation = CorrelationDescription.correlationToString(cc);
        }
        return hash;
    }

    // Builds a record named "<name>-properties" holding destination, messageTime and each known
    // JMS property, converted to text under its mapped name. Unknown properties are skipped. A
    // JMSException is printed and the record built so far is returned.
    public DomMappedRecord getMessageProperties(Message jms, String name) {
      DomMappedRecord p=(DomMappedRecord) dataEngine.
          getMappedRecord(null, null);
      p.setRecordName(name + "-properties");
      DomMappedRecord gateway = null;
      DomMappedRecord target = null;
      try {
        p.put("destination", jms.getJMSDestination());
        p.put("messageTime", jms.getJMSTimestamp());
        Enumeration en = jms.getPropertyNames();
        while (en.hasMoreElements()) {
          String pn = (String) en.nextElement();
          String msgPName=null;
          for(int i=0; i < jmsProps.length; i++){
            if(jmsProps[i].equals(pn)){
              msgPName = msgProps[i];
              break;
            }
          }
          if(msgPName != null){
            if(msgPName.indexOf("/") != -1){
              // The gatewayProperties sub-record is created on first use and shared by all later
              // gateway fields.
              if(gateway == null)
                gateway = (DomMappedRecord) p.addRecord("gatewayProperties");
              target = gateway;
              int slash = msgPName.indexOf("/");
              msgPName = msgPName.substring(slash + 1);
            }else
              target = p;
            Object pv = jms.getObjectProperty(pn);
            DomData dd = target.addData(msgPName);
            dd.setValue(pv.toString());
          }
        }
      } catch (JMSException x) {
        x.printStackTrace();
      }
      return p;
    }

    // Builds "process:name:" followed by all values in depth-first order, joined by ':', and
    // returns its MD5 digest as 32 lowercase hex characters. For example process "P", name "C" and
    // values 42 and x hash "P:C:42:x". The bytes use the platform default charset, so non-ASCII
    // values hash differently under different defaults.
    String computeHash(DomMappedRecord rec, String procName, String name) {
      StringBuffer sb=new StringBuffer(procName);
      sb.append(':').append(name).append(':');
      DomIndexedRecord xir=((DomMappedRecordImpl) rec).getIndexedRecord();

      append(sb, xir);
      MessageDigest md=null;
      try{
        md = MessageDigest.getInstance("MD5");
      }catch(NoSuchAlgorithmException sx){}
      byte[] id = md.digest(sb.toString().getBytes());
      sb=new StringBuffer();
      for(int i=0; id != null && i < id.length; i++){
        // Each byte is masked to 0..255 and written in base 16 with a leading zero when needed;
        // 0x0a gives "0a", not "a".
        String str = Integer.toString(id[i] & 0xff, 0x10);
        if(str.length() == 1)
          sb.append('0');
        sb.append(str);
      }
      return sb.toString();
    }

  // Recurses into nested indexed records. A null element or null value still leaves its separator,
  // so values a, null, b produce "a::b".
  private void append(StringBuffer sb, DomIndexedRecord xir) {
    int size=xir.size();
    for(int i=0; i < size; i++){
      if(i > 0)
        sb.append(":");
      DomElement component=(DomElement) xir.get(i);
      if(component == null)
        continue;
      if(component instanceof DomIndexedRecord)
        append(sb, (DomIndexedRecord) component);
      else{
        String val=(String) ((DomData) component).getValue();
        if(val != null)
          sb.append(val);
      }
    }
  }

    protected ProcessEngine getProcessEngine(String id) throws Exception{
        return getProcessEngine(id, false);
    }
    // The id argument is only tested for null; the session loaded or created is always taken from
    // the sessionId field, so callers set that first. The lock is taken before anything else and
    // is still held on return, and a transaction may have been started. A stored context not in
    // state 4 is refused unless allStates is set.
    protected ProcessEngine getProcessEngine(String id, boolean allStates)
            throws Exception {
      ProcessEngine engine=null;
      lock();
      if(id == null){
        Class[] params={String.class};
        try{
      // A reflection failure is only printed and leaves engine null.
      Constructor cons=engineClass.getConstructor(params);

            Object [] args={processName};
            engine=(ProcessEngine) cons.newInstance(args);
            engine.setProcessId(sessionId);
            engine.setVersion(version);
        }catch(NoSuchMethodException x){
          x.printStackTrace();
        }catch(InstantiationException x){
          x.printStackTrace();
        }catch(IllegalAccessException x){
          x.printStackTrace();
        }catch(InvocationTargetException x){
          x.printStackTrace();
        }
        // Removes the placeholder record that recordProcessError may have stored for this same
        // input.
        if(lastMessage != null)
          storage.delDummyProcess(processName, lastMessage, version);

        // addProcess returns the execution counter, published in the Environment message as
        // "counter".
        executionCounter=storage.addProcess(processName, null, sessionId, version);
        ProcessContext pctx=engine.getProcessContext();
        // Every new session starts with an Environment message holding the initiator, process name
        // and version, id, start time, default locale, counter and configuration parameters.
        NormalizedMessage nm=new NormalizedMessage("Environment");
        DomMappedRecord env=(DomMappedRecord) dataEngine.getMappedRecord(null,
                null);
        env.setRecordName("Environment");
        nm.setContent(env);
        pctx.addMessage(nm);

        this.addExecProperties(env, null, "initiator");
        env.put("processName", processName);
        env.put("processVersion", Integer.toString(version));
        if(sessionId != null)
          env.put("processId", sessionId);
        env.put("startTime", GenUtility.formatTime());
        env.put("locale", Locale.getDefault().toString());
        env.put("counter", Long.toString(executionCounter));
        if(envEntry != null){
          DomMappedRecord cp;
          cp=(DomMappedRecord) env.addRecord("configParameter");
          Iterator it=envEntry.keySet().iterator();
          while(it.hasNext()){
            String cpname=(String) it.next();
            String cpvalue=(String) envEntry.get(cpname);
            cpvalue=StringUtility.parseSystemProperty(cpvalue);
            cp.put(cpname, cpvalue);
          }
        }
      }else{
        try{
            engine=storage.getProcessContext(
                    processName, sessionId);
            if(engine != null)
              savedSequence=engine.getProcessContext().getSequence();
            // The lock is released before throwing, since no caller will reach afterExecution for
            // this session.
            if(engine == null || (engine.getProcessContext().getState() != 4 && !allStates)){
          unlock();
              throw new CorrelationViolationException(lastMessage, 0,
                      "Correlated session not found for id " + sessionId);
            }
        }catch(FaultException x){
          throw x;
        }catch(Exception x){
          x.printStackTrace();
        }
      }
      ProcessContext pc=engine.getProcessContext();
      // Only contexts in states 0, 4 or 3 get the container context, naming context, data engine
      // and class loader attached.
      if(pc.getState() == 0 || pc.getState() ==
                4 || pc.getState() == 3){
        engine.setEJBContext(ejbContext);
              pc.setInitialContext(initialContext);
         pc.setDataEngine(dataEngine);
                pc.setClassLoader(classLoader);
      }

      try {
          // The process runtime service, if present, is told which context is now executing; a
          // lookup failure is only printed.
          ProcessRuntime runtime = (ProcessRuntime) initialContext.lookup("java:/comp/env/services/processRuntime");
          if(runtime != null)
              runtime.setProcessContext(pc);
      }catch(Exception x){
          x.printStackTrace();
      }
          // The transaction begins after the lock is held and the engine is ready.
          startTransaction();
          return engine;
  }


     // Loads the stored engine in any state under the session lock and attaches the current
     // container context. No transaction is started. On success the lock stays held and the caller
     // must unlock; on null or failure it is released here.
     ProcessEngine getStoredEngine(String id){
       ProcessEngine engine=null;
       if(id == null)
         return null;
       try{
         lock();
         engine=storage.getProcessContext(
                   processName, sessionId);
         if(engine != null)
           savedSequence=engine.getProcessContext().getSequence();
         if(engine == null){
           unlock();
           return null;
         }
         // propagate the current context to the engine
         engine.ejbContext=ejbContext;
         engine.getProcessContext().setEJBContext(ejbContext);
       }catch(Exception x){
          unlock();
          x.printStackTrace();
       }
      return engine;
     }

    public Storage getStorage() {
        return storage;
    }

    public long getExecutionCounter() {
        return executionCounter;
    }

    public WorkStorage getWorkStorage() throws Exception{
        // Created lazily on the storage connection and kept until ejbRemove.
        if(workStorage == null)
            workStorage = new WorkStorage(storage.getConnection());
        return workStorage;
    }

    public  String startWork(String user)
            throws Exception{
        return startWork(user, null, null);
    }

    public  String startWork(String user, String perms, List timers)
            throws Exception{
        // Edited timers apply only when the list has as many entries as the template and at least
        // one entry is marked updated. They become the one-shot set that getTimedActions returns
        // next.
        if(timers != null && timers.size() == timedActions.size()){
            List updTimers = new ArrayList();
            boolean updated = false;
            Iterator it = timers.iterator();
            while(it.hasNext()){
                TimerBacker tb = (TimerBacker) it.next();
                updTimers.add(tb.getUpdateTimedActivity());
                    if(tb.isUpdated())
                        updated = true;
            }
            if(updated)
                tempTimedActions = updTimers;
        }
        sessionId = UniqueId.toHexString(UniqueId.createId());
        sessionCreated = true;
        try{
            if(trace > 0)
                traceSession = new TraceSession(this);
        }catch(Exception x){
            x.printStackTrace();
        }
        getStderrTrace();

        ProcessEngineExecution engine = null;
        try {
          // A new session: getProcessEngine(null) creates and registers the engine, and trace kind
          // 2 records a start by a user.
          engine = (ProcessEngineExecution) getProcessEngine(null);
            if(traceSession != null) {
                traceSession.setProcessEngine((ProcessEngine) engine);
                ExecStart exec =(ExecStart) traceSession.createExecRecord(ExecStart.class);
                exec.fill(2, user, null);
                exec.toXml();
            }
            // add user to pctx user
            ProcessContext pctx = engine.getProcessContext();
            // The starting user replaces the container caller as initiator in the Environment
            // message.
            addExecProperties((DomMappedRecord) pctx.getMessage("Environment").getContent(),
                    user, "initiator");
            engine.setDispatcher(this);
            pctx.setWorkUser(user);
            pctx.setWorkPermissions(perms);
            engine.onMessage(null);
            afterExecution((ProcessEngine) engine, null, false, false);
        } catch (Exception x) {
            x.printStackTrace();
            // Failures are rethrown, wrapped as EJBException, so the caller sees them.
            afterExecution((ProcessEngine) engine, x, true, true);
        }
        return engine.getProcessContext().getProcessId();
    }

    public List getWorkValues(ActivityBacker ab) throws Exception{
        sessionId=ab.getSessid();
        ProcessEngine engine=null;
        try {
            // Returns null when the session no longer exists. The lock taken by getStoredEngine is
            // released in finally either way.
            engine = getStoredEngine(sessionId);
            if(engine == null)
                return null;
            NormalizedMessage nm=getFormNormalizedMessage(ab,
                   engine.getProcessContext());
            return GenUtility.getWorkForm(nm);
        } catch (Exception x) {
            x.printStackTrace();
            throw x;
        }finally{
            unlock();
        }
    }

    public boolean setWorkValues(ActivityBacker ab, List values)
    throws Exception{
      // Requires the session to be in state 4. The work item is completed in finally unless the
      // engine was not found. The method returns true even when execution failed; the error is
      // then handed to the work storage.
      sessionId=ab.getSessid();
      int sep;
        try{
            if(trace > 0)
                traceSession = new TraceSession(this);
        }catch(Exception x){
            x.printStackTrace();
        }
        getStderrTrace();
      
      ProcessEngineExecution engine = null;
      Throwable error = null;
      try {
        engine = (ProcessEngineExecution) getProcessEngine(sessionId);
        if(engine == null){
            ab = null;
            return false;
        }
        if(traceSession != null) {
            traceSession.setProcessEngine((ProcessEngine) engine);
        }
        //set normalized message
        NormalizedMessage in=getFormNormalizedMessage(ab,
                engine.getProcessContext());
        // Copies the submitted values into the form message and stamps the submitting user in its
        // properties.
        GenUtility.setWorkForm(values, in);
        addExecProperties(in,ab.getUser());
        MessageDetail detail=null;
        String recName=in.getName();
        for(int i=0; i < receiveMessageDetail.length;i++){
          if(receiveMessageDetail[i].getName().equals(recName) &&
                  receiveMessageDetail[i].isProcessInput()){
            detail=receiveMessageDetail[i];
            break;
          }
        }
        // Attachment entries are "name" for a stored blob or "name:key/record" for a stored file
        // parsed into a record. The input detail for the form message must exist here.
        String[] att=detail.getAttachment();
        engine.setDispatcher(this);
        ProcessContext pctx=engine.getProcessContext();
        if(att != null){
          for(int i=0; i < att.length;i++){
            sep=att[i].indexOf(':');
            String attName=att[i];
            String deName=null;
              if(sep != -1){
              attName=att[i].substring(0, sep);
              deName=att[i].substring(sep+1);
            }
            NormalizedMessage attachment=pctx.getMessage(attName);

            BlobContainer bc=null;
            // Blob attachments reuse an existing message's container or create one. A new message
            // is added only when storage has content for it.
            if(deName == null){
              boolean add=false;

              if(attachment == null){
                attachment=new NormalizedMessage(attName);
                bc=new BlobContainer(processName, sessionId, attName);
                attachment.setContent(bc);
                add=true;
              }else
                bc=(BlobContainer) attachment.getContent();

              if(storage.fillBlobContainer(bc)){
                bc.fromStorage((ProcessEngine) engine);
                if(add){
                  pctx.addMessage(attachment);
                }
              }
            }else{
              bc=new BlobContainer(processName, sessionId, attName);
              if(storage.fillBlobContainer(bc)){
                bc.fromStorage((ProcessEngine) engine);
                // The stored file is read whole and parsed as text in the platform default
                // charset; deName must contain '/'.
                byte[] btxt=FileContent.getContent(bc.getFile());
                sep=deName.indexOf('/');
                String key=deName.substring(0, sep);
                DomMappedRecord record=(DomMappedRecord) dataEngine.
                                       getMappedRecord(deName.substring(sep+1), key);
                record.parse(new String(btxt));
                if(attachment == null){
                  attachment=new NormalizedMessage(attName);
                  attachment.setUri("record:" + deName);
                  pctx.addMessage(attachment);
                }
                attachment.setContent(record);
              }
            }

            if(attachment == null)
              continue;
            addExecProperties(attachment, ab.getUser());
            DomMappedRecord props=attachment.getProperties();
            // Size and modification time are added only when positive.
            if(bc.getSize() > 0)
              props.put("size", Long.toString(bc.getSize()));
            if(bc.getModifiedTime() > 0)
              props.put("messageTime", GenUtility.formatTime(
                                       bc.getModifiedTime()));
          }
        }
        engine.getProcessContext().setWorkUser(ab.getUser());
        engine.getProcessContext().setWorkPermissions(ab.getPermissions());
        // Runs the engine with the form message, then ends the execution normally or, on failure,
        // without rethrowing.
        engine.onMessage(in);
        afterExecution((ProcessEngine) engine, null, false, false);
                
        return true;
      }catch(Exception x){
          error = x;
          afterExecution((ProcessEngine) engine, x, true, false);
      }finally{
         if(ab != null){
            ab.setProcessVersion(version);
            getWorkStorage().complete(ab, error);
         }
      }
      return true;
    }

    // Forces a stored session into the given state. States 2 and 5 are treated as ended: timers
    // are cancelled, the context cleaned and correlations removed. Returns false only when the
    // session is not found; other failures are printed and still return true.
    public boolean changeState(String sess, int state){
        sessionId = sess;
        try{
            ProcessEngine engine = getStoredEngine(sessionId);
            if(engine == null)
                return false;
            ProcessContext ctx = engine.getProcessContext();
            ctx.close();
              ctx.setState(state);
              boolean ended = false;
            if(state == 2 || state == 5){
                ended = true;
            }

            if(ended){
                  removeTimer(sessionId);
                  ctx.clean();
            }
            ProcessDescription pd = new ProcessDescription(engine);
            try{
               storage.updateProcess(pd);
                if(ended)
                    storage.removeCorrelations(processName, sessionId);
            }catch(Exception sx){
                sx.printStackTrace();
            }
        }catch(Exception x){
            x.printStackTrace();
            return true;
        }finally{
            unlock();
        }

        return true;
    }

    public boolean setSuspend(String sess, boolean how, long until) throws Exception{
        sessionId = sess;
        ProcessEngine engine = null;

        try{
            engine = getStoredEngine(sessionId);
            if(engine == null)
                return false;
        
            setSuspend(engine, how, until);
            return true;
        }catch(Exception x){
            x.printStackTrace();
            throw x;
        }
    }

    // Suspending cancels the session's timers. If until is positive it adds an "id sequence
    // unsuspend" timer firing after until minus now milliseconds. Unsuspending recreates container
    // timers for active timed activities (state 1), with the sequence appended for scoped ones, in
    // the layout ejbTimeout parses. Nothing changes when the context refuses the transition. The
    // session lock is released in finally, including the lock held by ejbTimeout.
    void setSuspend(ProcessEngine engine, boolean how, long until) throws Exception{
            try{
            ProcessContext ctx = engine.getProcessContext();
            boolean didit = false;
            if(how)
                didit = ctx.suspend();
            else
                didit = ctx.unsuspend();
            if(didit){
                // remove the timer
                if(how){
                    removeTimer(sessionId);
                    ctx.close();
                    if(until > 0){
                        javax.ejb.TimerService ts = ejbContext.getTimerService();
                        StringBuilder sb = new StringBuilder(sessionId);
                        sb.append(' ');
                        sb.append(Integer.toString(ctx.getSequence()));
                        sb.append(" unsuspend");
                        ts.createTimer(until - System.currentTimeMillis(), sb.toString());
                    }
                }else{
                    if(engine.getTimers() != null){
                    javax.ejb.TimerService ts = ejbContext.getTimerService();
                    Iterator it = engine.getTimers().values().iterator();
                    while(it.hasNext()){
                        TimedActivity tp = (TimedActivity) it.next();
                            if(tp.getState() != 1)
                                continue;
                            StringBuilder sb = new StringBuilder(sessionId);
                            if(tp.getScope()){
                                sb.append(' ');
                                sb.append(Integer.toString(tp.getSequence()));
                            }
                        ts.createTimer(tp.getEnd() - System.currentTimeMillis(), sb.toString());
                    }
                    }
                    // For a human activity, due dates are recomputed from each interactive step's
                    // positive time limit and written to the work storage.
                    if(interactive.get(Integer.toString(savedSequence)) != null){
                      Map due = new HashMap();
                      Iterator it = interactive.keySet().iterator();
                      while(it.hasNext()){
                          String key = (String) it.next();
                          int seq=Integer.parseInt(key);
                          long tl = engine.getTimeLimit(seq);
                          if(tl > 0)
                              due.put(key, new Long(tl));
                      }
                      getWorkStorage().updateDue(processName, sessionId, due);
                    }
                }
                
                ProcessDescription pd = new ProcessDescription(engine);
                try{
                    storage.updateProcess(pd);
                }catch(Exception sx){
                    sx.printStackTrace();
                }
            }
        
        }catch(Exception x){
            x.printStackTrace();
            throw x;
        }finally{
            unlock();
        }
    }

    // Replays a stored session in any state between the given steps. Trace kind 3 records the
    // start. The context is rewired unconditionally because getProcessEngine only does this for
    // states 0, 4 and 3. All timers are cancelled before replaying. Failures are recorded without
    // being rethrown, and the method always returns true unless no engine was loaded.
    public boolean replay(String id, int start, int stop, List skip, int endState)
    throws Exception{
      sessionId=id;
      ProcessEngineExecution engine=null;
      try {
          engine = (ProcessEngineExecution) getProcessEngine(sessionId, true);
          if(engine == null)
              return false;
          if(traceSession != null) {
              traceSession.setProcessEngine((ProcessEngine) engine);
              ExecStart exec =(ExecStart) traceSession.createExecRecord(ExecStart.class);
              exec.fill(3, null, null);
              exec.toXml();
          }

          ProcessDescription pd = storage.getProcess(processName, sessionId);
          lastMessage = pd.getLastMessage();
          engine.setDispatcher(this);
          ProcessContext pctx = engine.getProcessContext();
          ((ProcessEngine) engine).setEJBContext(ejbContext);
          pctx.setInitialContext(initialContext);
          pctx.setDataEngine(dataEngine);
             pctx.setClassLoader(classLoader);
             removeTimer(sessionId);
          ((ProcessEngine) engine).replay(start, stop, skip, endState);
          afterExecution((ProcessEngine) engine, null, false, false);
      } catch (Exception x) {
          afterExecution((ProcessEngine) engine, x, true, false);
      }
      return true;
    }

  private NormalizedMessage getFormNormalizedMessage(ActivityBacker ab,
      ProcessContext pctx)
      throws
      Exception {
    int sep;
    // The form key is "activity/branch", or "activity/" when there is no branch; for example
    // activity "approve" without branch looks up "approve/".
    StringBuffer sb = new StringBuffer(ab.getActivity());
    sb.append("/");
    if (ab.getBranch() != null) {
      sb.append(ab.getBranch());
    }
    String uri = (String) workForms.get(sb.toString());

    // The record name is everything after the first ':' of the form uri; it must match the data
    // engine name of an input message.
    sep = uri.indexOf(":");
    String recName = uri.substring(sep + 1);
    String msgName = null;
    MessageDetail detail = null;
    for (int i = 0; i < receiveMessageDetail.length; i++) {
      if (receiveMessageDetail[i].getDataEngineName().equals(recName) &&
          receiveMessageDetail[i].isProcessInput()) {
        msgName = receiveMessageDetail[i].getName();
        detail = receiveMessageDetail[i];
        break;
      }
    }
    NormalizedMessage nm = pctx.getMessage(msgName);
    if (nm == null) {
        // A missing form message is created only in states 0, 4 or 3; otherwise the session has
        // moved on and ProcessTimeoutException reports its state.
        if(pctx.getState() != 0 && pctx.getState() !=
          4 && pctx.getState() != 3)
        throw new ProcessTimeoutException("", pctx.getSequence(), pctx.getStateString());
        nm = new NormalizedMessage(msgName);
        nm.createContent(uri, pctx, false);
        pctx.addMessage(nm);
    }
    return nm;
  }

  // Ends an execution and records its outcome. The transaction is closed first. The stored
  // ProcessDescription, timers, correlations and trace are then updated according to x: null for
  // success, ExitException for terminate or passivation, or a fault. The session lock is released
  // on every path. With rethrow set, a fault is thrown again, wrapped in EJBException when runtime
  // is set or when it is a checked non-fault exception.
  protected void afterExecution(ProcessEngine engine, Exception x, boolean
          rethrow, boolean runtime)
          throws FaultException {
      ProcessContext ctx = null;
      ProcessDescription pd = null;

      if (engine != null) {
          ctx = engine.getProcessContext();
          try {
              // A failure ending the transaction is still passed to the context as ended, and
              // becomes the execution error when there was none.
              endTransaction(ctx, x);
          } catch (Exception ex) {
              ctx.endTransaction(true);
              ex.printStackTrace();
              if (x == null)
                  x = ex;
          }
          engine.restoreMainProcessContext();
          ctx.close();
      }

      if(stderrTrace > 0){
          System.err.print("Execution ended ");
          if(x != null)
              System.err.println(x);
          else
              System.err.println();

          if((stderrTrace & 0x2) == 0x2 && ctx != null && ctx.getMessage("Environment") != null )
              System.err.println("Environment " + ProcessEngine.objectToString(ctx.getMessage("Environment").getContent()));
      }

      String discard = null;
      String userError = null;
      String userStatus = null;
      if(ctx != null && ctx.getMessage("Environment") != null){
          DomMappedRecord env = (DomMappedRecord) ctx.getMessage("Environment").getContent();

          // userError takes precedence over userStatus; each is prefixed with "user-fault : " or
          // "user-stat : " for the stored state text.
          discard = (String) env.getFirstValue("discardHistory");
            userError = (String) env.getFirstValue("userError");
            if(userError != null)
                userError = "user-fault : " + userError;
            else{
              userStatus = (String) env.getFirstValue("userStatus");
                if(userStatus != null)
                  userStatus = "user-stat : " + userStatus;
            }
      }

      boolean discardHistory = false;
      boolean discardContext = false;

      // "context" from either the Environment or dropHistory wins over "all". For example
      // discardHistory "all" with dropHistory "context" only drops the stored engine.
      if("context".equals(discard) ||
              "context".equals(dropHistory)){
          discardContext = true;
      }else if("all".equals(discard) ||
              "all".equals(dropHistory)){
          discardHistory = true;
      }

      // discardContextOnError drops the engine of any failed run except an ExitException.
      if(discardContextOnError && x != null && !(x instanceof ExitException))
          discardContext = true;



      // Normal completion gives state 2 with timers cancelled, or state 1 when a userError was
      // set. The record is updated, or removed for "all", and all correlations of the session are
      // deleted.
      if (x == null) {
          removeTimer(sessionId);
          ctx.setState(2);
          ctx.updateBI();
          ctx.clean();
          if(traceSession != null) {
              traceSession.setProcessEngine(engine);
              ExecEnd exec =(ExecEnd) traceSession.createExecRecord(ExecEnd.class);
              exec.fill(null);
              exec.toXml();
          }

          pd = new ProcessDescription(engine);
          if(discardContext)
              pd.setProcessEngine(null);
          try {
              if (discardHistory) {
                  storage.removeProcess(processName, sessionId);
                  if(traceSession != null)
                      traceSession.discardTrace();
              } else{
                  if(userError != null){
                      ctx.setState(1);
                      pd.setState(userError);
                      pd.setStateId(1);
                  }else if(userStatus != null){
                        pd.setState(userStatus);
                  }
                  storage.updateProcess(pd);
              }
              storage.removeCorrelations(processName, sessionId);
          } catch (Exception sx) {
              sx.printStackTrace();
          }
          engine = null;
          unlock();
      } else {
          // in replay mode the exit is mapped to the requested end state
        if(x instanceof ExitException && "replay".equals(x.getMessage())){
          // A replay exit maps to the requested end state: 1 becomes a fault, 2, 5 and 6
          // terminate, and 4 passivates. Any other value terminates and resets replayEndState to
          // -1, so state 2 is used.
          switch(engine.getProcessContext().replayEndState){
            case 1:
              x = new FaultException("replay", ctx.getSequence(), "replay");
              break;
            case 2:
            case 5:
            case 6:
              x = new ExitException("terminate");
              break;
            case 4:
              x = new ExitException("async");
              break;

            default:
              x = new ExitException("terminate");
              engine.getProcessContext().replayEndState = -1;
          }
        }
          // "terminate" ends the session like a normal completion, with a positive replay end
          // state replacing 2, but its correlations are kept.
          if(x instanceof ExitException){
            if("terminate".equals(x.getMessage())){
              removeTimer(sessionId);
              if(engine.getProcessContext().replayEndState > 0)
                  ctx.setState(engine.getProcessContext().replayEndState);
              else
                  ctx.setState(2);
              ctx.updateBI();
              ctx.clean();
              if(traceSession != null) {
                  traceSession.setProcessEngine(engine);
                  ExecEnd exec =(ExecEnd) traceSession.createExecRecord(ExecEnd.class);
                  exec.fill(null);
                  exec.toXml();
              }

              pd = new ProcessDescription(engine);
              if(discardContext)
                  pd.setProcessEngine(null);
              try {
                  if (discardHistory){
                      storage.removeProcess(processName, sessionId);
                      if(traceSession != null)
                          traceSession.discardTrace();
                  }else{
                      if(userError != null){
                          ctx.setState(1);
                          pd.setState(userError);
                          pd.setStateId(1);
                      }else if(userStatus != null){
                          pd.setState(userStatus);
                      }
                      storage.updateProcess(pd);
                  }
              } catch (Exception sx) {
                  sx.printStackTrace();
              }
            }else{
              // Any other exit passivates in state 4. sleepTime is stamped, and the stored timeout
              // is the earliest end among active timers; ends 5000 and 3000 store 3000, and no
              // active timer stores none.
              ctx.setState(4);
              DomMappedRecord env = (DomMappedRecord) ctx.getMessage("Environment").getContent();
              env.put("sleepTime", Long.toString(System.currentTimeMillis()));
                if(traceSession != null) {
                    traceSession.recordPassivate();
                }
              pd = new ProcessDescription(engine);
              if(engine.getTimers() != null){
                long to = Long.MAX_VALUE;
                  Iterator it = engine.getTimers().values().iterator();
                  while(it.hasNext()){
                      TimedActivity tp = (TimedActivity) it.next();
                      if(tp.getState() != 1)
                          continue;
                      if(tp.getEnd() < to)
                          to = tp.getEnd();
                    }
                  if(to != Long.MAX_VALUE)
                      pd.setTimeout(to);
              }
              try {
                  storage.updateProcess(pd);
              } catch (Exception sx) {
                  sx.printStackTrace();
              }
            }
            engine = null;
            unlock();
          }else if(x instanceof FaultException) {
              x.printStackTrace();
              checkDisable(x);
              if(ctx != null){
                  removeTimer(sessionId);
                  checkNotify(ctx, ((FaultException)x).getName(), x.getMessage());
                  pd = new ProcessDescription(engine);
                  // Fault state mapping: MessageFormatException gives 7. MessageContentException
                  // gives 8 when its name starts with "send(", otherwise 7.
                  // ProcessTimeoutException gives 9 and also removes correlations. Any other fault
                  // gives 1.
                  if(x instanceof MessageFormatException){
                      ctx.setState(7);
                      pd.setState(ProcessContext.stateString[7] + " : " + x.toString());
                      pd.setStateId(7);
                  }else if(x instanceof MessageContentException){
                      MessageContentException mx = (MessageContentException)x;
                      if(mx.getName().startsWith("send(")){
                          ctx.setState(8);
                          pd.setState(ProcessContext.stateString[8] + " : " + x.toString());
                          pd.setStateId(8);
                      }else{
                          ctx.setState(7);
                          pd.setState(ProcessContext.stateString[7] + " : " + x.toString());
                          pd.setStateId(7);
                      }
                  }else if(x instanceof ProcessTimeoutException){
                      ctx.setState(9);
                      pd.setState(ProcessContext.stateString[9] + " : " + x.toString());
                      pd.setStateId(9);
                      try {
                          storage.removeCorrelations(processName, sessionId);
                      } catch (Exception sx) {
                          sx.printStackTrace();
                      }
                  }else{
                      ctx.setState(1);
                      pd.setState(ProcessContext.stateString[1] + " : " + x.toString());
                      pd.setStateId(1);
                  }

                  ctx.updateBI();
                  ctx.clean();
                  if(discardContext)
                      pd.setProcessEngine(null);
                  try{
                      if(discardHistory){
                          storage.removeProcess(processName, sessionId);
                          if(traceSession != null)
                              traceSession.discardTrace();
                      }else{
                          storage.updateProcess(pd);
                      }
                  }catch(Exception sx){
                      sx.printStackTrace();
                  }
              }else if(sessionId != null && !(x instanceof MessageFormatException) && !(x instanceof CorrelationViolationException)){
                  try{
                      if(!sessionSaved){
                          pd = storage.getProcess(processName, sessionId);
                          pd.setState("faulted : " + x.toString());
                          pd.setStateId(1);
                          if(discardContext)
                              pd.setProcessEngine(null);
                      }
                      if(discardHistory){
                          storage.removeProcess(processName, sessionId);
                          if(traceSession != null)
                              traceSession.discardTrace();
                      }else if(!sessionSaved){
                          storage.updateProcess(pd);
                      }
                  }catch(Exception sx){
                      sx.printStackTrace();
                  }
              }
              if(traceSession != null) {
                  traceSession.setProcessEngine(engine);
                  ExecEnd exec =(ExecEnd) traceSession.createExecRecord(ExecEnd.class);
                  exec.fill(x);
                  exec.toXml();
              }
              // Releases the duplicate marker so the same content can be submitted again after a
              // failure.
              if(skipDuplicate != null)
                  dataEngine.resetDuplicate(skipDuplicate, processName);
              unlock();
              engine = null;
              sessionId = null;
              if(rethrow){
                  if(runtime){
                      EJBException ex = new EJBException(x.toString());
                      ex.initCause(x);
                      throw ex;
                  }else{
                      throw (FaultException) x;
                  }
              }
              }else if(x instanceof RuntimeException) {
                  x.printStackTrace();
              checkDisable(x);
                  if(ctx != null){
                      removeTimer(sessionId);
                      checkNotify(ctx, x.getClass().getName(), x.getMessage());
                      ctx.setState(1);
                      ctx.updateBI();
                      ctx.clean();
                      pd = new ProcessDescription(engine);
                      pd.setState("faulted : " + x.toString());
                      if(discardContext)
                          pd.setProcessEngine(null);
                      try{
                          if(discardHistory){
                              storage.removeProcess(processName, sessionId);
                              if(traceSession != null)
                                  traceSession.discardTrace();
                          }else{
                              storage.updateProcess(pd);
                          }
                      }catch(Exception sx){
                          sx.printStackTrace();
                      }
                  }else if(sessionId != null){
                      try{
                          pd = storage.getProcess(processName, sessionId);
                          pd.setState("faulted : " + x.toString());
                          pd.setProcessEngine(null);
                          if(discardHistory){
                              storage.removeProcess(processName, sessionId);
                              if(traceSession != null)
                                  traceSession.discardTrace();
                          }else{
                              storage.updateProcess(pd);
                          }
                      }catch(Exception sx){
                          sx.printStackTrace();
                      }
                  }
                  if(traceSession != null) {
                      traceSession.setProcessEngine(engine);
                      ExecEnd exec =(ExecEnd) traceSession.createExecRecord(ExecEnd.class);
                      exec.fill(x);
                      exec.toXml();
                  }

                  if(skipDuplicate != null)
                      dataEngine.resetDuplicate(skipDuplicate, processName);
                  engine = null;
                  sessionId = null;
                  unlock();
                  if(rethrow)
                  throw (RuntimeException) x;
              }else {
                  x.printStackTrace();
              checkDisable(x);
                  if(ctx != null){
                      removeTimer(sessionId);
                      checkNotify(ctx, x.getClass().getName(), x.getMessage());
                      ctx.setState(1);
                      ctx.updateBI();
                      ctx.clean();
                      pd = new ProcessDescription(engine);
                      pd.setState("faulted : " + x.toString());
                      if(discardContext)
                          pd.setProcessEngine(null);
                      try{
                          if(discardHistory){
                              storage.removeProcess(processName, sessionId);
                              if(traceSession != null)
                                  traceSession.discardTrace();
                          }else{
                              storage.updateProcess(pd);
                          }
                      }catch(Exception sx){
                          sx.printStackTrace();
                      }
                  }else if(sessionId != null){
                      try{
                          pd = storage.getProcess(processName, sessionId);
                          if(pd != null){
                              pd.setState("faulted : " + x.toString());
                              pd.setProcessEngine(null);
                              if(discardHistory){
                                  storage.removeProcess(processName, sessionId);
                                  if(traceSession != null)
                                      traceSession.discardTrace();
                              }else{
                                  storage.updateProcess(pd);
                              }
                          }
                      }catch(Exception sx){
                          sx.printStackTrace();
                      }
                  }

                  if(traceSession != null) {
                      traceSession.setProcessEngine(engine);
                      ExecEnd exec =(ExecEnd) traceSession.createExecRecord(ExecEnd.class);
                      exec.fill(x);
                      exec.toXml();
                  }

                  engine = null;
                  sessionId = null;
                  unlock();
                  if(rethrow){
                      EJBException ex = new EJBException(x.toString());
                      ex.initCause(x);
                      throw ex;
                  }
              }
              }

          }

  // The lock name comes from the current sessionId, so it must be set before locking. A different
  // name releases the old lock and creates a new one from the lock factory. The call waits for a
  // write lock.
  void lock() throws Exception{
    String lockName = "bpm/" + sessionId;
    if(instanceLock == null || !lockName.equals(instanceLockName)){
      unlock();
      LockFactory lf=(LockFactory) initialContext.lookup(
                     "java:/comp/env/services/lockFactory");
      instanceLock=lf.create(lockName);
      instanceLockName = lockName;
    }
    instanceLock.lock(Mode.Write);
  }

  // May be called when nothing is held: NotLockedException is ignored, so the repeated unlock
  // calls on error paths do not fail.
  void unlock(){
      try{
          if(instanceLock != null){
              instanceLock.unlock();
          }
      }catch(NotLockedException nlx){}
  }


  // No configured list means never disable. A FaultException disables only when its name matches
  // an entry or an entry is null or empty; any other Throwable always disables.
  public void checkDisable(Throwable x){  if(disableOnError == null) return;
    boolean disable = false;

    if(x instanceof FaultException){
        String faultName = ((FaultException)x).getName();
        for(int i = 0; i < disableOnError.length; i++){
            if(disableOnError[i] == null || disableOnError[i].length() == 0 ||
                disableOnError[i].equals(faultName)){
                disable = true;
                break;
            }
        }
        if(!disable)
            return;
    }
    Disabler disabler = new Disabler(processName);
    disabler.start();
  }

  // Returns the one-shot list from startWork once and clears it. Otherwise each template activity
  // is cloned, so sessions do not share timer objects.
  List getTimedActions(){
    List ta = null;
    if(tempTimedActions != null)
        ta = tempTimedActions;
    else{
        ta = new ArrayList();
        for (int i = 0, sz = timedActions.size(); i < sz; i++) {
              ta.add(((TimedActivity) timedActions.get(i)).clone());
        }
    }
    tempTimedActions = null;
    return ta;
  }

  // A null session returns backers for the template list, under the lock named from a null id.
  // Otherwise it returns the stored engine's current timers, or null when the session is not
  // found. The lock is released in finally.
  public List getTimers(String sess) throws Exception{
    sessionId = sess;
    ProcessEngine engine = null;
    List timers = null;
    List backers = null;
      try{
        if(sess == null){
          lock();
          timers = timedActions;
        }else{
            engine = getStoredEngine(sessionId);
            if(engine == null)
                return null;

            timers = new ArrayList();
            Map tr = engine.getTimers();
            Iterator it = tr.values().iterator();
            while(it.hasNext()){
                timers.add(it.next());
            }
        }

        backers = new ArrayList();
        Iterator it = timers.iterator();
        while(it.hasNext()){
            Object obj = it.next();
            backers.add(new TimerBacker((TimedActivity)obj));
        }
      }finally{
          unlock();
      }

    return backers;
  }

  // Nothing changes unless at least one backer is marked updated. Then the engine's timers are
  // replaced, all container timers of the session cancelled, those of active activities recreated
  // and the record stored. Returns false only when the session is not found.
  public boolean setTimers(String sess, List lst) throws Exception{
    sessionId = sess;
    ProcessEngine engine = null;
    try{
        engine = getStoredEngine(sessionId);
        if(engine == null)
            return false;
        engine.setDispatcher(this);

        List timers = new ArrayList();
        boolean updated = false;
        Iterator it = lst.iterator();
        while(it.hasNext()){
            TimerBacker tb = (TimerBacker) it.next();
            timers.add(tb.getUpdateTimedActivity());
            if(tb.isUpdated())
                updated = true;
        }

        if(updated){
            engine.setTimers(timers);
            removeTimer(sessionId);
            javax.ejb.TimerService ts = ejbContext.getTimerService();
            Iterator it1 = engine.getTimers().values().iterator();
            while(it1.hasNext()){
                TimedActivity tp = (TimedActivity) it1.next();
                if(tp.getState() != 1)
                    continue;
                StringBuilder sb = new StringBuilder(sessionId);
                if(tp.getScope()){
                    sb.append(' ');
                    sb.append(Integer.toString(tp.getSequence()));
                }
                ts.createTimer(tp.getEnd() - System.currentTimeMillis(), sb.toString());
            }

            ProcessDescription pd = new ProcessDescription(engine);
            storage.updateProcess(pd);
        }
    }finally{
        unlock();
    }
      return true;
    }

  // Maps mail attachments by position to the input's attachment entries, up to the smaller of the
  // two counts. Entries with "name:key/record" are parsed into records and not stored. Other
  // entries are stored as blobs, and a failing file ending in ".vcf" is only printed.
  protected void checkMailAttachments(NormalizedMessage nm, ProcessContext pctx) throws Exception{
    if(!(nm.getContent() instanceof MailMessage))
      return;
    MailMessage mm = (MailMessage) nm.getContent();
    if(mm.getAttachmentCount() == 0)
        return;
    String name = nm.getName();
    MessageDetail md = null;
        for(int i = 0; i < receiveMessageDetail.length; i++){
            String mdn = receiveMessageDetail[i].getName();
            if(mdn.equals(name) &&
                receiveMessageDetail[i].isProcessInput()){
                md=receiveMessageDetail[i];
                break;
            }
        }
        if(md != null){
            String [] att=md.getAttachment();
            if(att != null){
                int ratLen = mm.getAttachmentName().length;
                for(int i = 0; i < att.length && i < ratLen; i++){
                    int sep = -1;
                    String deName = "";
                    String attName = att[i];
                    if((sep = att[i].indexOf(':')) > 0){
                        attName=att[i].substring(0, sep);
                        deName=att[i].substring(sep + 1);
                    }
                    NormalizedMessage attached = pctx.getMessage(attName);
                    if(attached == null){
                        attached = new NormalizedMessage(attName);
                        if(deName != null)
                            attached.setUri("record:" + deName);
                        pctx.addMessage(attached);
                    }
                    addExecProperties(attached);
                    DomMappedRecord props = attached.getProperties();
                    if(deName != null && deName.indexOf('/') != -1){
                        byte[] btxt = mm.getAttachment(i);

                        sep=deName.indexOf('/');
                        String key = deName.substring(0, sep);
                        DomMappedRecord record = (DomMappedRecord) dataEngine.
                              getMappedRecord(deName.substring(sep+1), key);
                        // Attachment bytes are decoded with the platform default charset before
                        // parsing.
                        record.parse(new String(btxt));
                        attached.setContent(record);
                        if(mm.getAttachmentFile(i).length() > 0)
                            props.put("size", Long.toString(mm.getAttachmentFile(i).length()));
                        props.put("messageTime", GenUtility.
                        formatTime(mm.getDate().getTime()));
                        // not stored
                    }else{
                        BlobContainer bc=(BlobContainer) attached.getContent();
                        if (bc == null) {
                            bc=new BlobContainer(processName,
                                                   pctx.getProcessId(), attName);
                            attached.setContent(bc);
                        }
                        bc.setType(mm.getAttachmentType(i));
                        bc.setRemoteFile(mm.getAttachmentName(i));
                        bc.setFile(mm.getAttachmentName(i));
                        bc.setSize(mm.getAttachmentFile(i).length());
                        try{
                            FileInputStream fis =
                               new FileInputStream(mm.getAttachmentFile(i));
                            bc.setInputStream(fis);
                            bc.toStorage(storage);
                            fis.close();
                            bc.fromStorage(pctx);
                            if(bc.getSize() > 0)
                                props.put("size", Long.toString(bc.getSize()));
                            if(bc.getModifiedTime() > 0)
                                props.put("messageTime", GenUtility.formatTime(bc.getModifiedTime()));
                        // a failing vcard attachment is not fatal
                        }catch(Exception x){
                            if(!mm.getAttachmentFile(i).getName().endsWith(".vcf"))
                                throw x;
                            x.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    // Maps SOAP request attachments by position to the input's attachment entries; attachments
    // beyond the entry count are read past and ignored. Called outside a web-service call,
    // getMessageContext throws IllegalStateException and nothing is done. All attachments are
    // removed from the request afterwards.
    protected void checkWSInAttachments(ProcessContext pctx, String mn)
       throws Exception{
       // do not include after replay
       if(pctx.getReplayed() > 0)
           return;

       SOAPMessageContext mc;
       Iterator wsAttach = null;
       try{
           mc = (SOAPMessageContext) ((SessionContext)ejbContext).getMessageContext();
           javax.xml.soap.SOAPMessage msg = mc.getMessage();
           wsAttach = msg.getAttachments();
       }catch(IllegalStateException x){
           return;
       }

       MessageDetail md = null;
        for(int i = 0; i < receiveMessageDetail.length; i++){
            if(receiveMessageDetail[i].getName().equals(mn) &&
                receiveMessageDetail[i].isProcessInput()){
                md=receiveMessageDetail[i];
                break;
            }
        }
        if(md == null)
            return;

       String [] att=md.getAttachment();
       if(att != null){

            int i = 0;
            while(wsAttach.hasNext()){
                javax.xml.soap.AttachmentPart ap = (javax.xml.soap.AttachmentPart) wsAttach.next();
                if(i < att.length){
                    int sep = att[i].indexOf(':');
                    String deName = "";
                    String attName = att[i];
                    if(sep > 0){
                        attName=att[i].substring(0, sep);
                        deName=att[i].substring(sep + 1);
                    }
                    FileInputStream fin = (FileInputStream) ap.getContent();
                    String fn = null;
                    // The file name comes from the "name" MIME header when it is non-blank,
                    // otherwise from the data handler name.
                    if(ap.getMimeHeader("name") != null){
                        String [] mh = ap.getMimeHeader("name");
                        if(mh.length > 0){
                            fn = mh[0];
                            if(fn.trim().length() == 0)
                                fn = null;
                        }
                    }
                    if(fn == null)
                        fn = ap.getDataHandler().getName();


                    NormalizedMessage attached = pctx.getMessage(attName);
                    if(deName != null && deName.indexOf('/') != -1){
                          byte[] btxt = FileContent.getContent(fin);
                          fin.close();
                          sep=deName.indexOf('/');
                          String key = deName.substring(0, sep);
                          DomMappedRecord record = (DomMappedRecord) dataEngine.
                                getMappedRecord(deName.substring(sep+1), key);
                          record.parse(new String(btxt));
                          if(attached == null){
                              attached = new NormalizedMessage(attName);
                              pctx.addMessage(attached);
                          }
                          attached.setUri("record:" + deName);
                          attached.setContent(record);
                              addExecProperties(attached);

                              DomMappedRecord props = attached.getProperties();
                              props.put("size", Long.toString(btxt.length));
                              props.put("fileName", fn);

                    }else{
                       BlobContainer bc = null;
                       // An existing blob message keeps its stored content; only its properties
                       // are refreshed from the container.
                       if(attached == null){
                           attached = new NormalizedMessage(att[i]);
                           bc = new BlobContainer(processName,
                                   pctx.getProcessId(), att[i]);
                           bc.setFile(fn);
                           bc.setRemoteFile(fn);
                           bc.setInputStream(fin);
                           bc.setUser(ejbContext.getCallerPrincipal().getName());
                           bc.setType(ap.getDataHandler().getContentType());
                           bc.toStorage(storage);
                           bc.fromStorage(pctx);
                           fin.close();
                           attached.setContent(bc);
                           pctx.addMessage(attached);
                       }else
                           bc = (BlobContainer) attached.getContent();
                       addExecProperties(attached, ejbContext.getCallerPrincipal().getName());

                       DomMappedRecord props = attached.getProperties();
                       if(bc.getSize() > 0)
                           props.put("size", Long.toString(bc.getSize()));
                       if(bc.getModifiedTime() > 0)
                           props.put("messageTime", GenUtility.formatTime(bc.getModifiedTime()));
                       props.put("fileName", fn);
                   }
                }
                ++i;
            }
       }

           ((SOAPMessageContext) ((SessionContext)ejbContext).getMessageContext()).getMessage().removeAllAttachments();
    }

    // Publishes the reply's attachments as message-context properties indexed by entry position.
    // Records (assembled) and strings go under "attachmentString.i", and blobs under
    // "attachmentFile.i:type" with their absolute file. For example, a PDF blob at entry 0 becomes
    // "attachmentFile.0:application/pdf".
    protected void checkWSOutAttachments(ProcessContext pctx, String mn)
       throws Exception{

       SOAPMessageContext ctx = null;
       try{
           ctx=(SOAPMessageContext) ((SessionContext)ejbContext).getMessageContext();
       }catch(IllegalStateException x){
           return;
       }


        MessageDetail md = null;
        for(int i = 0; i < receiveMessageDetail.length; i++){
            if(receiveMessageDetail[i].getName().equals(mn) &&
                !receiveMessageDetail[i].isProcessInput()){
                md=receiveMessageDetail[i];
                break;
            }
        }
        if(md == null)
            return;
        String [] att=md.getAttachment();
       if(att == null)
           return;
       for(int i=0; i < att.length; i++){
            int sep=att[i].indexOf(':');
            String deName="";
            String attName=att[i];
              if(sep > 0){
              attName=att[i].substring(0, sep);
              deName=att[i].substring(sep + 1);
            }

            NormalizedMessage nm = pctx.getMessage(attName);
            if(nm != null){
                Object content = nm.getContent();
                if(content != null){
                    if((stderrTrace & 0x2) == 0x2 )
                        System.err.println("\tAttachment " +
                            nm.getName() + "=" + ProcessEngine.objectToString(content));
                    if(content instanceof DomRecord){
                      DomRecord dr = (DomRecord) content;
                      ctx.setProperty("attachmentString." + i, dr.assemble());
                    }else if(content instanceof String){
                      ctx.setProperty("attachmentString." + i, (String) content);
                    }else{
                      BlobContainer bc= (BlobContainer)content;
                      bc.fromStorage(pctx);
                      ctx.setProperty("attachmentFile."+ i + ":" + bc.getType(), bc.getAbsoluteFile());
                    }
                }
            }
        }
  }

public void addExecProperties(NormalizedMessage in){
    addExecProperties(in, null);
}

// Creates an "attributes" properties record when the message has none. It then adds the uri, the
// caller details and, only if absent, receivedTime, so a receive time already recorded is not
// overwritten.
protected void addExecProperties(NormalizedMessage in, String user){
    DomMappedRecord prop = in.getProperties();
    if(prop == null){
        prop = (DomMappedRecord)  dataEngine.getMappedRecord(null, null);
        prop.setRecordName("attributes");
        prop.setMetaData(new DomMetaDataImpl());
        in.setProperties(prop);
    }
    if(in.getUri() != null)
        prop.put("uri", in.getUri());
    addExecProperties(prop, user, "caller");

    if(prop.get("receivedTime") == null)
        prop.put("receivedTime", GenUtility.formatTime());
}

// Without an explicit user, the container caller is used. The user sub-record is cleared and
// refilled with commonName and the user's "key=value" parameters, split at the first '='.
// "dept=sales" adds dept, "a=b=c" stores "b=c" under a, and entries without '=' are skipped.
// executionId and host are optional; server name is always set.
void addExecProperties(DomMappedRecord prop, String user, String userTag){
          if(user == null && ejbContext.getCallerPrincipal() != null)
            user = ejbContext.getCallerPrincipal().getName();
          Manager mgr = Manager.getInstance();
          if(user != null){
            DomMappedRecord caller = (DomMappedRecord) prop.getFirst(userTag);
            if(caller == null)
              caller = (DomMappedRecord) prop.addRecord(userTag);
            else
              DelegateRec.clearContent(caller);
            caller.put("commonName", user);
            User usr = mgr.getZenvizoSecurityAccess().getUser(user);
            if(usr != null){
              String params[] = usr.getParameters();
              if(params != null){
                for(int i= 0; i < params.length; i++){
                  if(params[i] != null){
                    int sep = params[i].indexOf("=");
                    if(sep != -1){
                      caller.put(params[i].substring(0, sep), params[i].
                                 substring(sep + 1));
                    }
                  }
                }
              }
            }
          }

          try{
              String val = (String) initialContext.lookup("java:comp/env/zenvizo/executionId");
            prop.put("executionId", val);
          }catch(NamingException x){}

          try{
            prop.put("host", mgr.getNode());
          }catch(Exception x){}
            prop.put("zenvizoServer", mgr.getServerName());
}

  public boolean hasTimers(){
      try{
          String val = (String) initialContext.lookup("java:comp/env/zenvizo/executionId");
      }catch(Exception x){}
      // The lookup result is discarded; the answer depends only on whether template timed
      // activities exist.
      return timedActions.size() > 0;
  }
    
  boolean hasHumanActivities(){
      return workForms.size() > 0;
  }
    
  void setLastMessage(String lm){
    lastMessage = lm;
  }

  String getLastMessage(){
    return lastMessage;
  }
    
  // Records a failed input as its own process in state 7, creating a session id when none exists.
  // Any placeholder record for lastMessage is removed first. sessionSaved tells afterExecution the
  // record is already written.
  void recordProcessError(Exception px) throws Exception{
    if(sessionId == null)
        sessionId = UniqueId.toHexString(UniqueId.createId());
    getStorage().delDummyProcess(processName, lastMessage, version);
    System.err.println("AddProcess 2 " + processName + " sid "+ sessionId + " vers " + version );
    getStorage().addProcess(processName, lastMessage, sessionId, version);
    ProcessDescription pd = new ProcessDescription();
    pd.setLastMessage(lastMessage);
    pd.setState(ProcessContext.stateString[7] + " : " + px.toString());
    pd.setStateId(7);

    pd.setName(processName);
    pd.setVersion(version);
    pd.setSessId(sessionId);
    getStorage().updateProcess(pd);
    sessionSaved = true;
  }

  protected void setEJBContext(EJBContext ctx) {
    ejbContext = ctx;
  }

    // Clears per-call state, including sessionId; callers that need the id save and restore it
    // around reset.
    protected void cleanup(){
        sessionCreated = false;
        discardContextOnError = false;
        userTransaction = null;
        sessionSaved = false;
        sessionId = null;
        onRequestMethod = false;
        traceSession = null;
    }
    
  protected void undeploy() throws Exception{
    undeployResources();

    // Cancels every timer of this bean, scheduled starts included.
    javax.ejb.TimerService ts = ejbContext.getTimerService();
    Iterator it = ts.getTimers().iterator();
    while(it.hasNext()){
        javax.ejb.Timer ti = (javax.ejb.Timer) it.next();
        ti.cancel();
    }
  }

    void reset(){
        cleanup();
        try{
            if(trace > 0)
                traceSession = new TraceSession(this);
        }catch(Exception x){
            x.printStackTrace();
        }
        getStderrTrace();
    }

    // Within one conversation the next step may save the session again, so sessionSaved is cleared
    // and the engine moves to its next stack element.
    protected void nextConversationStep(boolean conv, ProcessEngine eng){
      // it is within the same conversation we donot discard the context
      if(conv){
          sessionSaved = false;
          eng.nextStackElement();
      }
    }

    protected void undeployResources() throws Exception{
    }

    protected void deployResources() throws Exception{
    }

    protected Object getInboundReply(ProcessEngine engine,
            NormalizedMessage nm)
    throws Exception {
        if(engine == null)
            return null;

        // A JNDI myReply entry fixes the reply name. Otherwise the reply paired with the input's
        // record uri is used; for example "record:orders/Order" matches jeefsMsgNames entry
        // "orders/Order".
        String reply = null;
        try {
            reply = (String) initialContext.lookup("java:comp/env/myReply");
        }catch(Exception lex) {
        }

        NormalizedMessage out=null;
        if(reply == null && nm != null  && jeefsMsgNames != null && jeefsReplyMsgNames != null){
          int i;
          String uri = nm.getUri();
          if(uri.startsWith("record:")){
              uri = uri.substring(7);
                for(i=0; i < jeefsMsgNames.length; i++){
                    if(uri.equals(jeefsMsgNames[i])){
                    reply = jeefsReplyMsgNames[i];
                    break;
                  }
                }
            }
        }

        if(reply != null){
            out=engine.getProcessContext().getMessage(reply);
            if(out != null){
                for(int i=0; i < this.receiveMessageDetail.length; i++){
                    if(receiveMessageDetail[i].getName().equals(reply)    &&
                            !receiveMessageDetail[i].isProcessInput()){
                          // Strict output messages are validated before being returned; a failure
                          // becomes MessageContentException "validate-<reply>".
                          if(receiveMessageDetail[i].getStrictParse()){
                              try{
                                out.validate();
                              }catch(Exception vx){
                                MessageContentException fx =
                                new MessageContentException("validate-" + reply,
                                    engine.getProcessContext().getSequence(),
                                    vx.toString());
                              fx.initCause(vx);
                              throw fx;
                            }
                    }
                    break;
                    }
                }
            }
            // Saves the reply's initiating "out" correlations, so later inputs can find this
            // session.
            initializeCorrelation(out, false);
            DomMappedRecord env = (DomMappedRecord) engine.getProcessContext().getMessage("Environment").getContent();
            env.put("output-message-name", reply);
        }


        if((stderrTrace & 0x2) == 0x2 )
            System.err.println("Execution returns msg " + reply + "=" +
                               ProcessEngine.objectToString(out));
        else if(stderrTrace > 0)
            System.err.println("Execution returns msg " + reply );

        if(out == null)
            return null;
        return out.getContent();
    }

    // The first rule with a matching or blank fault name that passes the interval check sends one
    // mail and stops. A rule refused by the checker lets the scan continue.
    public void checkNotify(ProcessContext pctx, String name, String msg){
        if(notifFault == null)
            return;

        for(int i = 0; i < notifFault.length; i++){
            for(int j = 0; j < notifFault[i].length; j++){
                if(name.equals(notifFault[i][j]) || notifFault[i][j].trim().length() <= 0){
                        Manager mgr = Manager.getInstance();
                        // check interval ...
                        NotificationChecker nc = mgr.getTempTableManager();
                        if(nc.checkNotify(processName, name, notifInterval[i])){
                            checkNotify(pctx, name, msg, notifFrom[i], notifMail[i], notifSubject[i], notifText[i]);
                            return;
                        }
                }
            }
        }
    }

    public void checkNotify(ProcessContext pctx, String name, String msg, String from, String to, String subj, String text){
        try{
            javax.mail.Session mailSession = null;
            // look for configured jndi resource
            try{
                // A configured mail session is preferred; otherwise one is built from the first
                // SMTP resource of the server, or from the smtp-host/smtp-port or mail.smtp.*
                // system properties.
                mailSession = (javax.mail.Session) initialContext.lookup("java:/comp/env/mail/sender");
            }catch(Exception mx){}

            // use from Manager configuration
            if(mailSession == null){
                Manager mgr = Manager.getInstance();
                String smtpHost = null;
                String smtpPort = null;
                String smtpUser = null;
                String smtpPass = null;
                if(mgr.getResources().getSmtp() != null){
                    zenvizo.server.deploy.runtime.Smtp smtp = mgr.getResources().getSmtp()[0];
                    smtpHost = smtp.getHost();
                    if(smtp.getPort() > 0)
                        smtpPort = Integer.toString(smtp.getPort());
                    smtpUser = smtp.getUser();
                    smtpPass = smtp.getPassword();
                }else{
                    smtpHost = System.getProperty("smtp-host");
                    if(smtpHost == null)
                        smtpHost = System.getProperty("mail.smtp.host");
                    smtpPort = System.getProperty("smtp-port");
                    if(smtpPort == null)
                        smtpPort = System.getProperty("mail.smtp.port");
                }
                if(smtpHost != null){
                    Properties props = new Properties();
                    props.put("mail.smtp.host", smtpHost);
                    if(smtpPort != null)
                        props.put("mail.smtp.port", smtpPort);
                    javax.mail.Authenticator auth = null;
                    if(smtpUser != null)
                        auth = new ContainerAuthenticator(smtpUser, smtpPass);
                    mailSession = javax.mail.Session.getInstance(props, auth);
                }else
                    System.err.println("SMTP Host not defined, can't notify!");
            }

            javax.mail.internet.MimeMessage message =
                new javax.mail.internet.MimeMessage(mailSession);
            DomMappedRecord env = (DomMappedRecord) pctx.getMessage("Environment").getContent();
            String server = (String)env.getFirstValue("zenvizoServer");
            String host = (String)env.getFirstValue("host");

            if(from == null || "null".equals(from))
                from = (processName + '@' + server + '.' + host);

            message.setFrom(javax.mail.internet.InternetAddress.parse(from)[0]);
            message.setRecipients(javax.mail.Message.RecipientType.TO,
                    javax.mail.internet.InternetAddress.parse(to));
            message.setSubject(subj);
            // The body is the rule text, then "fault : message", the server and host, the session
            // id and the current date, one per line.
            StringBuilder sb = new StringBuilder(text);
            sb.append('\n').append(name);
            sb.append(" : ").append(msg).append('\n');
            sb.append("Zenvizo : ").append(server).append('@');
            sb.append(host).append('\n');
            sb.append("Session : ").append(sessionId).append('\n');
            sb.append(new java.util.Date().toString());
            message.setText(sb.toString());
            message.setSentDate(new java.util.Date());
            javax.mail.Transport.send(message);
        }catch(Exception x){
            x.printStackTrace();
        }
    }

    boolean getTransacted(){
        return transacted;
    }
    public int getTrace(){
        return trace;
    }
    public boolean getTracePerSession(){
        return tracePerSession;
    }
    public TraceSession getTraceSession(){
        return traceSession;
    }
    public int getStderrTraceLevel(){
        return stderrTrace;
    }
    
    protected void startTransaction() throws FaultException {
        // A missing UserTransaction binding turns transactions off for this bean instance from
        // then on; any other failure becomes an "end-transaction" FaultException.
        if(!transacted)
            return;
        try{
            userTransaction = (UserTransaction) initialContext.lookup("java:comp/UserTransaction");
            if(transactionTimeout > 0)
                userTransaction.setTransactionTimeout(transactionTimeout);
            userTransaction.begin();
        }catch(javax.naming.NamingException x){
            transacted = false;
        }catch(Throwable x){
            FaultException fx = new FaultException("end-transaction", 0, x.toString());
            fx.initCause(x);
            throw fx;
        }
    }

    protected void endTransaction(ProcessContext ctx, Throwable err) throws FaultException {
        if(userTransaction == null)
            return;
        try{
            // ExitException (terminate or passivation) commits like success; any other error rolls
            // back. The context is told the outcome afterwards.
            if(err != null && !(err instanceof ExitException)){
                userTransaction.rollback();
                ctx.endTransaction(false);
            }else{
                userTransaction.commit();
                ctx.endTransaction(true);
            }
            userTransaction = null;
        }catch(Throwable x){
            FaultException fx = new FaultException("end-transaction", 0, x.toString());
            fx.initCause(x);
            throw fx;
        }
    }
     public void updateSequence(NormalizedMessage nm,  ProcessEngine engine){
        // New sessions are skipped. For resumed sessions, when the input's sequence differs from
        // savedSequence, the context stack moves to that sequence.
        if(nm == null || sessionCreated)
            return;
        MessageDetail md = null;
        for(int i = 0; i < receiveMessageDetail.length; i++){
            if(receiveMessageDetail[i].getName().equals(nm.getName()) &&
                receiveMessageDetail[i].isProcessInput()){
                md=receiveMessageDetail[i];
                break;
            }
        }
        if(md != null &&
                md.getSequence() != savedSequence){
            savedSequence = md.getSequence();
            ProcessContext ctx = engine.getProcessContext();
            ctx.updateStackSequence(savedSequence);

            if((stderrTrace & 0x1) == 0x1)
                System.err.println("Updating sequence to " + savedSequence);
        }
    }

    /**
     * Finds a message detail by name, or else by data engine name.
     * @param direction 1 input, 2 output, any other value either
     */
     MessageDetail searchMessageDetail(String name, String deName, int direction){
        // Name takes precedence, and the data engine name is used only when name is null. Entries
        // whose direction does not fit are passed over, so the search continues to later entries
        // with the same name.
        if(receiveMessageDetail == null)
            return null;
        if(name != null){
            for(int i = 0; i < receiveMessageDetail.length; i++){
                if(receiveMessageDetail[i].getName().equals(name)){
                    if(direction == 1){
                        if(receiveMessageDetail[i].isProcessInput())
                            return receiveMessageDetail[i];
                    }else if(direction == 2){
                        if(!receiveMessageDetail[i].isProcessInput())
                            return receiveMessageDetail[i];
                    }else
                        return receiveMessageDetail[i];
                }
            }
        }else if(deName != null){
            for(int i = 0; i < receiveMessageDetail.length; i++){
                String den = receiveMessageDetail[i].getDataEngineName();
                if(deName.equals(den)){
                    if(direction == 1){
                        if(receiveMessageDetail[i].isProcessInput())
                            return receiveMessageDetail[i];
                    }else if(direction == 2){
                        if(!receiveMessageDetail[i].isProcessInput())
                            return receiveMessageDetail[i];
                    }else
                        return receiveMessageDetail[i];
                }
            }
        }
        return null;
    }
    private void getStderrTrace(){
        try{
            String level = (String) initialContext.lookup("java:comp/env/StderrTrace");
            // "true" sets both trace bits (3). A number sets the flags directly. A missing or
            // non-numeric entry keeps the previous level.
            if("true".equals(level))
                stderrTrace = 3;
            else
                stderrTrace = Integer.parseInt(level);
        }catch(Exception x){}
    }
}
