/*
 * Represents a BPEL scope (a main sequence with optional fault, compensation and alarm handlers,
 * timeouts and reporters) and writes Java source that runs it. Query methods walk the main
 * sequence and every handler body recursively. They collect user work, invokes, alerts, the fault
 * names that can escape, and the scope's range of sequence numbers from getMinSequence to
 * getMaxSequence. generate emits execScope<n>(), whose code returns at once unless the runtime
 * sequence counter lies in that range; it then writes the main body's code, a
 * scopeCompensation<n>() method and each handler body's code. generateFire writes reporter logging
 * and BI transform code into those methods. setParent must run after the children are set, and
 * most methods require a non-null main sequence.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import zenvizo.process.GenUtility;
import zenvizo.process.ProcessGenerator;
import zenvizo.util.ClassVersion;

/**
 * This class implements the Scope activity.
 */
@ClassVersion(date={"14/03/2008","11/08/2008","28/10/2008","28/01/2009"},reason={
        "When traced (new) and when fault handlers are defined but the error didn't match one of them, the error wasn't propagated",
        "When a child scope is commented, the scopeCompensation method attached to the childscope is no more called from the scopeCompensation method attached to the main scope",
        "When traced (new) and an error occured in a handler, the exitHandler and exitScope were not traced",
        "when an fault handler is executed and generates an exception, it was not thrown farther away"
        })
public class Scope extends Activity {
        // Bit flags compared with each reporter's fire type. isReporterFired needs every bit of
        // the requested value, while generateFire accepts any overlap. The literal 8 used by the
        // compensation code and generateFire is a further bit beside these three, and generateFire
        // maps it to the state "compensate".
        static final int FIRE_START=1;
        static final int FIRE_END=2;
        static final int FIRE_FAULT=4;

	// Main body of the scope. getMaxSequence, getChildScopes, the fault and alert collectors,
	// hasAlert and generate dereference it without a check, so it must be set before they run;
	// getUserWork, sort and getInvoke tolerate null.
	Sequence sequence;
	// Handlers become an if/else-if chain in array order in the generated FaultException catch.
	// Each holds a scope or a sequence as its body. An entry with a null or blank fault name is a
	// catch-all, and entries after it are not generated.
	FaultHandler [] faultHandler;
	// When null, generate writes a default compensation method that calls the compensation methods
	// of the nested scopes instead of running a user body.
	CompensationHandler compensationHandler;
	// Body run when the generated code catches ProcessTimeoutException; its presence also stops
	// getFaultsName from reporting the synthetic timeout fault.
	AlarmHandler alarmHandler;
        // Any non-null array makes generate arm a timer when the scope starts and remove it after
        // the main body; the two condition getters take the smallest non-zero value across the
        // entries.
        Timeout [] timeout;
        // Reporters fired on start, end, fault or compensation according to their fire-type bits.
        // A non-null array makes hasAlert true and adds the start and doNotFireAfter locals to the
        // generated method.
        Reporter [] reporter;
        
        // Marked transient, so default Java serialization skips these fields; the matching getters
        // below compute their values from the activity tree and do not read these fields.
        transient public int minSequence;
        transient public int maxSequence;
        transient public long untilCondition;
        transient public long forCondition;
        transient public Scope [] childScopes;
        transient public String [] faultName;
        transient public String [] alertName;

	public void setSequence(Sequence val) { sequence=val; }
	public Sequence getSequence() { return(sequence); }
	public void setFaultHandler(FaultHandler [] val) { faultHandler=val; }
	public FaultHandler [] getFaultHandler() { return(faultHandler); }
	public void setCompensationHandler(CompensationHandler val) { compensationHandler=val; }
	public CompensationHandler getCompensationHandler() { return(compensationHandler); }
	public void setAlarmHandler(AlarmHandler val) { alarmHandler=val; }
	public AlarmHandler getAlarmHandler() { return(alarmHandler); }
        public void setTimeout(Timeout [] val) { timeout=val; }
        public Timeout [] getTimeout() { return(timeout); }
        
        /**
         * This method appends to the list, all the alertName specified directly in this class.
         */
        public void getReporterAlertName(List list) {
            // Looks up each reporter's definition by name in the process definitions, so
            // getProcess must already be reachable. BI reporters never yield alerts. BAM and
            // execution reporters add a prefixed name only when generateAlert is set, e.g. an
            // execution reporter named audit adds "exec:audit". Other definition types, or no
            // definition found, add nothing.
            if(reporter==null) return;
            Definitions def=getProcess().getDefinitions();
            for(int i=0;i<reporter.length;i++) {
                ReporterDefinition rd=def.getReporterDefinition(reporter[i].getReporterName());
                if(rd instanceof BiReporter)
                    continue;
                if(rd instanceof BamReporter && ((BamReporter)rd).getGenerateAlert())
                    list.add("bam:"+rd.getName());
                else if(rd instanceof ExecutionReporter && ((ExecutionReporter)rd).getGenerateAlert())
                    list.add("exec:"+rd.getName());
            }
        }
        public void setReporter(Reporter [] val) { reporter=val; }
        public Reporter [] getReporter() { return(reporter); }
        
        // The scope's numbers start at its own sequence number; with getMaxSequence this bounds
        // the range guard emitted at the top of execScope.
        public int getMinSequence() { return(getSequenceNumber()); }
        // Starts from the main sequence's maximum and raises it to any larger maximum found in
        // fault-handler and alarm-handler bodies, checking both the scope and the sequence of
        // each. The compensation handler body is not considered. Example: body maximum 12 and a
        // fault handler body maximum 17 give 17.
        public int getMaxSequence() {
            int max=sequence.getMaxSequence();
            if(faultHandler!=null) {
                for(int i=0;i<faultHandler.length;i++) {
                    Scope sc=faultHandler[i].getScope();
                    if(sc!=null) {
                        int m=sc.getMaxSequence();
                        if(m>max) max=m;
                    }
                    Sequence sq=faultHandler[i].getSequence();
                    if(sq!=null) {
                        int m=sq.getMaxSequence();
                        if(m>max) max=m;
                    }
                }
            }
            if(alarmHandler!=null) {
                Scope sc=alarmHandler.getScope();
                if(sc!=null) {
                    int m=sc.getMaxSequence();
                    if(m>max) max=m;
                }
                Sequence sq=alarmHandler.getSequence();
                if(sq!=null) {
                    int m=sq.getMaxSequence();
                    if(m>max) max=m;
                }
            }
            return(max);
        }
        // Collects user work in a fixed order: main sequence, alarm handler, compensation handler,
        // then fault handlers in array order. For each handler both its scope and its sequence are
        // visited when present, and a null main sequence is simply skipped.
        public void getUserWork(List lst) {
            if(sequence!=null)
                sequence.getUserWork(lst);
            if(alarmHandler!=null) {
                Scope sc=alarmHandler.getScope();
                if(sc!=null)
                    sc.getUserWork(lst);
                Sequence sq=alarmHandler.getSequence();
                if(sq!=null)
                    sq.getUserWork(lst);
            }
            if(compensationHandler!=null) {
                Scope sc=compensationHandler.getScope();
                if(sc!=null)
                    sc.getUserWork(lst);
                Sequence sq=compensationHandler.getSequence();
                if(sq!=null)
                    sq.getUserWork(lst);
            }
            if(faultHandler!=null) {
                for(int i=0;i<faultHandler.length;i++) {
                    Scope sc=faultHandler[i].getScope();
                    if(sc!=null)
                        sc.getUserWork(lst);
                    Sequence sq=faultHandler[i].getSequence();
                    if(sq!=null)
                        sq.getUserWork(lst);
                }
            }
        }
        // Earliest until-condition among the timeouts, treating zero as unset. Example: values 0,
        // 500 and 200 give 200. If all entries are zero, min stays at Long.MAX_VALUE and is mapped
        // back to 0. A null timeout array also gives 0.
        public long getUntilCondition() {
            if(timeout==null) return(0);
	    long min=Long.MAX_VALUE;
            for(int i=0;i<timeout.length;i++) {
                if(timeout[i].getUntilCondition()!=0) {
                    if(timeout[i].getUntilCondition()<min)
                        min=timeout[i].getUntilCondition();
                }
            }
            if(min==Long.MAX_VALUE)
                return(0);
            return(min);
        }
        // Same rule as getUntilCondition applied to the for-condition: the smallest non-zero
        // value, or 0 when no timeout sets one.
        public long getForCondition() {
            if(timeout==null) return(0);
	    long min=Long.MAX_VALUE;
            for(int i=0;i<timeout.length;i++) {
                if(timeout[i].getForCondition()!=0) {
                    if(timeout[i].getForCondition()<min)
                        min=timeout[i].getForCondition();
                }
            }
            if(min==Long.MAX_VALUE)
                return(0);
            return(min);
        }
        
