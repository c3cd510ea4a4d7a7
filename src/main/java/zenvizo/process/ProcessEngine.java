package zenvizo.process;

import java.util.Map;
import java.util.Stack;

import zenvizo.process.bpel.trace.TraceSession;
import zenvizo.record.XmlUtility;
import zenvizo.server.system.bpm.backer.ActTransitionBacker;
import zenvizo.server.system.bpm.backer.ActivityBacker;

@zenvizo.util.ClassVersion(
	date="15/10/2008",
	reason="The check to see if the starting activity was already excuted when replaying, was fixed."
)
public class ProcessEngine implements java.io.Serializable {
    static final long serialVersionUID=7355252754773686512L;

    /** This is the main context. */
    protected ProcessContext context;
    /** This is set to the main context during running a micro-flow procedure. */
    protected transient ProcessContext mainContext;
    /** Where we put the timed activities. */
    protected Map timers;
    /** Holder for the last received message or timeout name. */
    protected String lastMessage;
    /** This is where we save nested contexts. */
    protected transient Stack contextStack;
    /** Contains the expiration date of a timeout message. */
    protected transient java.util.Date expiration;
    /** Contains the duration of a timeout message. */
    protected transient long duration;
    /** Was it a time out when we just got a timeout. */
    protected transient boolean timedout;
    /** timed out scope, not sure its still valid. */
    protected transient int scopeTimedout=-1;
    protected transient javax.ejb.EJBContext ejbContext;
    /** The current stack element for the current activity. */
    protected transient StackElement stackElement;
    protected transient Dispatcher dispatcher;
    /** Point to the received message, if any, for the current activity else null.  */
    protected transient String receivedMessage;
    /** Trace session for easy access. */
    protected transient TraceSession traceSession;
    /** Cache the trace level for easy access.  */
    protected int trace;
    /** Cache the stderr trace level for easy access.  */
    protected int stderrTrace;
    /** Keep track of the last scope fault.  */
    FaultException scopeFault;


    /** is undone with flow */
    protected final static int FLOW_TODO=0;
    /** is being done with flow */
    protected final static int FLOW_PENDING=1;
    /** has been done with flow */
    protected final static int FLOW_COMPLETED=2;

    public ProcessEngine(String name) {
        context=new ProcessContext();
        context.setName(name);
        context.setProcessId(zenvizo.util.UniqueId.toHexString(zenvizo.util.UniqueId.createId()));
    }

    public void setProcessId(String id) {
        if(id!=null) {
            context.setProcessId(id);
        }
    }

    public void setVersion(int vers) {
        context.setVersion(vers);
    }

