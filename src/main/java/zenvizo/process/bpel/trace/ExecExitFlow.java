/*
 * Records the end of a flow activity from its matching enter record and writes it as an
 * exec-exit-flow element. fill copies identity from the enter record, computes the duration, and
 * marks the enter block complete unless the exit is skipped.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

public class ExecExitFlow extends ExecExitBlock {

    public void fill(ExecEnterFlow enter) {
        this.containerSequence = enter.getContainerSequence();
        this.id = enter.getId();
        this.sequence = enter.getSequence();
        this.name = enter.getName();
        this.maxSequence = enter.getMaxSequence();
        
        this.duration = timestamp - enter.getTimestamp();
        
        // A second exit for an already completed block is skipped, so each enter block is marked
        // complete at most once.
        if (enter.getSkipAll()) {
            skip = true;
        }
        if (enter.isBlockComplete()) {
	    skip = true;
	}
        status = "ok";
        if (!skip) {
            enter.setBlockComplete(true);    
        }
        
        
    }

    public void toXml(String indent, PrintWriter output) throws Exception {
	if (skip || async) return;
	// Any status other than ok or terminated passes the status, sequence and maxSequence to the
	// trace session's completeBlocks before the exit is written.
	if (!"ok".equals(status) &&
	    !"terminated".equals(status)) {
	    traceSession.completeBlocks(status, sequence, maxSequence);
	}
        output.println("<exec-exit-flow name=\"" + name + "\">");
        commonToXml(indent, output);
        output.println(" <status>" + status + "</status>");
        output.println(" <duration>" + duration + "</duration>");
	if(error != null) {
	    output.println(" <error>\n" + error + " </error>");
	}
        output.println("</exec-exit-flow>");
	output.flush();
    }
}