        // Sorts the main sequence and then the compensation, alarm and fault-handler bodies
        // recursively. A handler may hold both a sequence and a scope, and both are sorted.
        public void sort() {
            if(sequence!=null)
                sequence.sort();
            if(compensationHandler!=null) {
                Sequence seq=compensationHandler.getSequence();
                if(seq!=null)
                    seq.sort();
                Scope scope=compensationHandler.getScope();
                if(scope!=null)
                    scope.sort();
            }
            if(alarmHandler!=null) {
                Sequence seq=alarmHandler.getSequence();
                if(seq!=null)
                    seq.sort();
                Scope scope=alarmHandler.getScope();
                if(scope!=null)
                    scope.sort();
            }
            if(faultHandler!=null) {
                for(int i=0;i<faultHandler.length;i++) {
                    Sequence seq=faultHandler[i].getSequence();
                    if(seq!=null)
                        seq.sort();
                    Scope scope=faultHandler[i].getScope();
                    if(scope!=null)
                        scope.sort();
                }
            }
        }
        
        // Only scopes collected from the main sequence are returned; handler bodies are not
        // searched. Returns null rather than an empty array when there are none, which the default
        // compensation code tests for.
        Scope [] getChildScopes() {
            ArrayList scopes=new ArrayList();
            sequence.getChildScopes(scopes);
            if(scopes.size()==0) return(null);
            return((Scope [])scopes.toArray(new Scope[0]));
        }
        
        // Always returns an array, empty when no fault can leave this scope.
        public String [] getFaultName() {
            ArrayList faults=new ArrayList();
            getFaultsName(faults);
            return((String [])faults.toArray(new String[0]));
        }
        
        // The list is built as follows: faults of the main body, plus the synthetic timeout fault,
        // plus compensation-handler faults, minus the names caught by non-rethrowing fault
        // handlers, plus faults raised inside those handlers. Example: body raises [a, b] and a
        // handler for a whose body raises c gives [b, c].
        public void getFaultsName(List faults) {
            sequence.getFaultsName(faults);
            // if we are a timedout scope, we act as if we had a fault
            // with name timedout-scope-scopeName
            if(getTimeout()!=null && getAlarmHandler()==null)
                faults.add("timedout-scope-"+getName());

            if(compensationHandler!=null) {
                Scope scope=compensationHandler.getScope();
                if(scope!=null)
                    scope.getFaultsName(faults);
                Sequence seq=compensationHandler.getSequence();
                if(seq!=null)
                    seq.getFaultsName(faults);
            }
            if(getFaultHandler()!=null) {
                FaultHandler [] fh=getFaultHandler();
                for(int j=0;j<fh.length;j++) {
                    // if the fault handler contains a rethrow, it doesn't count.
                    Sequence seq=null;
                    // When the handler wraps a scope, the body inspected for a rethrow is that
                    // scope's own main sequence; otherwise it is the handler's sequence.
                    if(fh[j].getScope()!=null)
                        seq=fh[j].getScope().getSequence();
                    else
                        seq=fh[j].getSequence();
                    if(seq!=null) {
                        boolean rethrow=false;
                        // Only the body's top-level activities are examined for a ReThrow.
                        Activity [] fac=seq.getActivity();
                        if(fac!=null) {
                            for(int k=0;k<fac.length;k++)
                                if(fac[k] instanceof ReThrow) {
                                    rethrow=true;
                                    break;
                                }
                        }
                        // A rethrowing handler is skipped entirely: its fault name stays in the
                        // list and the faults of its body are not added.
                        if(rethrow) continue;
                    }
                    
                    // A handler without a fault name catches everything. The shared list is
                    // cleared, including names the caller put in it before this call, and the
                    // remaining handlers are not examined.
                    if(fh[j].getFaultName()==null) {
                        faults.clear(); // list full but don't know what to remove
                        return;
                    }
                    // List.remove(Object) drops only the first equal entry, so a name collected
                    // twice from the body keeps one copy.
                    faults.remove(fh[j].getFaultName());
                    // Faults thrown inside the handler are added after the removal, so a handler
                    // that raises its own fault name keeps that name in the list.
                    Scope scope=fh[j].getScope();
                    if(scope!=null)
                        scope.getFaultsName(faults);
                    seq=fh[j].getSequence();
                    if(seq!=null)
                        seq.getFaultsName(faults);
                }
            }
        }

        // Always returns an array, possibly empty.
        public String [] getAlertName() {
            ArrayList alerts=new ArrayList();
            getAlertsName(alerts);
            return((String [])alerts.toArray(new String[0]));
        }
        
        // Collects alert names from the main body, then the compensation handler, fault handlers
        // and alarm handler, and appends this scope's own reporter alerts (prefixed "bam:" or
        // "exec:") last. Unlike getAlerts, commented-out parts are not filtered here.
        public void getAlertsName(List alerts) {
            sequence.getAlertsName(alerts);
            if(compensationHandler!=null) {
                Scope scope=compensationHandler.getScope();
                if(scope!=null)
                    scope.getAlertsName(alerts);
                Sequence seq=compensationHandler.getSequence();
                if(seq!=null)
                    seq.getAlertsName(alerts);
            }
            if(getFaultHandler()!=null) {
                FaultHandler [] fh=getFaultHandler();
                for(int j=0;j<fh.length;j++) {
                    Scope scope=fh[j].getScope();
                    if(scope!=null)
                        scope.getAlertsName(alerts);
                    Sequence seq=fh[j].getSequence();
                    if(seq!=null)
                        seq.getAlertsName(alerts);
                }
            }
            if(getAlarmHandler()!=null) {
                Scope scope=getAlarmHandler().getScope();
                if(scope!=null)
                    scope.getAlertsName(alerts);
                Sequence seq=getAlarmHandler().getSequence();
                if(seq!=null)
                    seq.getAlertsName(alerts);
            }
            getReporterAlertName(alerts);
        }

