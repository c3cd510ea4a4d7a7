/*
 * Records entry into a switch, with the condition of the chosen branch and the start sequences of
 * its branches, written as an exec-enter-switch element. Unlike the other enter records, fill does
 * not compare sequences against contextSequence to decide skip. It marks the record skipped
 * whenever an unfinished switch is already registered at the same sequence, taking over its id and
 * timestamp, and otherwise registers itself.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

public class ExecEnterSwitch extends ExecEnterBlock {

    String condition;
    String executing;
    int [] startBranchSequence;

    public void fill(int parentSeq, int mySeq, int maxSeq, String ifName,
                     String cond, int [] startBranchSeq) {
        this.sequence = mySeq;
        this.containerSequence = parentSeq;
        this.maxSequence = maxSeq;
        this.name = ifName;
        if (contextSequence > maxSequence + 1) {
            skipAll = true;
        }
        // A non-null condition means a branch was chosen; null means the otherwise branch runs,
        // and the condition element is then omitted.
        if (cond != null) {
            condition = cond;
            executing = "branch";
        } else {
            executing = "otherwise";
        }
        startBranchSequence = startBranchSeq;

        ExecEnterSwitch saved = 
	    (ExecEnterSwitch)traceSession.getContainer(sequence);
        if (saved != null && !saved.isBlockComplete()) {
	    skip = true;
	    this.timestamp = saved.getTimestamp();
            this.id = saved.getId();
        } else {
            traceSession.addContainer(sequence, this);
        }
    }

    public void setCondition(String val) { condition = val; }
    public String getCondition() { return condition; }

    public void setExecuting(String val) { executing = val; }
    public String getExecuting() { return executing; }

    public void setStartBranchSequence(int [] val) { startBranchSequence = val; }
    public int [] getStartBranchSequence() { return startBranchSequence; }


    public void toXml(String indent, PrintWriter output) throws Exception {
	if (skip) return;
        output.println("<exec-enter-switch name=\"" + name + "\">");
        commonToXml(indent, output);
        output.println(" <max-sequence>" + maxSequence + "</max-sequence>");
        if (condition != null) {
            output.println(" <condition>" + TraceSession.toCdata(condition) + "</condition>"); 
        }
        // Each branch start sequence becomes its own element; a null array writes none.
        if (startBranchSequence != null) {
	    for (int i = 0; i < startBranchSequence.length; i++) {
		output.println(" <start-branch-sequence>" + startBranchSequence[i] + "</start-branch-sequence>"); 
	    }
        }
        output.println(" <executing>" + executing + "</executing>");
        output.println("</exec-enter-switch>");
	output.flush();

    }
}
