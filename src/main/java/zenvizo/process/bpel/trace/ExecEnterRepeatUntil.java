/*
 * Records entry into a repeat-until activity and its condition, written as an
 * exec-enter-repeat-until element. fill sets sequence numbers and skip flags. A skipped record
 * resumes an unfinished record at the same sequence by copying its timestamp, id and counter; any
 * other record registers itself with the trace session.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

/**
 * persistent state for the start of a repeat-until activity
 */
public class ExecEnterRepeatUntil extends ExecEnterBlock {

    String condition;

    public void fill(int parentSeq, int mySeq, int maxSeq, String actName,
                     String cond) {
        this.sequence = mySeq;
        this.containerSequence = parentSeq;
        this.maxSequence = maxSeq;
        this.name = actName;
        // A record whose sequence lies behind contextSequence is skipped and toXml writes nothing
        // for it; skipAll needs contextSequence beyond maxSequence plus one.
        if (contextSequence > mySeq) {
	    skip = true;
        }
        if (contextSequence > maxSequence + 1) {
            skipAll = true;
        }

        // The literal text "null" is not stored as the condition.
        if (!"null".equals(cond)) {
            condition = cond;
        }

        ExecEnterBlock saved = null;
        if (skip) {
            saved = (ExecEnterBlock) traceSession.getContainer(sequence);
        }
        if (saved != null && !saved.isBlockComplete()) {
	    this.timestamp = saved.getTimestamp();
            this.id = saved.getId();
            this.counter = saved.getCounter();
        } else {
            traceSession.addContainer(sequence, this);
        }
    }

    public void setCondition(String val) { condition = val; }
    public String getCondition() { return condition; }


    public void toXml(String indent, PrintWriter output) throws Exception {
	if (skip) return;
        output.println("<exec-enter-repeat-until name=\"" + name + "\">");
        commonToXml(indent, output);
        output.println(" <max-sequence>" + maxSequence + "</max-sequence>");
        output.println(" <condition>" + TraceSession.toCdata(condition) + "</condition>");
        output.println("</exec-enter-repeat-until>");
	output.flush();
    }
}