        // Gathers the Reporter objects themselves, not names. A commented-out scope contributes
        // nothing, commented-out handler bodies are skipped, and the alarm handler's body is not
        // visited.
        public void getAlerts(List alerts) {
            if(commentOut) return;
            sequence.getAlerts(alerts);
            if(compensationHandler!=null) {
                Scope scope=compensationHandler.getScope();
                if(scope!=null && scope.commentOut==false)
                    scope.getAlerts(alerts);
                Sequence seq=compensationHandler.getSequence();
                if(seq!=null && seq.commentOut==false)
                    seq.getAlerts(alerts);
            }
            if(getFaultHandler()!=null) {
                FaultHandler [] fh=getFaultHandler();
                for(int j=0;j<fh.length;j++) {
                    Scope scope=fh[j].getScope();
                    if(scope!=null && scope.commentOut==false)
                        scope.getAlerts(alerts);
                    Sequence seq=fh[j].getSequence();
                    if(seq!=null && seq.commentOut==false)
                        seq.getAlerts(alerts);
                }
            }
            // This scope's own reporters are appended after those found in nested bodies.
            if(getReporter()!=null) {
                for(int i=0;i<getReporter().length;i++)
                    alerts.add(getReporter()[i]);
            }
        }

        // Returns on the first body with an alert, checking the main body, then the compensation
        // handler, then the fault handlers. A commented-out handler scope is ignored. Any non-null
        // reporter array, even an empty one, counts as an alert.
        public boolean hasAlert() {
            if(sequence.hasAlert())
                return(true);
            if(compensationHandler!=null) {
                Scope scope=compensationHandler.getScope();
                if(scope!=null && scope.commentOut==false && scope.hasAlert())
                    return(true);
                Sequence seq=compensationHandler.getSequence();
                if(seq!=null && seq.hasAlert())
                    return(true);
            }
            if(getFaultHandler()!=null) {
                FaultHandler [] fh=getFaultHandler();
                for(int j=0;j<fh.length;j++) {
                    Sequence seq=fh[j].getSequence();
                    if(seq!=null && seq.hasAlert())
                        return(true);
                    Scope scope=fh[j].getScope();
                    if(scope!=null && scope.commentOut==false && scope.hasAlert())
                        return(true);
                }
            }
            if(getReporter()!=null)
                return(true);
            return(false);
        }

        // Collects invokes from the main body and each handler. Unlike getUserWork, a handler's
        // scope is preferred and its sequence is visited only when there is no scope. Returns at
        // once when the main sequence is missing.
        void getInvoke(List list) {
            if(sequence==null) return;
            sequence.getInvoke(list);
            if(faultHandler!=null) {
                for(int i=0;i<faultHandler.length;i++) {
                    if(faultHandler[i].getScope()!=null)
                        faultHandler[i].getScope().getInvoke(list);
                    else if(faultHandler[i].getSequence()!=null)
                        faultHandler[i].getSequence().getInvoke(list);
                }
            }
            if(compensationHandler!=null) {
                if(compensationHandler.getScope()!=null)
                    compensationHandler.getScope().getInvoke(list);
                else if(compensationHandler.getSequence()!=null)
                    compensationHandler.getSequence().getInvoke(list);
            }
            if(alarmHandler!=null) {
                if(alarmHandler.getScope()!=null)
                    alarmHandler.getScope().getInvoke(list);
                else if(alarmHandler.getSequence()!=null)
                    alarmHandler.getSequence().getInvoke(list);
            }
        }

	// Sets this scope's own parent, then makes the scope the parent of its main sequence and of
	// every handler, so it must run after those children are set. Timeouts and reporters are not
	// re-parented.
	public void setParent(NamedDescription p) {
                super.setParent(p);
		if(sequence!=null) sequence.setParent(this);
		if(compensationHandler!=null) compensationHandler.setParent(this);
		if(faultHandler!=null) {
                    for(int i=0;i<faultHandler.length;i++) {
			faultHandler[i].setParent(this);
                    }
                }
		if(alarmHandler!=null) alarmHandler.setParent(this);
	}

        // True when at least one reporter's fire type contains every bit of type. Example: fire
        // type 3 (start and end) with FIRE_END gives 3&2==2, so true; with FIRE_FAULT it gives 0,
        // so false.
        boolean isReporterFired(int type) {
            if(reporter==null) return(false);
            for(int i=0;i<reporter.length;i++) {
                if((reporter[i].getFireType()&type)==type)
                    return(true);
            }
            return(false);
        }
        
