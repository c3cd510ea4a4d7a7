/*
 * Traces one invoke activity. fill records its place in the block tree, its port, operation and
 * argument; endFill records the reply or failure and the elapsed time; toXml writes an exec-invoke
 * element. Argument, result and raw message are kept as ready-made XML fragments from the trace
 * session and printed unchanged.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import javax.jms.Message;

public class ExecInvoke extends Exec {

	String argument;
	String result;
	String error;
	String port;
	String operation;
	String rawMessage;
	
	public void fill (int parentSeq, int mySeq, String actName, String p, String op, Object arg)
	{
		// An activity whose sequence lies below the context sequence is marked skipped, so toXml
		// writes nothing for it.
		if (contextSequence > mySeq)
		{
			skip = true;
		}// fi
		containerSequence = parentSeq;
		sequence = mySeq;
		name = actName;
		port = p;
		operation = op;
		
		if (arg != null)
		{
			argument = traceSession.dataToXml (arg, "jb-argument", " ");
		}// fi
	}// fill
	
	public void setPort (String val)
	{
		port = val;
	}// setPort

	public String getPort ()
	{
		return port;
	}// getPort
	
	public void setOperation (String val)
	{
		operation = val;
	}// setOperation

	public String getOperation ()
	{
		return operation;
	}// getOperation

	public void setArgument (String val)
	{
		argument = val;
	}// setArgument

	public String getArgument ()
	{
		return argument;
	}// getArgument

	public void setResult (String val)
	{
		result = val;
	}// setResult

	public String getResult ()
	{
		return result;
	}// getResult

	public void setRawMessage (String val)
	{
		rawMessage = val;
	}// setRawMessage

	public String getRawMessage ()
	{
		return rawMessage;
	}// getRawMessage

	public void endFill (Object res)
	{
		// A Throwable passed as the result is routed to the error branch. Any other value, null
		// included, is treated as the result.
		if (res != null && res instanceof Throwable)
		{
			endFill (null, (Throwable) res);
		}
		else
		{
			endFill (res, null);
		}// fi
	}// endFill
	
	public void endFill (Object res, Throwable err)
	{
		status = "ok";
		
		if (res != null)
		{
			// A JMS Message is stored as the raw message fragment instead of the result.
			if (res instanceof Message)
			{
				rawMessage = traceSession.dataToXml (res, "jb-raw-message", " ");
			}
			else
			{
				result = traceSession.dataToXml (res, "jb-result", " ");
			}// fi
		}// fi
		
		if (err != null)
		{
			status = "error";
			error = TraceSession.errorToString (err);
		}// fi
		
		// Duration runs from this record's timestamp to now, so endFill must be called as soon as
		// the invoke returns.
		duration = System.currentTimeMillis () - timestamp;
	}// endFill
	
	public void toXml (String indent, PrintWriter out)
		throws Exception
	{
		if (skip)
		{
			return;
		}//fi
		out.println ("<exec-invoke name=\""+name+"\">");
		commonToXml (indent, out);
		out.println (" <port>" + port + "</port>");
		out.println (" <operation>" + operation + "</operation>");
		
		if (argument != null)
		{
			out.print (argument);
		}// fi
		
		if (result != null)
		{
			out.print (result);
		}// fi

		if (rawMessage != null)
		{
			out.print (rawMessage);
		}// fi
		
		if (error != null)
		{
			out.println (" <error>");
			out.print (error);
			out.println (" </error>");
		}// fi
		
		out.println (" <status>" + status + "</status>");
		out.println (" <duration>" + duration + "</duration>");
		out.println ("</exec-invoke>");
		
		out.flush ();
	}// toXml

}// ExecInvoke
