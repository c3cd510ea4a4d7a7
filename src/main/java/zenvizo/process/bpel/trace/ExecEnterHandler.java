/*
 * Records entry into a fault, compensation or alarm handler and writes it as an exec-enter-handler
 * element. fill sets sequence numbers and skip flags, takes over id and timestamp from an
 * unfinished record at the same sequence or else registers itself, then classifies the handler
 * from err. toXml asks the trace session to complete blocks with the handler type before printing.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

public class ExecEnterHandler extends ExecEnterBlock {

    String error;
    String type;

    public void fill(int parentSeq, int mySeq, int maxSeq, String ifName, Object err) {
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
        ExecEnterBlock saved = null;
        if (skip) {
            saved = (ExecEnterBlock) traceSession.getContainer(sequence);
        }
        if (saved != null && !saved.isBlockComplete()) {
            this.timestamp = saved.getTimestamp();
            this.id = saved.getId();
        } else {
            traceSession.addContainer(sequence, this);
        }
	// A Throwable gives type fault with its text as error, any other non-null object gives
	// compensation, and null gives alarm.
	if (err != null) {
	    if (err instanceof Throwable) {
		error = TraceSession.errorToString((Throwable)err);
		type = "fault";
	    } else {
		type = "compensation";
	    }
	} else {
	    type = "alarm";
	}
    }

    /**
     * Setting an error also forces the type to fault.
     */
    public void setError(String val) { type = "fault"; error = val; }
    public String getError() { return error; }

    public void setType(String val) { type = val; }
    public String getType() { return type; }

    public void toXml(String indent, PrintWriter output) throws Exception {
        if (skip)
            return;

	String stat = type == "alarm"?"timedout":"fault";
	traceSession.completeBlocks(type, containerSequence, sequence);

        output.println("<exec-enter-handler name=\"" + name + "\">");
	output.println(" <type>" + type + "</type>");
        commonToXml(indent, output);
        output.println(" <max-sequence>" + maxSequence + "</max-sequence>");
        if (error != null) {
            output.println(" <error>\n" + error + " </error>");
        }
        output.println("</exec-enter-handler>");
	output.flush();
    }
}