        // Writes execScope<sn>(), then recursively the main body, scopeCompensation<sn>() and
        // every handler body. In this Java code getSequence() returns the Sequence field. Inside
        // the emitted strings, getSequence() is the runtime sequence counter of the generated
        // class.
        public void generate(PrintWriter out,Process process) throws Exception {
		int sn=getSequenceNumber();
                // Where execution continues after the scope: by default one past the scope's
                // highest number, replaced by the next sibling's number when the parent sequence
                // has one. Example: scope 5 spanning to 9 gives 10 unless a next activity exists.
                int nextSeq=getMaxSequence()+1;
                
		int parentSeq=getParentActivitySequence();
                
                if(parent instanceof Sequence) {
                    Activity next=((Sequence)parent).getNextActivity();
                    if(next!=null)
                        nextSeq=next.getSequenceNumber();
                }
		else out.println();
		out.println("\t// Scope "+getName());
		out.println("\tvoid execScope"+sn+"() throws Exception {");
		out.println("\t\tif(stderrTrace>0)");
		out.println("\t\t\tSystem.err.println(\"Execute "+getClass().getName()+" seq "+sn+", real seq \"+getSequence());");
                // A commented-out scope gets a stub that, while the counter lies in the scope's
                // range, jumps the local sequence from sn to nextSeq. generate then returns early,
                // so no main-body, compensation or handler methods are written for it.
                if(getCommentOut()) {
                    out.println("\t\tboolean commentedOut=true;");
                    out.println("\t\tif(commentedOut) {");
                    out.println("\t\t\tif(getSequence()<"+getMinSequence()+" || getSequence()>"+getMaxSequence()+")");
                    out.println("\t\t\t\treturn;");
                    out.println("\t\t\tforceLocalSequence("+sn+", "+nextSeq+");");
                    out.println("\t\t\treturn;");
                    out.println("\t\t}");
                    out.println("\t}");
                    return;
                }
                
		// The scope numbered 0 skips the stack update; it is also the only one given the final
		// catch-all rethrow below.
		if(sn>0) {
                    out.println("\t\tupdateStack(null);");
                }
		// Emitted guard: the method does nothing unless the runtime counter is within the scope's
		// range, so a call with the counter before or beyond the scope falls straight through.
		out.println("\t\tif(getSequence()<"+getMinSequence()+" || getSequence()>"+getMaxSequence()+")");
		out.println("\t\t\treturn;");
                // Declared outside the try so every catch block can pair its exit trace record
                // with this enter record.
                out.println("\t\tExecEnterScope execEnter=null;");
                out.println("\t\tif(traceSession!=null) {");
                out.println("\t\t\texecEnter=(ExecEnterScope) traceSession.createExecRecord(ExecEnterScope.class);");
                out.println("\t\t\texecEnter.fill("+parentSeq+", "+sn+", "+getMaxSequence()+", \""+getName()+"\");");
                out.println("\t\t\texecEnter.toXml();");
                out.println("\t\t}");
                // Emitted only when reporters exist, because code from generateFire refers to
                // start and doNotFireAfter. doNotFireAfter is true when the counter is already
                // past the scope on entry, which suppresses later execution-reporter logging for
                // end and fault.
                if(getReporter()!=null) {
                    out.println("\t\tlong start=System.currentTimeMillis();");
                    out.println("\t\tboolean doNotFireAfter=getSequence()>"+getMaxSequence()+";");
                }
		boolean xtry=false;
		String xtab="\t\t";
		xtry=true;
		// The whole body runs inside one try so that exit, timeout and fault exceptions raised
		// anywhere inside it reach the catch blocks written below.
		out.println(xtab+"try {");
		xtab+="\t";
		// First entry only, when the counter equals the scope's own number: marks the scope
		// started, fires start reporters, arms the timer and steps the counter so the body's
		// activities come next.
		out.println(xtab+"if(getSequence()=="+sn+") {");
		out.println(xtab+"	context.scopeStarted("+sn+");");
                if(isReporterFired(Scope.FIRE_START))
                        generateFire(out,Scope.FIRE_START,null,xtab+"\t",process);
                if(timeout!=null)
                    ProcessGenerator.setTimer(out,sn,false,true,xtab+"\t");
		out.println(xtab+"	incrementSequence();");
		out.println(xtab+"}");
                // Entered at an inner number: the timer call is written with true instead of false
                // as its third argument.
                if(timeout!=null) {
                    out.println(xtab+"else if(getSequence()!="+sn+") {");
                    ProcessGenerator.setTimer(out,sn,true,true,xtab+"\t");
                    out.println(xtab+"}");
                }
            	Sequence seq=getSequence();
		// Runs the main body; the body's method is written by seq.generate after this method
		// closes.
		out.println(xtab+"execSequence"+seq.getSequenceNumber()+"();");
                if(timeout!=null)
                    out.println(xtab+"removeTimer("+sn+");");

		boolean ctxShift=false;
		// Non-root scopes that own a fault or compensation handler cut the stack back to this
		// scope and move the local counter from sn to nextSeq once the body completes.
		if(sn!=0 && (faultHandler!=null || compensationHandler!=null)) {
			if(nextSeq>sn+1)
				ctxShift=true;
		out.println(xtab+"truncateStack("+sn+");");
		out.println(xtab+"forceLocalSequence("+sn+", "+nextSeq+");");
		}
		// The sum is computed at generation time from the Sequence field, so compensation is
		// enabled only when the runtime counter sits exactly one past the body's highest number,
		// i.e. the body ran to its end.
		if(sn>0 && compensationHandler!=null) {
			// if not rollbacked, switch allowCompensation.
			out.println(xtab+"if(getSequence()=="+(getSequence().getMaxSequence()+1)+")");
			out.println(xtab+"	allowCompensation(\""+sn+"\",context);");
		}
	        // End reporters are fired here on the normal path; on a terminate exit they are fired
	        // from the ExitException catch instead.
	        if(isReporterFired(Scope.FIRE_END))
                        generateFire(out,Scope.FIRE_END,null,xtab,process);
                
                out.println(xtab+"if(traceSession!=null) {");
                out.println(xtab+"	ExecExitScope exec=(ExecExitScope) "+
                    "traceSession.createExecRecord(ExecExitScope.class);");
                out.println(xtab+"	exec.fill(execEnter,null);");
                out.println(xtab+"	exec.toXml();");
                out.println(xtab+"}");
                
                // The explicit return ends the normal path; the catch blocks that follow are the
                // only other ways out of the method.
                out.println(xtab+"return;");
		if(xtry) {
                    // ExitException is caught only when end reporters exist. A non-terminate exit
                    // is rethrown untouched. A terminate exit writes the trace record, fires the
                    // end reporters, and is then rethrown.
                    if(isReporterFired(Scope.FIRE_END)) {
                        // Process terminated in this scope. Throw exception back to dispatcher
                        out.println("		} catch (ExitException x) {");
                        out.println("			if(traceSession!=null && \"terminate\".equals(x.getMessage())) {");
                        out.println("				ExecExitScope exec=(ExecExitScope) traceSession.createExecRecord(ExecExitScope.class);");
                        out.println("				exec.fill(execEnter,x);");
                        out.println("				exec.toXml();");
                        out.println("			}");
                        out.println("			if(\"terminate\".equals(x.getMessage())==false)");
                        out.println("				throw x;");

                        generateFire(out,Scope.FIRE_END,null,xtab+"\t",process);

                        out.println("			throw x;");
                    }
                    // A timeout raised by the scope's timer is recorded as a scope fault and
                    // handled by the alarm handler body. An exception from that body only sets
                    // handlerStat to "error" and is not rethrown, so the generated method then
                    // ends normally.
                    if(alarmHandler!=null) {
                        out.println("		} catch (ProcessTimeoutException x) {");
			out.println("			recordScopeFault(\""+
				GenUtility.escapeStringConstant(getName())+"\",x);");
                        if(isReporterFired(Scope.FIRE_FAULT))
                                generateFire(out,Scope.FIRE_FAULT,"x",xtab+"\t",process);
                        out.println("			removeTimer("+sn+");");
                        // Handler number range used only for the trace record; both stay 0 when
                        // the handler has neither a scope nor a sequence.
                        int handSeq=0;
                        int maxHandSeq=0;
                        if(alarmHandler.getScope()!=null) {
                            handSeq=alarmHandler.getScope().getSequenceNumber();
                            maxHandSeq=alarmHandler.getScope().getMaxSequence();
                        }
                        else if(alarmHandler.getSequence()!=null) {
                            handSeq=alarmHandler.getSequence().getSequenceNumber();
                            maxHandSeq=alarmHandler.getSequence().getMaxSequence();
                        }
                        out.println("			ExecEnterHandler execEnterHand=null;");
                        out.println("			if(traceSession!=null) {");
                        out.println("				execEnterHand=(ExecEnterHandler) traceSession.createExecRecord(ExecEnterHandler.class);");
                        out.println("				execEnterHand.fill("+sn+", "+handSeq+", "+maxHandSeq+", \""+alarmHandler.getName()+"\",null);");
                        out.println("				execEnterHand.toXml();");
                        out.println("			}");

                        out.println("			String handlerStat=\"ok\";");

                        Scope scope=alarmHandler.getScope();
                        if(scope!=null) {
                            // The counter is forced to the handler's first number so that the
                            // handler's range guard lets it run. Afterwards, truncateStack and
                            // forceLocalSequence move execution on to nextSeq, skipping the rest
                            // of the scope.
                            out.println("			forceSequence("+scope.getSequenceNumber()+");");
                            out.println("			try {");
                            out.println("				execScope"+scope.getSequenceNumber()+"();");
                            out.println("			} catch (Exception xx) {");
                            out.println("				handlerStat=\"error\";");
                            out.println("			}");
                            out.println("			truncateStack("+sn+");");
                            out.println("			forceLocalSequence("+sn+", "+nextSeq+");");
                            out.println("			updateStack(null);");
                        }
                        else if(alarmHandler.getSequence()!=null) {
                            Sequence sq=alarmHandler.getSequence();
                            // For a sequence body the stack is reset before forcing the counter; a
                            // scope body does its own updateStack on entry when its number is
                            // positive.
                            out.println("			updateStack(null);");
                            out.println("			forceSequence("+sq.getSequenceNumber()+");");
                            out.println("			try {");
                            out.println("				execSequence"+sq.getSequenceNumber()+"();");
                            out.println("			} catch (Exception xx) {");
                            out.println("				handlerStat=\"error\";");
                            out.println("			}");
                            out.println("			truncateStack("+sn+");");
                            out.println("			forceLocalSequence("+sn+", "+nextSeq+");");
                            out.println("			updateStack(null);");
                        }
                        out.println("			if(traceSession!=null) {");
                        out.println("				ExecExitHandler execH=(ExecExitHandler) traceSession.createExecRecord(ExecExitHandler.class);");
                        out.println("				execH.fill(execEnterHand);");
                        out.println("				execH.setStatus(handlerStat);");
                        out.println("				execH.toXml();");
                        out.println("				ExecExitScope exec=(ExecExitScope) traceSession.createExecRecord(ExecExitScope.class);");
                        out.println("				exec.fill(execEnter,x);");
                        out.println("				exec.toXml();");
                        out.println("			}");
                    }
                    if(xtry) {
			// Every scope catches FaultException. Without handlers, the generated code records and
			// traces the fault and rethrows it, firing fault reporters first if any are
			// configured.
			out.println("		} catch (FaultException x) {");
                        out.println("			x.printStackTrace();");
			out.println("			recordScopeFault(\""+
				GenUtility.escapeStringConstant(getName())+"\",x);");
                        if(timeout!=null)
                            out.println("			removeTimer("+sn+");");
			// Must delegate to the parent scope
			if(faultHandler==null) {
                                out.println("			if(traceSession!=null) {");
                                out.println("				ExecExitScope exec=(ExecExitScope) traceSession.createExecRecord(ExecExitScope.class);");
                                out.println("				exec.fill(execEnter,x);");
                                out.println("				exec.toXml();");
                                out.println("			}");
			}
			else {
                            out.println("			ExecEnterHandler execEnterHand=null;");
                            out.println("			boolean catched=false;");
                            out.println("			if(traceSession!=null)");
                            out.println("				execEnterHand=(ExecEnterHandler) traceSession.createExecRecord(ExecEnterHandler.class);");
                        }
                        // catchAll marks that an unconditional throw or catch-all branch has
                        // already been written, so no trailing throw x is emitted; Java rejects a
                        // statement after an unconditional throw as unreachable.
                        boolean catchAll=false;
                        if(isReporterFired(Scope.FIRE_FAULT)) {
                                generateFire(out,Scope.FIRE_FAULT,"x",xtab,process);
                                if(faultHandler==null) {
                                    catchAll=true;
                                    // Process terminated with error. Throw exception back to dispatcher
                                    out.println("			throw x;");
                                }
                        }
                        // Shared by all handler branches: handlerStat goes into the trace record,
                        // and handlerError keeps an exception from the handler body so it can be
                        // rethrown after tracing.
                        if(faultHandler!=null && faultHandler.length>0) {
                            out.println("				String handlerStat=\"ok\";");
                            out.println("				Exception handlerError=null;");
                        }
                        // Writes the handler chain. The first entry opens with if, and later
                        // entries are prefixed with else. A catch-all first entry is written
                        // without condition or braces; a later one becomes the final else block.
                        // Either way the loop stops there.
                        for(int i=0;faultHandler!=null && i<faultHandler.length;i++) {
                            if(i==0)
                                out.print("			");
                            else
                                out.print("			else ");
                            int handSeq=0;
                            int maxHandSeq=0;
                            if(faultHandler[i].getScope()!=null) {
                                handSeq=faultHandler[i].getScope().getSequenceNumber();
                                maxHandSeq=faultHandler[i].getScope().getMaxSequence();
                            }
                            else if(faultHandler[i].getSequence()!=null) {
                                handSeq=faultHandler[i].getSequence().getSequenceNumber();
                                maxHandSeq=faultHandler[i].getSequence().getMaxSequence();
                            }
                            // Example: a handler for badInput emits
                            // if(x.getName().equals("badInput")) { around its branch.
                            if(faultHandler[i].getFaultName()!=null &&
                                    faultHandler[i].getFaultName().trim().length()>0) {
                                // fault message handler
                                out.println("if(x.getName().equals(\""+faultHandler[i].getFaultName()+"\")) {");
                            }
                            else {
                                // catch all handler
				catchAll=true;
				// For i greater than 0, the preceding print already wrote "else ", so this brace
				// opens the final else block.
				if(i>0)
					out.println("{");
			    }

                            out.println("				if(execEnterHand!=null) {");
                            out.println("					execEnterHand.fill("+sn+", "+handSeq+", "+maxHandSeq+", \""+faultHandler[i].getName()+"\",x);");
                            out.println("					execEnterHand.toXml();");
                            out.println("				}");

			    out.println("				if(stderrTrace>0)");
			    out.println("					System.err.println(\"Execute FaultHandler for scope="+sn+" "+this.getName()+" fault=\"+x.getName());");

                            Scope scope=faultHandler[i].getScope();
                            if(scope!=null) {
                                // The fault is pushed onto the stack while the handler runs. It is
                                // cleared afterwards, once the counter has been moved to nextSeq.
                                out.println("				updateStack(x);");

                                out.println("				forceSequence("+scope.getSequenceNumber()+");");
                                out.println("				try {");
                                out.println("					execScope"+scope.getSequenceNumber()+"();");
                                out.println("				} catch (Exception xx) {");
                                out.println("					handlerStat=\"error\";");
                                out.println("					handlerError=xx;");
                                out.println("				}");
                                out.println("				truncateStack("+sn+");");
                                out.println("				forceLocalSequence("+sn+", "+nextSeq+");");
                                out.println("				updateStack(null);");
                            }
                            else if(faultHandler[i].getSequence()!=null) {
                                Sequence sq=faultHandler[i].getSequence();
                                out.println("				updateStack(x);");
                                out.println("				forceSequence("+sq.getSequenceNumber()+");");
                                out.println("				try {");
                                out.println("					execSequence"+sq.getSequenceNumber()+"();");
                                out.println("				} catch (Exception xx) {");
                                out.println("					handlerStat=\"error\";");
                                out.println("					handlerError=xx;");
                                out.println("				}");
                                out.println("				truncateStack("+sn+");");
                                out.println("				forceLocalSequence("+sn+", "+nextSeq+");");
                                out.println("				updateStack(null);");
                            }
			    // catched records that a branch ran; the check written after the chain uses it to
			    // rethrow a fault no handler matched.
			    out.println("				catched=true;");
                            out.println("				if(traceSession!=null) {");
                            out.println("					ExecExitHandler execH=(ExecExitHandler) traceSession.createExecRecord(ExecExitHandler.class);");
                            out.println("					execH.fill(execEnterHand);");
                            out.println("					execH.setStatus(handlerStat);");
                            out.println("					execH.toXml();");
                            out.println("				}");
                            // A catch-all first entry opened no brace, so its closing brace is
                            // skipped as well.
                            if(i==0 && catchAll)
                                break;
                            out.println("			}");
                            if(catchAll)
                                break;
                        }
			// With handlers present, the scope-exit trace is written once after the chain, whether
			// or not a branch matched.
			if(faultHandler!=null) {
                            out.println("			if(traceSession!=null) {");
                            out.println("				ExecExitScope exec=(ExecExitScope) traceSession.createExecRecord(ExecExitScope.class);");
                            out.println("				exec.fill(execEnter,x);");
                            out.println("				exec.toXml();");
                            out.println("			}");
                        }
                        // Without a catch-all, a handler error is rethrown first, then the
                        // original fault if no named handler matched; without handlers the fault
                        // is rethrown directly. Example: handlers for a and b with fault c leave
                        // catched false, so throw x runs.
                        if(catchAll==false) {
				// did not match any handlers, we have a responsability here
                                if(faultHandler!=null) {
                                    out.println("					if(handlerError!=null)");
                                    out.println("						throw handlerError;");
                                    out.println("			if(catched==false)");
                                }
				out.println("				throw x;");
			}
			else if(faultHandler!=null) { // end if matching a handler.
                            // With a catch-all the fault itself never escapes; only an exception
                            // raised by the handler body is rethrown.
                            out.println("			if(handlerError!=null)");
                            out.println("				throw handlerError;");
                        }
			// Only the scope numbered 0 also catches every other exception, so that it can write
			// its exit trace before rethrowing.
			if(sn==0) { // roll up to the process level
                            out.println("		} catch (Exception x) {");
                            out.println("			if(traceSession!=null) {");
                            out.println("				ExecExitScope exec=(ExecExitScope) traceSession.createExecRecord(ExecExitScope.class);");
                            out.println("				exec.fill(execEnter,x);");
                            out.println("				exec.toXml();");
                            out.println("			}");
                            out.println("			throw x;");
                        }
                        out.println("		}"); // close try-catch statement
		    }
		}
		out.println("	}");
		// Progress line on the generator's stderr, giving the number, simple class name and
		// activity name; the same format is used for every body generated below.
		System.err.println("Generating "+seq.getSequenceNumber()+"	"+seq.getClass().getName().substring(seq.getClass().getName().lastIndexOf(".")+1)+"	: "+seq.getName());
		// Writes the execSequence method that execScope calls; a Java class may declare methods in
		// any order, so it can follow its caller.
		seq.generate(out,process);

		boolean compensate=false;
        // Without a user compensation handler a default scopeCompensation<sn>() is still written,
        // so a parent's default compensation can call it without checking.
        if(compensationHandler==null) {
		sequence.getActivity();
		compensate=true;
		if(compensate) {
		// Add a default compensation method
			out.println();
			out.println("	// Default compensation for Scope "+getName());
                        out.println("	void scopeCompensation"+sn+"() throws Exception {");
			out.println("		if(stderrTrace>0)");
			out.println("			System.err.println(\"Execute scopeCompensation"+sn+"()\");");
			// compensate all children to allow composition of compensation.
			Scope [] child=getChildScopes();
                        
                        // Compensation firing uses the literal 8. start and doNotFireAfter are
                        // declared first because generateFire's code refers to them;
                        // doNotFireAfter is false, so execution reporters always log here.
                        if(isReporterFired(8)) {
                                out.println("		long start=System.currentTimeMillis();");
                                out.println("		boolean doNotFireAfter=false;");
                                generateFire(out,8,null,"		",process);
                        }

			// Children that are commented out get no compensation method, since their generate
			// returns early, so calls to them are skipped.
			if(child!=null) {
                            // start it backward to avoid mis used nested scope code
                            for(int i=child.length-1;i>=0;i--) {
                                if(child[i].getCommentOut()==false)
                                    out.println("		scopeCompensation"+child[i].getSequenceNumber()+"();");
                            }
                        }
			out.println("	}");
		}
	    }
	    else {
		// Add a user provided compensation method
		out.println();
		out.println("	// Compensation "+compensationHandler.getName()+" for Scope "+getName());
                out.println("	void scopeCompensation"+sn+"() throws Exception {");
		out.println("		if(stderrTrace>0)");
		out.println("			System.err.println(\"Execute scopeCompensation"+sn+"()\");");
                out.println("		ExecEnterHandler execEnterHand=null;");
                out.println("		if(traceSession!=null) {");
                out.println("			execEnterHand=(ExecEnterHandler) traceSession.createExecRecord(ExecEnterHandler.class);");
                // The trace entry uses -1 as the handler's first number and "compensate" as the
                // last argument.
                out.println("			execEnterHand.fill("+sn+", -1,"+compensationHandler.getMaxSequence()+", \""+compensationHandler.getName()+"\", \"compensate\");");
                out.println("			execEnterHand.toXml();");
                out.println("		}");
		if(isReporterFired(8)) {
		        out.println("		long start=System.currentTimeMillis();");
		        out.println("		boolean doNotFireAfter=false;");
		        generateFire(out,8,null,"		",process);
		}

                // step pointer to the correct place and execute the handler
		out.println("		ProcessContext compCtx=null;");
		out.println("		updateStack(null);");

		// compute and execute all compensations
		out.println("		while(getCompensationAllowed(\""+sn+"\")!=null) {");
		out.println("			try {");

		// The handler must hold a scope or a sequence; the sequence path is taken whenever there
		// is no scope.
		if(compensationHandler.getScope()!=null) {
			out.println("				forceSequence("+compensationHandler.getScope().getSequenceNumber()+");");
			out.println("				execScope"+compensationHandler.getScope().getSequenceNumber()+"();");
		}
		else {
			out.println("				forceSequence("+
				compensationHandler.getSequence().getSequenceNumber()+");");
			out.println("				execSequence"+
				compensationHandler.getSequence().getSequenceNumber()+"();");
		}
		out.println("			} finally {");
		out.println("				restoreLastProcessContext();");
		out.println("			}");
		out.println("		}");
                out.println("		if(traceSession!=null) {");
                out.println("			ExecExitHandler execH=(ExecExitHandler) traceSession.createExecRecord(ExecExitHandler.class);");
                out.println("			execH.fill(execEnterHand);");
                out.println("			execH.toXml();");
                out.println("		}");
		out.println("		updateStack(null);");
		out.println("	}");
		// The handler body's own methods are generated after the compensation method that calls
		// them.
		if(compensationHandler.getScope()!=null) {
			Scope s=compensationHandler.getScope();
			System.err.println("Generating "+s.getSequenceNumber()+"	"+
				s.getClass().getName().substring(s.getClass().getName().lastIndexOf(".")+1)+
				"	: "+s.getName());
			s.generate(out,process);
		}
		else {
			Sequence s=compensationHandler.getSequence();
			System.err.println("Generating "+s.getSequenceNumber()+"	"+
				s.getClass().getName().substring(s.getClass().getName().lastIndexOf(".")+1)+
				"	: "+s.getName());
			s.generate(out,process);
		}
	    }

            // A fault handler holding both a scope and a sequence gets both generated, unlike the
            // compensation handler where the scope wins.
            for(int i=0;faultHandler!=null && i<faultHandler.length;i++) {
                Scope scope=faultHandler[i].getScope();
                if(scope!=null) {
                    System.err.println("Generating "+scope.getSequenceNumber()+"	"+
                            scope.getClass().getName().substring(scope.getClass().getName().lastIndexOf(".")+1)+
                            "	: "+scope.getName());
                    scope.generate(out,process);
                }
                Sequence sq=faultHandler[i].getSequence();
                if(sq!=null) {
                    System.err.println("Generating "+sq.getSequenceNumber()+"	"+
                            sq.getClass().getName().substring(sq.getClass().getName().lastIndexOf(".")+1)+
                            "	: "+sq.getName());
                    sq.generate(out,process);
                }
            }
            
            // The scope is preferred and the sequence generated only when there is no scope,
            // matching the call written in the timeout catch.
            if(alarmHandler!=null) {
                Scope scope=alarmHandler.getScope();
                if(scope!=null) {
                    System.err.println("Generating "+scope.getSequenceNumber()+"	"+
                            scope.getClass().getName().substring(scope.getClass().getName().lastIndexOf(".")+1)+
                            "	: "+scope.getName());
                    scope.generate(out,process);
                }
                else {
                    Sequence sq=alarmHandler.getSequence();
                    if(sq!=null) {
                        System.err.println("Generating "+sq.getSequenceNumber()+"	"+
                                sq.getClass().getName().substring(sq.getClass().getName().lastIndexOf(".")+1)+
                                "	: "+sq.getName());
                        sq.generate(out,process);
                    }
                }
            }
	}

