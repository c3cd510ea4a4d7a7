/*
 * Emits Java source for one wait step of a generated process class: the emitted execWait<sn>
 * method runs only when the process sequence equals this activity's sequence number, and ends by
 * incrementing it. When neither the process nor this activity is in memory, the emitted method
 * arms a timer and throws ExitException("async"), then on re-entry with timedout set it removes
 * the timer and moves on. Otherwise the emitted method computes a delay from the timeouts and
 * sleeps in the calling thread.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;

import zenvizo.process.ProcessGenerator;

public class Wait extends Activity {
    Timeout[] timeout;
    boolean inMemory;
    
    transient public long untilCondition;
    transient public long forCondition;
    
    public void setTimeout(Timeout[] val) { timeout=val; }
    public Timeout[] getTimeout() { return timeout; }
    
    public void setInMemory(boolean val) { inMemory=val; }
    public boolean getInMemory() { return inMemory; }
    
    /**
     * Returns the smallest nonzero until value among the timeouts, or 0 when the array is null or
     * every value is 0; for example, values 0, 5000 and 3000 give 3000. Each array element must be
     * non-null.
     */
    public long getUntilCondition() {
        if(timeout==null)
            return 0;
        long min=Long.MAX_VALUE;
        for(int i=0;i<timeout.length;i++) {
            if(timeout[i].getUntilCondition()!=0 && timeout[i].getUntilCondition()<min)
                min=timeout[i].getUntilCondition();
        }
        if(min==Long.MAX_VALUE)
            return 0;
        return min;
    }
    
    /**
     * Same rule as getUntilCondition, applied to the for values.
     */
    public long getForCondition() {
        if(timeout==null)
            return 0;
        long min=Long.MAX_VALUE;
        for(int i=0;i<timeout.length;i++) {
            if(timeout[i].getForCondition()!=0 && timeout[i].getForCondition()<min)
                min=timeout[i].getForCondition();
        }
        if(min==Long.MAX_VALUE)
            return 0;
        return min;
    }
    
    public void generate(PrintWriter out,Process process) throws Exception {
        int sn=getSequenceNumber();
        out.println();
        out.println("\t// Wait "+getName());
        out.println("\tvoid execWait"+sn+"() throws Exception {");        
        out.println("\t\tif(stderrTrace>0)");
        out.println("\t\t\tSystem.err.println(\"Execute "+getClass().getName()+" seq "+sn+", real seq \"+getSequence());");
        out.println("\t\tif(getSequence()!="+sn+")");
        out.println("\t\t\treturn;");

        
        // A commented-out wait emits a method that only advances the sequence; the early return
        // keeps the closing brace from being written twice.
        if(getCommentOut()) {
            out.println("\t\tboolean commentedOut=true;");
            out.println("\t\tif(commentedOut) {");
            out.println("\t\t\tincrementSequence();");
            out.println("\t\t\treturn;");
            out.println("\t\t}");
            out.println("\t}");
            return;
        }
        
        getTimeout();
        
        out.println("\t\tupdateReplay("+sn+");");
        int parentSeq=getParentActivitySequence();
        out.println("\t\tExecWait exec=null;");
        out.println("\t\tif(traceSession!=null)");
        out.println("\t\t\texec=(ExecWait) traceSession.createExecRecord(ExecWait.class,"+sn+");");
        
        // Persistent path: the first call arms the timer and exits, and the later call with
        // timedout true clears the flag and timer and falls through to incrementSequence.
        if(!process.getInMemory() && !getInMemory()) {
            out.println("\t\tif(timedout==true) {");
            out.println("\t\t\ttimedout=false;");
            out.println("\t\t\tremoveTimer("+sn+");");      
            out.println("\t\t\tif(exec!=null) {");
            out.println("\t\t\t\texec.fill("+parentSeq+", "+sn+", \""+getName()+"\", 0, true);");
            out.println("\t\t\t\texec.endFill();");
            out.println("\t\t\t\texec.toXml();");
            out.println("\t\t\t}");

            out.println("\t\t}");
            // Outside a flow, the start of the wait is recorded before the timer is armed; inside
            // a flow, no record is written at that point.
            if(!isInFlow()) {
               out.println("\t\telse {");
               out.println("\t\t\tif(exec!=null) {");
               out.println("\t\t\t\texec.fill("+parentSeq+", "+sn+", \""+getName()+"\", 0, true);");
               out.println("\t\t\t\texec.toXml();");
               out.println("\t\t\t}");
            } else {
               out.println("\t\telse {");
            }
            ProcessGenerator.setTimer(out,sn,false,false,"\t\t\t");
            out.println("\t\t\tthrow new ExitException(\"async\");");
            out.println("\t\t}");
        } else {
            computeWait(out,timeout,"\t\t");
            out.println("\t\tif(exec!=null) {");
            out.println("\t\t\texec.fill("+parentSeq+", "+sn+", \""+getName()+"\", to, false);");
            out.println("\t\t\texec.toXml();");
            out.println("\t\t}");
            // Sleep can end early when interrupted, so the remaining time is reduced by the real
            // elapsed time; for example, to=1000 with 600 ms slept leaves 400 for the next pass.
            out.println("\t\tdo {");   
            out.println("\t\t\ttry {");
            out.println("\t\t\t\tThread.sleep(to);");
            out.println("\t\t\t} catch (InterruptedException ix) {}");   
            out.println("\t\t\tto=to-(System.currentTimeMillis()-now);");
            out.println("\t\t\tnow=System.currentTimeMillis();");
            out.println("\t\t} while(to>0);");
            out.println("\t\tif(exec!=null) {");
            out.println("\t\t\texec.endFill();");
            out.println("\t\t\texec.toXml();");
            out.println("\t\t}");
        }
        
        out.println("\t\tincrementSequence();");
        out.println("\t}");
    }

    /**
     * Emits code that sets to to the smallest delay over all timeouts; for example, for=5000 and
     * until=now+2000 give to=2000.
     */
    void computeWait(PrintWriter out,Timeout [] to,String xtab) throws Exception {
        out.println(xtab+"long to=Long.MAX_VALUE;");
        out.println(xtab+"long now=System.currentTimeMillis();");
        // With no timeouts, a single one-hour for value is used.
        if(to==null) {
            to=new Timeout[1];
            to[0]=new Timeout();
            to[0].setForCondition(60*60*1000); //@todo One hour, not so good
        }
        for(int i=0;i<to.length;i++) {
            // A positive for value is a relative delay in milliseconds; otherwise the until value
            // is taken as an absolute millisecond time, and now is subtracted from it.
            if(to[i].getForCondition()>0) {
                out.println(xtab+"if("+to[i].getForCondition()+"L < to)");
                out.println(xtab+"\tto="+to[i].getForCondition()+"L;");
            } else {
                out.println(xtab+"if("+to[i].getUntilCondition()+"L-now < to)");
                out.println(xtab+"\tto="+to[i].getUntilCondition()+"L-now;");
            }
        }
        // An until time already in the past gives a negative delay, which is clamped to 0 so the
        // wait ends at once.
        out.println(xtab+"if(to<0)");
        out.println(xtab+"\tto=0;");
    }
}
