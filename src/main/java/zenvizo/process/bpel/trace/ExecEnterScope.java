/*
 * Records entry into a scope, including an optional time limit, written as an exec-enter-scope
 * element. fill looks up the timed activity for the scope's sequence and sets the skip flags. It
 * then either resumes an unfinished record at the same sequence by copying its id and timestamp or
 * registers itself with the trace session.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.process.GenUtility;
import zenvizo.process.TimedActivity;

public class ExecEnterScope extends ExecEnterBlock {

    String untilLimit;

    public void fill(int parentSeq, int mySeq, int maxSeq, String scopeName) {
        this.sequence = mySeq;
        this.containerSequence = parentSeq;
        this.maxSequence = maxSeq;
        this.name = scopeName;
        
        TimedActivity tp = engine.getProcessContext().getTimedActivity(mySeq);
        // Only a positive limit is formatted; otherwise untilLimit stays null and toXml leaves out
        // the until-limit element.
        if (tp != null && tp.getLimit() > 0) {
            long until = tp.getLimit();
            untilLimit = GenUtility.formatTime(until);
        }

        
        if (contextSequence > mySeq) {
	    skip = true;
        }

        if (contextSequence > maxSequence + 1) {
            skipAll = true;
        }
        ExecEnterScope saved = null;
        // The saved record is looked up only when this one is skipped.
        if (skip) {
            saved = (ExecEnterScope) traceSession.getContainer(sequence);
        }
        if (saved != null && !saved.isBlockComplete()) {
	    this.timestamp = saved.getTimestamp();
            this.id = saved.getId();
        } else {
            traceSession.addContainer(sequence, this);
        }
    }

    public void setUntilLimit(String val) { untilLimit = val; }
    
    public void toXml(String indent, PrintWriter output) throws Exception {
        if (skip) return;
        output.println("<exec-enter-scope name=\"" + name + "\">");
        commonToXml(indent, output);
        output.println(" <max-sequence>" + maxSequence + "</max-sequence>");

        if (untilLimit != null) {
            output.println(" <until-limit>" + untilLimit + "</until-limit>");
        }   
        output.println("</exec-enter-scope>");
	output.flush();
    }
}
