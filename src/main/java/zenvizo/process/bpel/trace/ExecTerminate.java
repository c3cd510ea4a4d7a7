/*
 * Traces a terminate activity as an exec-terminate element with its duration, measured from this
 * record's timestamp to the moment toXml writes it. Activities below the context sequence print
 * nothing.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

public class ExecTerminate extends Exec {

	public void fill (int parentSeq, int mySeq, String actName)
	{
		if (contextSequence > mySeq)
		{
			skip = true;
		}// fi
		containerSequence = parentSeq;
		sequence = mySeq;
		name = actName;
	}// fill
	
	public void toXml (String indent, PrintWriter out)
		throws Exception
	{
		if (skip)
		{
			return;
		}//fi
		
		duration = System.currentTimeMillis () - timestamp;
		
		out.println ("<exec-terminate name=\""+name+"\">");
		commonToXml (indent, out);
		out.println (" <duration>" + duration + "</duration>");
		out.println ("</exec-terminate>");
		
		out.flush ();
	}// toXml

}// ExecTerminate
