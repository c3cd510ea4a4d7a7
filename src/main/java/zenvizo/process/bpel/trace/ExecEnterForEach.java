/*
 * Records entry into a for-each activity for the trace and writes it as an exec-enter-for-each XML
 * element. fill sets the sequence numbers and decides whether the record is skipped. A skipped
 * record reuses the id, timestamp and counter of an unfinished record already registered at the
 * same sequence; any other record registers itself with the trace session. toXml prints nothing
 * for a skipped record.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

/**
 * persistent state for the start of a for-each activity
 */
public class ExecEnterForEach extends ExecEnterBlock {

    String condition;
    String counterName;

    public void fill(int parentSeq, int mySeq, int maxSeq, String actName,
                     String cond, String countVal) {
        this.sequence = mySeq;
        this.containerSequence = parentSeq;
        this.maxSequence = maxSeq;
        this.name = actName;
        this.counterName = countVal;
        // Example: contextSequence 7 and mySeq 5 set skip; with maxSeq 9, skipAll stays false
        // because 7 is not above 10.
        if (contextSequence > mySeq) {
	    skip = true;
        }
        if (contextSequence > maxSequence + 1) {
            skipAll = true;
        }

        // The literal text "null" leaves condition null, so toXml omits the condition element.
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

    public void setCounterName(String val) { counterName = val; }
    public String getCounterName() { return counterName; }


    public void toXml(String indent, PrintWriter output) throws Exception {
	if (skip) return;
        output.println("<exec-enter-for-each name=\"" + name + "\">");
        commonToXml(indent, output);
        output.println(" <max-sequence>" + maxSequence + "</max-sequence>");
        if (condition != null) {
            output.println(" <condition>" + TraceSession.toCdata(condition) +
                           "</condition>");
        }
        output.println(" <counter-name>" + TraceSession.toCdata(counterName)
                       + "</counter-name>");
        output.println("</exec-enter-for-each>");
	output.flush();
    }
}