        // Writes reporter code for one event type into the method being generated; a reporter
        // takes part when its fire type shares any bit with type. The emitted code uses start,
        // doNotFireAfter (not for start events) and x for faults, so callers place it where those
        // exist. reporter must be non-null.
        void generateFire(PrintWriter out,int type,String fault,String xtab,Process proc) {
            int sn=getSequenceNumber();
            Definitions def=proc.getDefinitions();
            for(int i=0;i<reporter.length;i++) {
                if((reporter[i].getFireType()&type)==0) continue;
                ReporterDefinition rd=def.getReporterDefinition(reporter[i].getReporterName());
                if(rd instanceof ExecutionReporter) {
                    // The filter text is inserted verbatim as a Java boolean expression. For end,
                    // fault and compensate events it is combined with doNotFireAfter==false.
                    if(reporter[i].getFilter()!=null && reporter[i].getFilter().trim().length()>0) {
                        if(type!=Scope.FIRE_START) {
                            out.println(xtab+"if(doNotFireAfter==false && "+reporter[i].getFilter()+") {");
                        }
                        else {
                            out.println(xtab+"if("+reporter[i].getFilter()+") {");
                        }
                    }
                    else {
                        if(type!=Scope.FIRE_START)
                            out.println(xtab+"if(doNotFireAfter==false) {");
                        else
                            out.println(xtab+"{");
                    }
                    // generateAlert sets the persist flag passed to log.log; the same flag makes
                    // getReporterAlertName list this reporter.
                    boolean persist=((ExecutionReporter)rd).getGenerateAlert();

                    out.println(xtab+"	LogEntry log= "+
                            "(LogEntry) getProvider(\"zenvizo_log\",\""+
                            "java:zenvizo.process.LogEntry\");");

                    out.println(xtab+"	log.addEntry(\"counter\",dispatcher.getExecutionCounter());");
                    out.println(xtab+"	log.addEntry(\"start-time\",start);");

		    String state=null;
                    // Any event other than start logs end-time and the scope duration, and
                    // defaults state to "end". The branches below override it for start,
                    // compensate (8) and fault. Example: FIRE_FAULT logs state "fault" plus the
                    // fault's text.
                    if(type!=Scope.FIRE_START) {
		        state="end";
                        out.println(xtab+"	long duration=context.getScopeDuration("+sn+");");
                        out.println(xtab+"	log.addEntry(\"end-time\",System.currentTimeMillis());");
                        out.println(xtab+"	log.addEntry(\"duration\",duration);");
                    }

		    if(type==Scope.FIRE_START)
			state="start";
		    else if(type==8)
			state="compensate";
		    else if(type==Scope.FIRE_FAULT) {
			state="fault";
			out.println(xtab+"	log.addEntry(\"fault\",x.toString());");
                    }

		    // An unnamed reporter logs under the scope's name.
		    String rn=reporter[i].getReporterName();
		    if(rn==null)
			rn=getName();
		    out.println(xtab+"	log.log(\"exec\",\""+rn+"\",\""+state+"\","+persist+");");

		    out.println(xtab+"}");
                    continue;
                }
                else if(rd instanceof BamReporter) {
                    BamReporter br=(BamReporter) rd;
                    boolean persist=br.getGenerateAlert();
                    // BAM reporters apply the filter but not doNotFireAfter, and write no timing
                    // entries.
                    if(reporter[i].getFilter()!=null && reporter[i].getFilter().trim().length()>0) {
                            out.println(xtab+"if("+reporter[i].getFilter()+") {");
                    }
                    else {
                            out.println(xtab+"{");
                    }
                    out.println(xtab+"	LogEntry log= "+
                            "(LogEntry) getProvider(\"zenvizo_log\",\""+
                            "java:zenvizo.process.LogEntry\");");
                        String rn=reporter[i].getReporterName();
                        // A global BAM reporter logs under "*" instead of its reporter name.
                        if(br.getGlobal())
                            rn="*";
                        String [] vn=br.getValueName();
                        String [] val=br.getValue();
                        // Each configured value is logged under its name. An XPath expression is
                        // inserted as code evaluated at run time, and anything else as an escaped
                        // string literal. The value array is indexed in step with the name array.
                        for(int j=0;vn!=null && j<vn.length;j++) {
                            out.print(xtab+"	log.addEntry(\""+GenUtility.escapeStringConstant(vn[j])+"\", ");
                            if(GenUtility.isXpathExpression(val[j]))
                                out.print(val[j]);
                            else
                                out.print("\""+GenUtility.escapeStringConstant(val[j])+"\"");
                            out.println(");");
                        }
                        // Same state mapping as for execution reporters, except that end and start
                        // are set explicitly here.
                        String state=null;
			if(type==Scope.FIRE_END)
                            state="end";
			else if(type==Scope.FIRE_START)
                            state="start";
			else if(type==8)
                            state="compensate";
			else if(type==Scope.FIRE_FAULT) {
                            state="fault";
                            out.println(xtab+"	log.addEntry(\"fault\",x.toString());");
                        }
                        out.println(xtab+"	log.log(\"bam\",\""+rn+"\",\""+state+"\","+persist+");");
                        out.println(xtab+"}");
                }
                else if(rd instanceof BiReporter) {
                    BiReporter bir=(BiReporter) rd;
                    out.println(xtab+"if(stderrTrace>0)");
                    out.println(xtab+"	System.err.println(\"Execute BI transform "+
                        "for "+reporter[i].getReporterName()+"\");");
                    if(reporter[i].getFilter()!=null && reporter[i].getFilter().trim().length()>0) {
                            out.println(xtab+"if("+reporter[i].getFilter()+") {");
                    }
                    else {
                            out.println(xtab+"{");
                    }
                    String btab=xtab+"	";
                    // The transformer key combines the process name, the fixed BIREPORTER segment
                    // and the reporter's transformer name.
                    out.println(btab+"Transformer transformer=context.getTransformer(\""+proc.getName()+
                       ".BIREPORTER/"+bir.getTransformer()+"\");");
                    out.println(btab+"transformer.setDataEngine(context.getDataEngine());");
                    out.println(btab+"boolean notNull=false;");
                    out.println(btab+"Object [] in=null;");

                    // With one input, an Object[] content becomes the whole input array and any
                    // other content is wrapped in a one-element array. A message whose type is
                    // anything but "content" contributes its properties instead.
                    if(bir.getInput().length==1) {
                        boolean variable=bir.getInput()[0].getVariable()!=null;
                        String mt=bir.getInput()[0].getMessageType();
                        if(variable==false) {
                            String in=bir.getInput()[0].getMessage();
                            if(mt!=null && mt.equals("content")==false) {
                                out.println(btab+"if(context.getMessage(\""+in+"\")!=null) {");
                                out.println(btab+"	notNull=true;");
                                out.println(btab+"	in=new Object[1];");
                                out.println(btab+"	in[0]=context.getMessage(\""+in+"\").getProperties();");
                                out.println(btab+"}");
                            }
                            else {
                                out.println(btab+"	if(context.getMessage(\""+in+"\")!=null && context.getMessage(\""+in+"\").getContent()!=null) {");
                                out.println(btab+"	notNull=true;");
                                out.println(btab+"	if(context.getMessage(\""+in+"\").getContent() instanceof Object [])");
                                out.println(btab+"		in=(Object []) context.getMessage(\""+in+"\").getContent();");
                                out.println(btab+"	else {");
                                out.println(btab+"		in=new Object[1];");
                                out.println(btab+"		in[0]=context.getMessage(\""+in+"\").getContent();");
                                out.println(btab+"	}");
                                out.println(btab+"}");
                            }
                        }
                        else {
                            String in=bir.getInput()[0].getVariable();
                            out.println(btab+"if(context.getVariable(\""+in+"\")!=null && context.getVariable(\""+in+"\").getContent()!=null) {");
                            out.println(btab+"	notNull=true;");
                            out.println(btab+"	if(context.getVariable(\""+in+"\").getContent() instanceof Object [])");
                            out.println(btab+"		in=(Object []) context.getVariable(\""+in+"\").getContent();");
                            out.println(btab+"	else {");
                            out.println(btab+"		in=new Object[1];");
                            out.println(btab+"		in[0]=context.getVariable(\""+in+"\").getContent();");
                            out.println(btab+"	}");
                            out.println(btab+"}");
                        }
                    }
                    else {
                            // Several inputs each fill their own slot, which stays null when the
                            // message or variable is missing; notNull becomes true as soon as any
                            // slot is filled.
                            Value [] mn=bir.getInput();
                            out.println(btab+"in=new Object["+mn.length+"];");
                            for(int j=0;j<mn.length;j++) {
                                String mt=mn[j].getMessageType();
                                boolean variable=mn[j].getVariable()!=null;
                                if(variable==false) {
                                        if(mt!=null && mt.equals("content")==false) {
                                                out.println(btab+"if(context.getMessage(\""+mn[j].getMessage()+"\")!=null && context.getMessage(\""+mn[j].getMessage()+"\").getProperties()!=null) {");
                                                out.println(btab+"	notNull=true;");
                                                out.println(btab+"	in["+j+"]=context.getMessage(\""+mn[j].getMessage()+"\").getProperties();");
                                                out.println(btab+"}");
                                        }
                                        else {
                                                out.println(btab+"if(context.getMessage(\""+mn[j].getMessage()+"\")!=null && context.getMessage(\""+mn[j].getMessage()+"\").getContent()!=null) {");
                                                out.println(btab+"	notNull=true;");
                                                out.println(btab+"	in["+j+"]=context.getMessage(\""+mn[j].getMessage()+"\").getContent();");
                                                out.println(btab+"}");
                                        }
                                }
                                else {
                                    out.println(btab+"if(context.getVariable(\""+mn[j].getVariable()+"\")!=null && context.getVariable(\""+mn[j].getVariable()+"\").getContent()!=null) {");
                                    out.println(btab+"	notNull=true;");
                                    out.println(btab+"	in["+j+"]=context.getVariable(\""+mn[j].getVariable()+"\").getContent();");
                                    out.println(btab+"}");
                                }
                            }
                    }
                    String ret=null;
                    // Output message name. Its first letter is capitalized for the generated class
                    // name, e.g. result gives the suffix Result, so it must be non-empty.
                    ret=bir.getOutput().getMessage();
                    
                    // The transform runs only when at least one input was found. Its result
                    // replaces the BI message content, which is then passed to context.updateBI.
                    out.println(btab+"if(notNull==true) {");
                    out.println(btab+"	NormalizedMessage nm="+
                        "context.getBIMessage(\""+ret+"\",\""+
                        "java:"+GenUtility.toJavaName(proc.getName())+"."+
                            Character.toUpperCase(ret.charAt(0))+ret.substring(1)+"\");");
                    out.println(btab+"	Object out=nm.getContent();");
                    // Bit 2 of stderrTrace turns on dumping of the transform's inputs and output.
                    out.println(btab+"	if((stderrTrace&2)==2) {");
                    out.println(btab+"		for(int count=0;count<in.length;count++)");
                    out.println(btab+"			System.err.println(\"transfo-bi-in-\"+count+\"=\"+"+
                        "objectToString(in[count]));");
                    out.println(btab+"	}");
                    out.println(btab+"	out=transformer.transform(in,out);");
                    out.println(btab+"	nm.setContent(out);");
                    out.println(btab+"	if((stderrTrace&2)==2)");
                    out.println(btab+"		System.err.println(\"transfo-bi-out=\"+"+
                        "objectToString(out));");
                    out.println(btab+"	context.updateBI(nm);");
                    out.println(btab+"}");
                    out.println(xtab+"}");
                }
            }
        }
}
