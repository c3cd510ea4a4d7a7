/*
 * Records the exit of a while block and writes it as an exec-exit-while element with an ok status
 * and its duration. fill reads identity and the entry timestamp from the entry record and must run
 * first. An exit whose entry is already complete or set to skip all prints nothing.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

public class ExecExitWhile extends ExecExitBlock {

	public void fill (ExecEnterWhile enter)
	{
		containerSequence = enter.getContainerSequence ();
		id = enter.getId ();
		sequence = enter.getSequence ();
		name = enter.getName ();
		maxSequence = enter.getMaxSequence ();
		duration = timestamp - enter.getTimestamp ();
		
		if (enter.getSkipAll ())
		{
			skip = true;
		}// fi
		
		if (enter.isBlockComplete ())
		{
			skip = true;
		}// fi
		
		status = "ok";
		if (!skip && !async)
		{
			enter.setBlockComplete (true);
		}//fi
	}// fill

	public void toXml (String indent, PrintWriter out)
		throws Exception
	{
		if (skip || async)
		{
			return;
		}//fi
	
		out.println ("<exec-exit-while name=\""+ name + "\">");
		commonToXml(indent, out);
		out.println (" <status>"+ status + "</status>");
		out.println (" <duration>"+ duration + "</duration>");
		out.println ("</exec-exit-while>");
		
		out.flush ();
	}// toXml
}// ExecExitWhile
