/*
 * Records the end of a for-each activity from its enter record and writes it as an
 * exec-exit-for-each element with status and duration. fill copies identity fields and takes the
 * duration as this record's timestamp minus the enter timestamp. The exit is skipped when the
 * enter record was skipAll or already complete.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

public class ExecExitForEach extends ExecExitBlock {

    public void fill(ExecEnterForEach enter) {
        this.containerSequence = enter.getContainerSequence();
        this.id = enter.getId();
        this.sequence = enter.getSequence();
        this.name = enter.getName();
        this.maxSequence = enter.getMaxSequence();
        
        this.duration = timestamp - enter.getTimestamp();
        
        if (enter.getSkipAll()) {
            skip = true;
        }
        if (enter.isBlockComplete()) {
            skip = true;
        }
        status = "ok";
        // Only a written, non-async exit marks the enter block complete.
        if (!skip && !async) {
            enter.setBlockComplete(true);
        }
        
    }

    public void toXml(String indent, PrintWriter output) throws Exception {
	if (skip || async) return;
        output.println("<exec-exit-for-each name=\"" + name + "\">");
        commonToXml(indent, output);
        output.println(" <status>" + status + "</status>");
        output.println(" <duration>" + duration + "</duration>");
        output.println("</exec-exit-for-each>");
	output.flush();
    }
}
