/*
 * Traces a rethrow activity as an exec-re-throw element. The element holds its duration and either
 * the error text or, when no error was given, the status ignored.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

public class ExecReThrow extends Exec {

	String error;

	public void fill (int parentSeq, int mySeq, String actName, Throwable err)
	{
		if (contextSequence > mySeq)
		{
			skip = true;
		}// fi
		containerSequence = parentSeq;
		sequence = mySeq;
		name = actName;
		
		if (err == null)
		{
			status = "ignored";
		}
		else
		{
			error = TraceSession.errorToString (err);
		}// fi
	}// fill
	
	public void toXml (String indent, PrintWriter out)
		throws Exception
	{
		if (skip)
		{
			return;
		}//fi
		// Duration is taken at write time, from this record's timestamp to the moment toXml runs.
		duration = System.currentTimeMillis () - timestamp;
		out.println ("<exec-re-throw name=\""+name+"\">");
		commonToXml (indent, out);
		out.println (" <duration>" + duration + "</duration>");
		if (status != null)
		{
			out.println (" <status>" + status + "</status>");
		}// fi
		if (error != null)
		{
			out.println (" <error>\n"+error+" </error>");
		}// fi
		out.println ("</exec-re-throw>");
		
		out.flush ();
	}// toXml

}// ExecReThrow
