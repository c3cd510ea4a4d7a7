/*
 * Traces a pick activity in two halves that together make one exec-enter-pick element. fill
 * records the message names, the optional time limit and the skip flags. It marks the opening as
 * already written when an unclosed record exists at the same sequence. endFill later records the
 * outcome and duration. Successive toXml calls print first the opening, then, once endFill has
 * run, the status and closing tag, while complete closes the element directly with a given status.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.process.GenUtility;
import zenvizo.process.ProcessTimeoutException;
import zenvizo.process.TimedActivity;

/**
 * state of the start of a pick activity
 */
public class ExecEnterPick extends ExecEnterBlock
implements ExecAsync {

    String [] messageName;
    String message;
    String rawMessage;
    String error;
    /**
     * firstPartDone is true once the opening tag is out, so the next toXml call writes the closing
     * half instead.
     */
    boolean firstPartDone = false;
    boolean allAvailable = false;
    long passivated;
    long activated;
    String untilLimit;
    

    public void fill(int parentSeq, int mySeq, int maxSeq, String actName,
		     String [] msg) {
        
        if (contextSequence > mySeq) {
	    skip = true;
        }

        containerSequence = parentSeq;
        sequence = mySeq;
	name = actName;
        messageName = msg;

        // A limit of zero or less leaves untilLimit null, and no until-limit element is written.
        TimedActivity tp = engine.getProcessContext().getTimedActivity(mySeq);
        if (tp != null && tp.getLimit() > 0) {
            long until = tp.getLimit();
            untilLimit = GenUtility.formatTime(until);
        }

        maxSequence = maxSeq;

	if (contextSequence > maxSeq +1) {
	    skipAll = true;
	}

	// Unlike the other enter records, this one does not register itself with the trace session in
	// fill.
	ExecEnterPick saved = null;
	if(!skipAll) {
	    saved = (ExecEnterPick)traceSession.getContainer(sequence);
	}
	if (saved != null && !saved.getClosed()) {
	    this.timestamp = saved.getTimestamp();
	    this.id = saved.getId();
	    this.firstPartDone = true;
	}
    }

    public void setMessageName(String [] val) { messageName = val; }
    public String [] getMessageName() { return messageName; }

    public void setMessage(String val) { message = val; }
    public String getMessage() { return message; }

    public void setRawMessage(String val) { rawMessage = val; }
    public String getRawMessage() { return rawMessage; }

    public void setError(String val) { error = val; }
    public String getError() { return error; }

    public void setPassivated (String val) {
	passivated = GenUtility.parseTime(val);
    }
    public void setActivated (String val) {
	activated = GenUtility.parseTime(val);
    }

    public void endFill(Object msg, Object raw) {
	if (msg != null) {
	    // The timeout type is tested before the general Throwable branch so a timeout is reported
	    // as timedout, not faulted; a null msg also counts as timedout.
	    if (msg instanceof ProcessTimeoutException) {
		status = "timedout";
	    } else if (msg instanceof Throwable) {
		status = "faulted";
	    } else {
		this.message =
		    traceSession.dataToXml(msg, "jb-message", " ");
		if (raw != null) {
		    this.rawMessage =
			traceSession.dataToXml(raw, "jb-raw-message", " ");
		}
		status = "message-received";
	    }
	} else {
	    status = "timedout";
	}
	// Example: a timestamp of 1000 and a clock of 1450 give a duration of 450 milliseconds.
	duration = System.currentTimeMillis()
	    - timestamp;
	allAvailable = true;
    }

    public void toXml(String indent, PrintWriter output)
	throws Exception 
    {
	if (skip) return;
	if(!firstPartDone) {
	    output.println("<exec-enter-pick name=\"" + name + "\">");
	    commonToXml(indent, output);
	    for (int i = 0; i < messageName.length; i++) {
		output.print(" <message-name>");
		output.print(TraceSession.toCdata(messageName[i]));
		output.println("</message-name>");
	    }
	    if (untilLimit != null) {
		output.println(" <until-limit>" + untilLimit + "</until-limit>");
	    }
	    firstPartDone = true;
	    output.flush();
	} else if (allAvailable) {
	    firstPartDone = false;
	    output.println(" <status>" + status + "</status>"); 
	    if (message != null) {
		output.print(message);
	    }
	    if (rawMessage != null) {
		output.print(rawMessage);
	    }
	    if (error != null) {
		output.println(" <error>" + error +"</error>");
	    }
	    output.println(" <duration>" + duration + "</duration>");
	    output.println("</exec-enter-pick>");
	    output.flush();
	    closed = true;
	}
    }

    public void complete(String status, PrintWriter output)
	throws Exception
    {
	// closed guards against writing the closing tag twice when toXml has already closed the
	// element.
	if (closed) return;

	duration = System.currentTimeMillis() - timestamp;

	output.println(" <status>" + status + "</status>"); 
	output.println(" <duration>" + duration + "</duration>");

	output.println("</exec-enter-pick>");
	output.flush();
	closed = true;
    }
}