    public void setDispatcher(Dispatcher disp) {
        dispatcher=disp;
        traceSession=dispatcher.getTraceSession();
        stderrTrace=dispatcher.getStderrTraceLevel();
        context.setDispatcher(disp);
        mainContext=context;
        lastMessage=disp.getLastMessage();
        scopeTimedout=-1;
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    public void setEJBContext(javax.ejb.EJBContext ctx) {
        ejbContext=ctx;
        context.setEJBContext(ctx);
        nextStackElement();
    }

    /** Get this engine process context. */
    public ProcessContext getProcessContext() {
        return context;
    }

    /** Return to main process context if currently in middle of compensation. */
    protected void restoreMainProcessContext() {
        if(mainContext==null || mainContext==context)
            return;
        mainContext.updateSequence(context);
        context=mainContext;
        contextStack=null;
        mainContext=null;
    }

    /** Return to last process context if currently in middle of compensation. */
    protected void restoreLastProcessContext() {
        if(contextStack==null || contextStack.isEmpty())
            return;
        ProcessContext ctx=(ProcessContext)contextStack.pop();
        ctx.updateSequence(context);
        context=ctx;
    }

    /** Update the current process context. */
    protected void updateProcessContext(ProcessContext ctx) {
        if(contextStack==null)
            contextStack=new Stack();
        contextStack.push(context);
        ctx.updateSequence(context);
        context=ctx;
    }

    /** Return the process state. */
    public int getState() {
        return context.getState();
    }

    /** Get the expiration date for the message delay we are waiting on. */
    public java.util.Date getExpiration() {
        return expiration;
    }

    /** Get the duration for the message delay we are waiting on. */
    public long getDuration() {
        return duration;
    }

    /** Set was it a timeout when processing just got timed out. */
    public void setTimedout(boolean how) {
        timedout=how;
    }

    /** Set to be timedout for a given scope. */
    public void setScopeTimedout(int scope) {
        scopeTimedout=scope;
    }

    /**
     * Is the process executing nodes again?
     *  @return true where the current process running is being replayed from the replay sequence.
     */
    protected boolean isReplaying() {
	if(context==null)
	    return false;
        return context.getReplayed()>0;
    }

    /** Return the process sequence of the current element. */
    public int getSequence() {
        int seq=-1;
        if(context.replaySkip!=null) {
            Integer is=new Integer(stackElement.getSequence());
            if(context.replaySkip.contains(is)) {
                incrementSequence();
                seq=getSequence();
            } else {
                seq=stackElement.getSequence();
            }
        } else
            seq=stackElement.getSequence();
        if(context.replayStop>0) {
            if(seq>context.replayStop) {
                context.sequence=seq;
                throw new ExitException("replay");
            }
        }
        context.addExecutedActivity(seq);
        return seq;
    }

    /** Increments the sequence, can be used after performing a replay. */
    protected void incrementSequence() {
        stackElement.sequence++;
        context.incrementSequence();
    }

    /**
     * Check if the replay sequence is done,
     *@param mySeq The sequence number of the caller.
     */
    protected void updateReplay(int mySeq) {
        if(mySeq==-1) {
            context.updateReplay(getSequence());
        } else {
            if(mySeq>=getSequence()) {
                stackElement.replay=false;
            }
        }
    }

    /** Get the next stack element for this context. */
    protected void nextStackElement() {
        stackElement=context.getNextStackElement();
        context.sequence=stackElement.sequence;
    }

    /** Test if there is another stack element for this context. */
    protected boolean hasNextStackElement() {
        boolean has=context.hasNextStackElement();
        return has;
    }

    /** Truncate the stack after a point. */
    protected void truncateStack(int seq) {
        context.truncateStack(seq);
    }

    /** Save the result of a fault in our stack. */
    protected void updateStack(FaultException fx) {
        stackElement.fault=fx;
        context.addStackElement();
        nextStackElement();
    }

    /** Forces the sequence to a new point. */
    protected void forceSequence(int seq) {
        if(!stackElement.getReplay() || seq>stackElement.sequence) {
            stackElement.replay=false;
            stackElement.sequence=seq;
            stackElement.startSequence=seq;
            context.sequence=seq;
        }
    }

    /** Forces a given local scoped sequence to a new point. */
    protected void forceLocalSequence(int ls,int seq) {
        context.forceSequence(ls,seq);
        if(!stackElement.getReplay() || seq>stackElement.sequence) {
            stackElement.replay=false;
            stackElement.sequence=seq;
            context.sequence=seq;
        }
    }

    /** Goto predetermined sequence number. */
    protected void jumpToSequence(int seq) {
        if(!stackElement.getReplay() || seq>stackElement.sequence) {
            stackElement.replay=false;
            stackElement.sequence=seq;
            context.sequence=seq;
        }
    }

    /** Save the given context so that compensation can be done on it.
     *@param scope Name of the scope the compensation handler is for, not null.
     *@param ctx Process context to save.
     */
    protected void allowCompensation(String scope,ProcessContext ctx) {
        java.util.List allowed=(java.util.List)context.compensationAllowed.get(scope);
        if(allowed==null) {
            allowed=new java.util.LinkedList();
            context.compensationAllowed.put(scope,allowed);
        }
        allowed.add(ctx.clone());
    }

    /** Returns the last saved context for compensation of the given scope.
      *@param scope The name of the scope, not null.
      *@return The last record for the given scope form the stack or null if none found.
    */
    protected ProcessContext getCompensationAllowed(String scope) {
        java.util.LinkedList allowed=(java.util.LinkedList)context.compensationAllowed.get(scope);
        if(allowed==null)
            return null;
        ProcessContext ctx=(ProcessContext)allowed.removeLast();
        if(allowed.isEmpty()) {
            context.compensationAllowed.remove(scope);
        }
        // we return right now but the rest of the code will be executed with it.
        updateProcessContext(ctx);
        return ctx;
    }

    protected void checkScopeTimeout(int min,int max) throws zenvizo.process.ProcessTimeoutException {
        if(scopeTimedout>=min && scopeTimedout<=max) {
            checkScopeTimeout(scopeTimedout);
        }
    }

    /** Check if a process need a timeout due to delay message and set a fault if it timed out.
        @param scope The process sequence to check for.
    */
    protected void checkScopeTimeout(int scope) throws zenvizo.process.ProcessTimeoutException {
        if(scope==scopeTimedout) {
            removeTimer(scope);
            scopeTimedout=-1;
            throw new zenvizo.process.ProcessTimeoutException("timedout-"+scope,scope,Integer.toString(scope));
        }
        long limit=getTimeLimit(scope);
        if(limit==0) {
            return;
        }
        TimedActivity ta=context.getTimedActivity(scope);
        if(ta==null) {
            return;
        }
        if(ta.getState()==1) {
            if(System.currentTimeMillis()>limit)
                throw new zenvizo.process.ProcessTimeoutException("timedout-"+scope,scope,Integer.toString(scope));
        }
    }

    protected long getTimeLimit(int seq) {
        TimedActivity ta=context.getTimedActivity(seq);
        long timeLimit=Long.MAX_VALUE;
        if(ta!=null)
            timeLimit=ta.getEnd();
        for(java.util.Iterator it=context.timedActions.values().iterator();it.hasNext();) {
            ta=(TimedActivity)it.next();
            if(ta.contains(seq) && ta.getState()==1 && ta.getEnd()<timeLimit) {
                timeLimit=ta.getEnd();
            }
        }
        if(timeLimit==Long.MAX_VALUE)
            timeLimit=0;
        return timeLimit;
    }

    protected Object getProvider(String name,String uri) throws Exception {
        return context.getProvider(name,uri);
    }

    /** Start the timed activity of the given sequence and create its EJB timer.
        @param seq The sequence of the timed activity.
        @param isScope Indicates if the timer is for a scope, its sequence is then added to the timer info.
    */
    protected void addTimer(int seq,boolean isScope) {
        TimedActivity tp=context.getTimedActivity(seq);
        if(tp!=null) {
            tp.setScope(isScope);
            tp.start();
            if(tp.getEnd()<=0) {
                throw new IllegalArgumentException("Bad timer for "+tp.getDescription()+" : "+tp.getEnd());
            }

            javax.ejb.TimerService ts=ejbContext.getTimerService();
            StringBuilder sb=new StringBuilder(context.getProcessId());
            if(isScope) {
                sb.append(' ');
                sb.append(Integer.toString(tp.getSequence()));
            }
            ts.createTimer(tp.getEnd()-System.currentTimeMillis(),sb.toString());
        }
    }
    /** Remove a timer from the process using the given sequence.
        @param seq the sequence of the timer to remove.
    */
    protected void removeTimer(int seq) {
        TimedActivity tp=context.getTimedActivity(seq);
        if(tp!=null) {
            if(tp.getState()==1) {
                tp.end();
            }
            String sessId=context.getProcessId();
            javax.ejb.TimerService ts=ejbContext.getTimerService();
            java.util.Collection col=ts.getTimers();
            for(java.util.Iterator it=col.iterator();it.hasNext();) {
                javax.ejb.Timer timer=(javax.ejb.Timer)it.next();
                String id=(String)timer.getInfo();
                int sep=id.indexOf(" ");
                if(sep==-1) //  starting timers with no sequence to cancel
                    continue;
                if(!sessId.equals(id.substring(0,sep)))
                    continue;
                int s=Integer.parseInt(id.substring(sep+1));
                if(s==seq) {
                    timer.cancel();
                    return;
                }
            }
        }
    }

    java.util.Map getTimers() {
        return context.timedActions;
    }

    void setTimers(java.util.List timers) {
        context.setTimers(timers);
    }

    /** Return the last thing to happen in a dispatcher routing that called this engine. */
    String getLastMessage() {
        return lastMessage;
    }

    /** Test if the message with the given name and its content are not null. */
    protected boolean isMessageNotNull(String name) {
        return(context.getMessage(name)!=null && context.getMessage(name).getContent()!=null);
    }

    /** Test if the variable with the given name and its content are not null. */
    protected boolean isVariableNotNull(String name) {
        return(context.getVariable(name)!=null && context.getVariable(name).getContent()!=null);
    }

    /** Return a message's value from the engine message storage with the given name and apply the xpath on it. */
    protected Object getMessageValue(String name,String xpath) throws javax.xml.xpath.XPathExpressionException {
        NormalizedMessage nm=context.getMessage(name);
        if(nm==null || nm.getContent()==null)
            return null;
        return getXpathValue(nm.getContent(), xpath);
    }

    /** Return a message's value and apply the xpath on it. */
    protected Object getMessageValue(Object content,String xpath) throws javax.xml.xpath.XPathExpressionException {
        return getXpathValue(content, xpath);
    }

    protected Object getXpathValue(Object content, String xpath) throws javax.xml.xpath.XPathExpressionException {
        if(content==null)
            return null;
        if(xpath==null || xpath.trim().length()==0)
            return content;
        Object[] res=null;
        if(content instanceof zenvizo.record.cci.DomMappedRecord) {
            res=(Object[])((zenvizo.record.cci.DomMappedRecord)content).getValue(xpath);
        } else if(content.getClass().isArray()) { // we have an array
            if(xpath.length()>0) {  // appears to have a qualifier so fetch the array element
                StringBuilder sb=new StringBuilder();
                int i, len=xpath.length();
                for(i=0; i<len; i++) {
                    char c=xpath.charAt(i);
                    if(c<'0' || c>'9') {
                        break;
                    }
                    sb.append(c);
                }
                int idx=Integer.parseInt(sb.toString());
                Object elem=java.lang.reflect.Array.get(content, idx);
                xpath=xpath.substring(i);
                if(xpath.length()>0 && xpath.charAt(0)=='/') { // drop eventual / before xpath
                    xpath=xpath.substring(1);
                }
                if(xpath.length()>0) {
                    res=XmlUtility.evaluateXPath(xpath,elem);
                } else {
                    res=new Object[1];
                    res[0]=elem;
                }
            } else {  // empty xpath so return the array quickly
                int len=java.lang.reflect.Array.getLength(content);
                res=new Object[len];
                for(int i=0; i<len; i++) {
                    res[i]=java.lang.reflect.Array.get(content,i);
                }
            }
        } else {
            res=XmlUtility.evaluateXPath(xpath, content);
        }
        if((stderrTrace&2)==2) {
            System.err.println("\tGet Xpath ["+xpath+"] from "+objectToString(content));
            System.err.println("\tGet Xpath result "+objectToString(res));
        }
        if(res==null)
            return null;
        if(res.length==1)
            return res[0];
        return res;
    }

    protected String getMessageStringValue(String name, String xpath) throws javax.xml.xpath.XPathExpressionException {
        Object val=getMessageValue(name,xpath);
        if(val==null)
            return null;
        try {
            return (String)zenvizo.transform.BaseTransformer._convertDefault_(val,String.class,null);
        } catch(Exception x) {
            ClassCastException ccx=new ClassCastException(val.getClass().getName());
            ccx.initCause(x);
            throw ccx;
        }
    }

    protected int getMessageIntValue(String name, String xpath) throws javax.xml.xpath.XPathExpressionException {
        Object val=getMessageValue(name,xpath);
        if(val==null)
            return 0;
        try {
            Integer pv=(Integer)zenvizo.transform.BaseTransformer._convertDefault_(val,Integer.class,null);
            return pv.intValue();
        } catch(Exception x) {
            ClassCastException ccx=new ClassCastException(val.getClass().getName());
            ccx.initCause(x);
            throw ccx;
        }
    }

    protected char getMessageCharValue(String name, String xpath) throws javax.xml.xpath.XPathExpressionException {
        Object val=getMessageValue(name,xpath);
        if(val==null)
            return 0;
        try {
            Character pv=(Character)zenvizo.transform.BaseTransformer._convertDefault_(val,Character.class,null);
            return pv.charValue();
        } catch(Exception x) {
            ClassCastException ccx=new ClassCastException(val.getClass().getName());
            ccx.initCause(x);
            throw ccx;
        }
    }

    protected long getMessageLongValue(String name, String xpath) throws javax.xml.xpath.XPathExpressionException {
        Object val=getMessageValue(name,xpath);
        if(val==null)
            return 0;
        try {
            Long pv=(Long)zenvizo.transform.BaseTransformer._convertDefault_(val,Long.class,null);
            return pv.longValue();
        } catch(Exception x) {
            ClassCastException ccx=new ClassCastException(val.getClass().getName());
            ccx.initCause(x);
            throw ccx;
        }
    }

    protected float getMessageFloatValue(String name, String xpath) throws javax.xml.xpath.XPathExpressionException {
        Object val=getMessageValue(name,xpath);
        if(val==null)
            return 0.0f;
        try {
            Float pv=(Float)zenvizo.transform.BaseTransformer._convertDefault_(val,Float.class,null);
            return pv.floatValue();
        } catch(Exception x) {
            ClassCastException ccx=new ClassCastException(val.getClass().getName());
            ccx.initCause(x);
            throw ccx;
        }
    }

    protected double getMessageDoubleValue(String name, String xpath) throws javax.xml.xpath.XPathExpressionException {
        Object val=getMessageValue(name,xpath);
        if(val==null)
            return 0.0;
        try {
            Double pv=(Double)zenvizo.transform.BaseTransformer._convertDefault_(val,Double.class,null);
            return pv.doubleValue();
        } catch(Exception x) {
            ClassCastException ccx=new ClassCastException(val.getClass().getName());
            ccx.initCause(x);
            throw ccx;
        }
    }

    protected boolean getMessageBooleanValue(String name, String xpath) throws javax.xml.xpath.XPathExpressionException {
        Object val=getMessageValue(name,xpath);
        if(val==null)
            return false;
        try {
            Boolean pv=(Boolean)zenvizo.transform.BaseTransformer._convertDefault_(val,Boolean.class,null);
            return pv.booleanValue();
        } catch(Exception x) {
            ClassCastException ccx=new ClassCastException(val.getClass().getName());
            ccx.initCause(x);
            throw ccx;
        }
    }

    /** Return a variable's value from the engine variable storage with the given name and apply the xpath on it. */
    protected Object getVariableValue(String name,String xpath) throws javax.xml.xpath.XPathExpressionException {
        NormalizedMessage nm=context.getVariable(name);
        if(nm==null || nm.getContent()==null)
            return null;
        return getXpathValue(nm.getContent(), xpath);
    }

    /** Return a variable's value and apply the xpath on it. */
    protected Object getVariableValue(Object content,String xpath) throws javax.xml.xpath.XPathExpressionException {
        return getXpathValue(content, xpath);
    }

    protected String getVariableStringValue(String name, String xpath) throws javax.xml.xpath.XPathExpressionException {
        Object val=getVariableValue(name,xpath);
        if(val==null)
            return null;
        try {
            return (String)zenvizo.transform.BaseTransformer._convertDefault_(val,String.class,null);
        } catch(Exception x) {
            ClassCastException ccx=new ClassCastException(val.getClass().getName());
            ccx.initCause(x);
            throw ccx;
        }
    }

    protected int getVariableIntValue(String name, String xpath) throws javax.xml.xpath.XPathExpressionException {
        Object val=getVariableValue(name,xpath);
        if(val==null)
            return 0;
        try {
            Integer pv=(Integer)zenvizo.transform.BaseTransformer._convertDefault_(val,Integer.class,null);
            return pv.intValue();
        } catch(Exception x) {
            ClassCastException ccx=new ClassCastException(val.getClass().getName());
            ccx.initCause(x);
            throw ccx;
        }
    }

    protected char getVariableCharValue(String name, String xpath) throws javax.xml.xpath.XPathExpressionException {
        Object val=getVariableValue(name,xpath);
        if(val==null)
            return 0;
        try {
            Character pv=(Character)zenvizo.transform.BaseTransformer._convertDefault_(val,Character.class,null);
            return pv.charValue();
        } catch(Exception x) {
            ClassCastException ccx=new ClassCastException(val.getClass().getName());
            ccx.initCause(x);
            throw ccx;
        }
    }

    protected long getVariableLongValue(String name, String xpath) throws javax.xml.xpath.XPathExpressionException {
        Object val=getVariableValue(name,xpath);
        if(val==null)
            return 0;
        try {
            Long pv=(Long)zenvizo.transform.BaseTransformer._convertDefault_(val,Long.class,null);
            return pv.longValue();
        } catch(Exception x) {
            ClassCastException ccx=new ClassCastException(val.getClass().getName());
            ccx.initCause(x);
            throw ccx;
        }
    }

    protected float getVariableFloatValue(String name, String xpath) throws javax.xml.xpath.XPathExpressionException {
        Object val=getVariableValue(name,xpath);
        if(val==null)
            return 0.0f;
        try {
            Float pv=(Float)zenvizo.transform.BaseTransformer._convertDefault_(val,Float.class,null);
            return pv.floatValue();
        } catch(Exception x) {
            ClassCastException ccx=new ClassCastException(val.getClass().getName());
            ccx.initCause(x);
            throw ccx;
        }
    }

    protected double getVariableDoubleValue(String name, String xpath) throws javax.xml.xpath.XPathExpressionException {
        Object val=getVariableValue(name,xpath);
        if(val==null)
            return 0.0;
        try {
            Double pv=(Double)zenvizo.transform.BaseTransformer._convertDefault_(val,Double.class,null);
            return pv.doubleValue();
        } catch(Exception x) {
            ClassCastException ccx=new ClassCastException(val.getClass().getName());
            ccx.initCause(x);
            throw ccx;
        }
    }

    protected boolean getVariableBooleanValue(String name, String xpath) throws javax.xml.xpath.XPathExpressionException {
        Object val=getVariableValue(name,xpath);
        if(val==null)
            return false;
        try {
            Boolean pv=(Boolean)zenvizo.transform.BaseTransformer._convertDefault_(val,Boolean.class,null);
            return pv.booleanValue();
        } catch(Exception x) {
            ClassCastException ccx=new ClassCastException(val.getClass().getName());
            ccx.initCause(x);
            throw ccx;
        }
    }

    /** Return a message's properties from the engine message storage with the given name and apply the xpath on them. */
    protected Object getMessageProperty(String name,String xpath) throws javax.xml.xpath.XPathExpressionException {
        NormalizedMessage nm=context.getMessage(name);
        if(nm==null || nm.getProperties()==null)
            return null;
        if(xpath==null || xpath.trim().length()==0) {
            return nm.getProperties();
        } else {
            Object[] res=(Object[])nm.getProperties().getValue(xpath);
            if(res==null)
                return null;
            if(res.length==1)
                return res[0];
            return res;
        }
    }

    protected String getMessageStringProperty(String name, String xpath) throws javax.xml.xpath.XPathExpressionException {
        Object val=getMessageProperty(name,xpath);
        if(val==null)
            return null;
        try {
            return (String)zenvizo.transform.BaseTransformer._convertDefault_(val,String.class,null);
        } catch(Exception x) {
            ClassCastException ccx=new ClassCastException(val.getClass().getName());
            ccx.initCause(x);
            throw ccx;
        }
    }

    protected int getMessageIntProperty(String name, String xpath) throws javax.xml.xpath.XPathExpressionException {
        Object val=getMessageProperty(name,xpath);
        if(val==null)
            return 0;
        try {
            Integer pv=(Integer)zenvizo.transform.BaseTransformer._convertDefault_(val,Integer.class,null);
            return pv.intValue();
        } catch(Exception x) {
            ClassCastException ccx=new ClassCastException(val.getClass().getName());
            ccx.initCause(x);
            throw ccx;
        }
    }

    protected char getMessageCharProperty(String name, String xpath) throws javax.xml.xpath.XPathExpressionException {
        Object val=getMessageProperty(name,xpath);
        if(val==null)
            return 0;
        try {
            Character pv=(Character)zenvizo.transform.BaseTransformer._convertDefault_(val,Character.class,null);
            return pv.charValue();
        } catch(Exception x) {
            ClassCastException ccx=new ClassCastException(val.getClass().getName());
            ccx.initCause(x);
            throw ccx;
        }
    }

    protected long getMessageLongProperty(String name, String xpath) throws javax.xml.xpath.XPathExpressionException {
        Object val=getMessageProperty(name,xpath);
        if(val==null)
            return 0;
        try {
            Long pv=(Long)zenvizo.transform.BaseTransformer._convertDefault_(val,Long.class,null);
            return pv.longValue();
        } catch(Exception x) {
            ClassCastException ccx=new ClassCastException(val.getClass().getName());
            ccx.initCause(x);
            throw ccx;
        }
    }

    protected float getMessageFloatProperty(String name, String xpath) throws javax.xml.xpath.XPathExpressionException {
        Object val=getMessageProperty(name,xpath);
        if(val==null)
            return 0.0f;
        try {
            Float pv=(Float)zenvizo.transform.BaseTransformer._convertDefault_(val,Float.class,null);
            return pv.floatValue();
        } catch(Exception x) {
            ClassCastException ccx=new ClassCastException(val.getClass().getName());
            ccx.initCause(x);
            throw ccx;
        }
    }

    protected boolean getMessageBooleanProperty(String name, String xpath) throws javax.xml.xpath.XPathExpressionException {
        Object val=getMessageProperty(name,xpath);
        if(val==null)
            return false;
        try {
            Boolean pv=(Boolean)zenvizo.transform.BaseTransformer._convertDefault_(val,Boolean.class,null);
            return pv.booleanValue();
        } catch(Exception x) {
            ClassCastException ccx=new ClassCastException(val.getClass().getName());
            ccx.initCause(x);
            throw ccx;
        }
    }
    /** Check whether the caller of the current request is in the given role via the ejb Context.  */
    protected boolean isCallerInRole(String role) {
        return ejbContext.isCallerInRole(role);
    }

    protected String getPrincipal() {
        return ejbContext.getCallerPrincipal().getName();
    }

    protected int compare(String test,Object o1,Object o2) {
        return 0;
    }

    protected Object compute(String op,Object o1,Object o2) {
        return null;
    }

    protected void addHistory(javax.jms.Message msg) {
        try {
            if(msg instanceof javax.jms.ObjectMessage)
                if(((javax.jms.ObjectMessage)msg).getObject() instanceof zenvizo.jms.MailMessage && context.getDispatcher().hasHumanActivities()) {
                    zenvizo.jms.MailMessage mm=(zenvizo.jms.MailMessage)((javax.jms.ObjectMessage)msg).getObject();
                        WorkStorage ws=context.getDispatcher().getWorkStorage();
                        ActTransitionBacker ab=new ActTransitionBacker();
                        ab.setActivityId("");
                        ab.setUser(mm.getTo()[0]);
                        ab.setTransition(14);
                        ab.setSessid(context.getProcessId());
                        ab.setValue(mm.getSubject());
                        ws.addHistory(ab);
                }
        } catch(Exception x) {
            x.printStackTrace();
        }
    }

    /** Add a named human Activity background with the properties stored on the named NormalizedMessage. */
    protected void addHumanWork(ActivityBacker ab, String msgName) throws Exception {
        NormalizedMessage nm=context.getMessage(msgName);
        addHumanWork(ab,nm);
    }
    /** Add a named human Activity background with the properties stored on the given  NormalizedMessage. */
    protected void addHumanWork(ActivityBacker ab, NormalizedMessage nm) throws Exception {
        if(nm!=null) {
            zenvizo.record.cci.DomMappedRecord props=nm.getProperties();
            if(props!=null) {
                zenvizo.record.cci.DomElement[] de=(zenvizo.record.cci.DomElement[])props.get("workPrincipal");
                if(de!=null) {
                    WorkStorage ws=dispatcher.getWorkStorage();
                    for(int i=0; i<de.length; i++) {
                        zenvizo.record.cci.DomMappedRecord princ=(zenvizo.record.cci.DomMappedRecord)de[i];
                        String name=(String)princ.getFirstValue("commonName");
                        String type=(String)princ.getFirstValue("type");
                        String perm=(String)princ.getFirstValue("permission");
                        if(perm==null) {
                            perm="E";
                        }
                        String comment=(String)princ.getFirstValue("comment");
                        if(comment==null) {
                            comment="process";
                        }
                        ws.delegate(ab.getActivityId(),ab.getSessid(),"bpm", type, name, perm, comment);
                    }
                }
            }
        }
        dispatcher.getWorkStorage().addWork(ab);
    }

    /** Replay a process or part of it depending on start sequence.
     *@param start First sequence to use after we replay
     *@param stop Last sequence to execute.
     *@param skip Sequences to skip just after start.
     *@param endState State to be set when we stop at stop.
     *@throws IllegalArgumentException When the start sequence was not yet executed.
     */
    protected void replay(int start,int stop,java.util.List skip,int endState) throws Exception {
        if(!context.executedActivities.contains(new Integer(start)))
            throw new IllegalArgumentException("Not yet executed "+start);
        stackElement=context.rewind(start,stop,skip,endState);
        context.sequence=start;
        NormalizedMessage nm=null;
        if(lastMessage!=null) {
            int sep=lastMessage.lastIndexOf("#");
            if(sep!=-1) {
                nm=context.getMessage(lastMessage.substring(sep+1));
            }
            if(nm==null) {
                nm=context.getMessage(lastMessage);
            }
        }
        ((ProcessEngineExecution)this).onMessage(nm);
    }

    /** Analyze a processInvokeError and transform into an invoke error.
     * @param ex Execution causing this error to be analysed.
     * @param act Some identification for the action invoked.
     * Will set NormalizedMessage to null when error type allows the process to continue for the result of the invoke.
     */
    protected void processInvokeError(Throwable ex, String act, int seq) throws FaultException {
        processInvokeError(ex,act,seq,null);
    }
    protected void processInvokeError(Throwable ex, String act, int seq,String result) throws FaultException {
        if(ex==null)
            return;
        if(ex instanceof java.lang.reflect.InvocationTargetException) {
            ex=((java.lang.reflect.InvocationTargetException)ex).getCause();
        }
        if(ex instanceof FaultException)
            throw (FaultException)ex;
        if(ex instanceof javax.ejb.ObjectNotFoundException) {
            if(result!=null) {
                NormalizedMessage nm=context.getMessage(result);
                if(nm!=null)
                    nm.setContent(null);
            }
            return;
        }
        FaultException fx=new FaultException("invoke-"+act, seq, ex.toString());
        fx.initCause(ex);
        throw fx;
    }

    /** Build a nice String representation of an object for logging purposes. */
    protected static String objectToString(Object obj) {
        return objectToString(obj, "");
    }
    protected static String objectToString(Object obj,String indent) {
        if(obj==null)
            return "null";
        boolean didit=false;
        String lineSep=System.getProperty("line.separator");
        StringBuilder sb=new StringBuilder(obj.getClass().getName());
        sb.append('(').append(Integer.toString(obj.hashCode())).append("):");
        if(obj instanceof zenvizo.record.DomRecordImpl) {
            zenvizo.record.DomRecordImpl dr=(zenvizo.record.DomRecordImpl)obj;
            zenvizo.record.cci.DomMetaData md=dr.getMetaData();
            String ind=(String)md.put("indent", "true");
            String noxml=(String)md.put("noxml", "false");
            String xmlns=(String)md.put("xmlns", "false");
            String ret=dr.toXml();
            if(ind==null) {
                md.remove("indent");
            } else {
                md.put("indent", ind);
            }
            if(noxml==null) {
                md.remove("noxml");
            } else {
                md.put("noxml", noxml);
            }
            if(xmlns==null) {
                md.remove("xmlns");
            } else {
                md.put("xmlns", xmlns);
            }
            sb.append(ret);
            didit=true;
        } else if(obj instanceof String || obj instanceof byte[]) {
            if(obj instanceof byte[]) {
                obj=new String((byte[])obj);
            }
            sb.append('[').append(obj).append(']');
            didit=true;
        } else if(obj instanceof java.lang.Object[]) {
            java.lang.Object[] ca=(java.lang.Object[])obj;
            for(int i=0; i<ca.length; i++) {
                sb.append(lineSep+"\t"+indent).append(i).append('=');
                didit=true;
                if(ca[i]==null)
                    sb.append("null");
                else
                    sb.append(objectToString(ca[i],indent+"\t"));
                }
            sb.append(lineSep);
        } else {
            try {
                java.beans.BeanInfo bi=java.beans.Introspector.getBeanInfo(obj.getClass());
                java.beans.PropertyDescriptor[] pd=bi.getPropertyDescriptors();
                for(int i=0; i<pd.length; i++) {
                    java.lang.reflect.Method rmet=pd[i].getReadMethod();
                    if(rmet==null || "class".equals(pd[i].getName()))
                        continue;
                    try {
                        Object val=rmet.invoke(obj,(Object[])null);
                        sb.append(lineSep);
                        sb.append("\t"+indent+pd[i].getName()+"="+objectToString(val,"\t"+indent));
                        didit=true;
                    } catch(Exception x) {
                    }
                }
            } catch(java.beans.IntrospectionException ix) {
            }
            if(didit)
                sb.append(lineSep);
        }
        if(!didit)
            sb.append(obj.toString());
        return sb.toString();
    }

    /**
     *@param seq The start sequence of the flow.
     *@param maxSeq The largest sequence number of a branch.
     */
    protected void addFlow(int seq,int maxSeq) {
        Map branch=new java.util.TreeMap();
        context.flowCompletion.put(new Integer(seq),branch);
        branch.put(new Integer(maxSeq),new Integer(FLOW_TODO));
    }

    /**
     *@param flow The start sequence of the flow.
     *@param bn The branch number of the modified branch.
     */
    protected void setFlowState(int flow, int bn, int state) {
        Map branch=(Map)context.flowCompletion.get(new Integer(flow));
        branch.put(new Integer(bn),new Integer(state));
    }

    /**
     *@param flow The start sequence of the flow.
     *@return The first branch that is yet to be done, or Integer.MAX_VALUE if none.
     */
    protected int getFlowBranchTodo(int flow) {
        Map branch=(Map)context.flowCompletion.get(new Integer(flow));
        for(java.util.Iterator it=branch.entrySet().iterator(); it.hasNext();) {
            java.util.Map.Entry ent=(java.util.Map.Entry)it.next();
            if(FLOW_TODO==((Integer)ent.getValue()).intValue()) {
                return ((Integer)ent.getKey()).intValue();
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     *@param flow The start sequence of the flow.
     *@return true if no flow branch is pending.
     */
    protected boolean isFlowCompleted(int flow) {
        Map branch=(Map)context.flowCompletion.get(new Integer(flow));
        for(java.util.Iterator it=branch.entrySet().iterator(); it.hasNext();) {
            java.util.Map.Entry ent=(java.util.Map.Entry)it.next();
            if(FLOW_PENDING==((Integer)ent.getValue()).intValue()) {
                return false;
            }
        }
        return true;
    }

    protected FaultException getScopeFault() {
        return scopeFault;
    }

    protected void recordScopeFault(String scope,FaultException x) {
        scopeFault=x;
        zenvizo.record.cci.DomMappedRecord env=(zenvizo.record.cci.DomMappedRecord)context.getMessage("Environment").getContent();
        zenvizo.record.cci.DomMappedRecord fault=(zenvizo.record.cci.DomMappedRecord)env.getFirst("last-fault");
        if(fault==null) {
            fault=(zenvizo.record.cci.DomMappedRecord)env.addRecord("last-fault");
        } else {
            fault.clear();
        }
        fault.put("scope", scope);
        String fn=x.getClass().getName();
        int sep=fn.lastIndexOf(".");
        if(sep!=-1)
            fn=fn.substring(sep+1);
        fault.put("type", fn);
        if(x.getSequence()>0)
            fault.put("sequence", Integer.toString(x.getSequence()));
        fn=x.getName();
        if(fn!=null)
            fault.put("name", fn);
        fn=x.getMessage();
        if(fn!=null)
            fault.put("message", fn);
        java.lang.Throwable th=x.getCause();
        if(th!=null) {
            fault.put("cause-type", th.getClass().getName());
            fn=th.getMessage();
            if(fn!=null)
                fault.put("cause-message", fn);
        }
    }
}
