/*
 * Records entry into a named sequence: fill sets its positions, marks it skipped when
 * contextSequence is past it, and either takes an incomplete saved container's timestamp and id or
 * registers itself in traceSession.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

public class ExecEnterSequence extends ExecEnterBlock {

    /**
     * Hides the inherited field of the same name, so fill sets both copies.
     */
    boolean skipAll;

    public void fill(int parentSeq, int mySeq, int maxSeq, String seqName) {
        this.sequence = mySeq;
        this.containerSequence = parentSeq;
        this.maxSequence = maxSeq;
        this.name = seqName;

        if (contextSequence > mySeq) {
	    skip = true;
        }
        // With maxSeq 3, a contextSequence of 5 sets skipAll, while 4 only sets skip when mySeq is
        // below 4.
        if (contextSequence > maxSequence + 1) {
            skipAll = true;
            super.skipAll = true;
        }
        ExecEnterBlock saved = null;
        if (skip) {
            saved = (ExecEnterBlock) traceSession.getContainer(sequence);
        }
        // When not skipped, saved stays null, so this entry is registered under its sequence.
        if (saved != null && !saved.isBlockComplete()) {
	    this.timestamp = saved.getTimestamp();
            this.id = saved.getId();
        } else {
            traceSession.addContainer(sequence, this);
        }
    }

    public void toXml(String indent, PrintWriter output) throws Exception {
	if (skip) return;
        output.println("<exec-enter-sequence name=\"" + name + "\">");
        commonToXml(indent, output);
        output.println(" <max-sequence>" + maxSequence + "</max-sequence>");
        output.println("</exec-enter-sequence>");
	output.flush();
    }
}
