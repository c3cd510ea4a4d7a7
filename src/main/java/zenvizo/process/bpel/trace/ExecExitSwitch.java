/*
 * Records the exit of a switch block and writes it as an exec-exit-switch element with its status
 * and duration. fill reads identity and the entry timestamp from the entry record, sets status to
 * ok and marks the entry complete unless the exit is skipped. Because fill sets no error and only
 * ok, the element carries no error child and skips completeBlocks unless those fields are changed
 * after fill.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

public class ExecExitSwitch extends ExecExitBlock {

	public void fill (ExecEnterSwitch enter)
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
		if (!skip)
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
	
		if (("ok".equals (status) || "terminated".equals (status)))
		{
			// nothing to do
		}
		else
		{
			traceSession.completeBlocks (status, sequence, maxSequence);
		}// fi

		out.println ("<exec-exit-switch name=\""+ name + "\">");
		commonToXml(indent, out);
		out.println (" <status>"+status+"</status>");
		out.println (" <duration>"+duration+"</duration>");
		if (error != null)
		{
			out.println (" <error>\n"+error+" </error>");
		}//fi
		out.println ("</exec-exit-switch>");
		
		out.flush ();
	}// toXml
}// ExecExitSwitch
