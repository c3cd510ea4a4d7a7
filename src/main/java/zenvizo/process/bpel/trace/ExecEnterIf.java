/*
 * Records entry into an if activity, with its condition and the boolean it evaluated to, and
 * writes it as an exec-enter-if element. fill sets sequence numbers and skip flags, then either
 * copies id and timestamp from an unfinished record registered at the same sequence or registers
 * itself. A skipped record prints nothing.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.convert.CharEntity;

/**
 * persistent state for an if activity
 */
public class ExecEnterIf extends ExecEnterBlock {

    String condition;
    boolean conditionValue;

    public void fill(int parentSeq, int mySeq, int maxSeq, String ifName,
                     String cond, boolean condVal) {
        this.sequence = mySeq;
        this.containerSequence = parentSeq;
        this.maxSequence = maxSeq;
        this.name = ifName;
        if (contextSequence > mySeq) {
	    skip = true;
        }
        if (contextSequence > maxSequence + 1) {
            skipAll = true;
        }

        // The literal text "null" leaves condition null, and then toXml writes neither the
        // condition nor its value.
        if (!"null".equals(cond)) {
            condition = cond;
        }
	conditionValue = condVal;

        ExecEnterIf saved = null;
        if (skip) {
            saved = (ExecEnterIf)traceSession.getContainer(sequence);
        }
        if (saved != null && !saved.isBlockComplete()) {
	    this.timestamp = saved.getTimestamp();
            this.id = saved.getId();
        } else {
            traceSession.addContainer(sequence, this);
        }
    }

    public void setCondition(String val) { condition = val; }
    public String getCondition() { return condition; }

    public void setConditionValue(boolean val) { conditionValue = val; }
    public boolean getConditionValue() { return conditionValue; }


    public void toXml(String indent, PrintWriter output) throws Exception {
	if (skip) return;
	// conv renders the boolean condition value as text for the condition-value element.
	CharEntity conv = new CharEntity();
        output.println("<exec-enter-if name=\"" + name + "\">");
        commonToXml(indent, output);
        output.println(" <max-sequence>" + maxSequence + "</max-sequence>");
        if (condition != null) {
            output.println(" <condition>" + TraceSession.toCdata(condition) + "</condition>"); 
            output.println(" <condition-value>" + conv.convert(conditionValue) + "</condition-value>"); 
	    // A false condition value marks the branch as ignored, matching the ignored status
	    // ExecExitIf reports for it.
	    if (!conditionValue) {
		output.println(" <status>ignored</status>"); 
	    }
        }
        output.println("</exec-enter-if>");
	output.flush();
    }
}
