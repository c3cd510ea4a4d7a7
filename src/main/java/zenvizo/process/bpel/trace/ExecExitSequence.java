/*
 * Records the exit of a sequence block and writes it as an exec-exit-sequence element. fill must
 * run before toXml: it copies the entry's identity, measures duration from the entry timestamp to
 * this record's own timestamp, and maps the error to a status. toXml prints nothing for a skipped
 * or async exit.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.process.ExitException;
import zenvizo.process.ProcessTimeoutException;

public class ExecExitSequence extends ExecExitBlock {

	public void fill (ExecEnterSequence enter, Throwable err)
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
		if (err != null)
		{
			if (err instanceof ExitException)
			{
				if ("terminate".equals (err.getMessage ()))
				{
					status = "user-terminated";
				}
				else
				{
					async = true;
				}// fi
			}
			else
			{
				if (err instanceof ProcessTimeoutException)
				{
					status = "timedout";
				}
				else
				{
					status = "faulted";
				}//fi
			
				error  = TraceSession.errorToString (err);
			}
		}
		else if (sequence == 0)
		{
			status = "terminated";
		}//fi
		
		// Marking the entry complete makes any later exit built from the same entry skip itself,
		// so each block is written closed once. An async exit leaves the entry unmarked.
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
	
		if (!"ok".equals (status)) 
		{
			traceSession.completeBlocks (status, sequence, maxSequence);
		}// fi

		out.println ("<exec-exit-sequence name=\""+ name + "\">");
		commonToXml(indent, out);
		out.println (" <status>"+status+"</status>");
		out.println (" <duration>"+duration+"</duration>");
		if (error != null)
		{
			out.println (" <error>\n"+error+" </error>");
		}//fi
		out.println ("</exec-exit-sequence>");
		
		out.flush ();
	}// toXml
}// ExecExitSequence
