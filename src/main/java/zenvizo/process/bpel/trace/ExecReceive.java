/*
 * Traces a receive activity whose element may be written in two parts. The opening part, with
 * message name, port and operation, is written when the receive starts; the closing part, with
 * status, message and duration, is written once endFill has run. firstPartDone and allAvailable
 * decide which part toXml prints, and closed stops a second close. When the trace session already
 * holds a receive at the same sequence, fill takes its timestamp and id and treats the opening as
 * already written, so the existing element is continued.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.process.GenUtility;

public class ExecReceive extends Exec implements ExecAsync {

	String messageName;
	String port;
	String operation;
	String message;
	String rawMessage;
	String error;
	
	boolean async;
	boolean firstPartDone = false;
	boolean allAvailable = false;

	long passivated;
	long activated;

	public void fill (int parentSeq, int mySeq, String actName, String p, String op, 
			String msg, boolean asy)
	{
		if (contextSequence > mySeq)
		{
			skip = true;
		}// fi
		containerSequence = parentSeq;
		sequence = mySeq;
		name = actName;

		messageName = msg;
		port = p;
		operation = op;
		async = asy;
		
		// The session's container lookup by sequence is cast to ExecReceive, so that sequence must
		// hold a receive or nothing.
		ExecReceive saved = (ExecReceive) traceSession.getContainer (sequence);
		
		if (saved != null)
		{
			timestamp = saved.getTimestamp ();
			id = saved.getId ();
			firstPartDone = true;
		}// fi
	}// fill
	
	public void setMessageName (String val)
	{
		messageName = val;
	}// setMessageName

	public String getMessageName ()
	{
		return messageName;
	}// getMessageName

	public void setMessage (String val)
	{
		message = val;
	}// setMessage

	public String getMessage ()
	{
		return message;
	}// getMessage

	public void setRawMessage (String val)
	{
		rawMessage = val;
	}// setRawMessage

	public String getRawMessage ()
	{
		return rawMessage;
	}// getRawMessage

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
	
	public void setError (String val)
	{
		error = val;
	}// setError
	
	public String getError ()
	{
		return error;
	}// getError
	
	public void setAsync (boolean val)
	{
		async = val;
	}// setAsync
	
	public boolean getAsync ()
	{
		return async;
	}// getAsync

	public void setPassivated (String val)
	{
		passivated = GenUtility.parseTime (val);
	}// setPassivated
	
	public void setActivated (String val)
	{
		activated = GenUtility.parseTime (val);
	}// setActivated

	public void setFirstPartDone ()
	{
		firstPartDone = true;
	}// setFirstPartDone
	
	public void endFill (Object msg, Object raw)
	{
		// A null message means the wait ended without one and is traced as timedout. A Throwable
		// is traced as validation-failed, with its text as the error.
		if (msg == null)
		{
			status = "timedout";
		}
		else if (msg instanceof Throwable)
		{
			status = "validation-failed";
			error = msg.toString ();
		}
		else
		{
			message = traceSession.dataToXml (msg, "jb-message", " ");
			if (raw != null)
			{
				rawMessage = traceSession.dataToXml (raw, "jb-raw-message", " ");
			}// fi
			status = "message-received";
		}// fi
		
		// A positive passivation time replaces the start time, so duration then counts from
		// passivation to now. For example, passivated at 5000 and endFill at 5300 gives 300.
		long ts = traceSession.getPassivatedTime ();
		if (ts > 0)
		{
			// message arrived when process was passivated
			timestamp = ts;
		}// fi
		
		duration = System.currentTimeMillis () - timestamp;
		allAvailable = true;
	}// endFill
	
	public void toXml (String indent, PrintWriter out)
		throws Exception
	{
		if (skip || closed)
		{
			return;
		}//fi
		
		if (!firstPartDone)
		{
			out.println ("<exec-receive name=\""+name+"\">");
			commonToXml (indent, out);
			out.print (" <message-name>");
			out.print (TraceSession.toCdata (messageName));
			out.println ("</message-name>");
			out.println (" <port>" + port + "</port>");
			out.println (" <operation>" + operation + "</operation>");
			if (async)
			{
				out.println (" <async>true</async>");
			}// fi
			firstPartDone = true;
			
			out.flush ();
		}
		else if (allAvailable)
		{
			// Resetting firstPartDone and setting closed after the closing part means later toXml
			// calls print nothing.
			firstPartDone = false;
			
			out.println (" <status>" + status + "</status>");
			if (message != null)
			{
				out.print (message);
			}// fi
			if (rawMessage != null)
			{
				out.print (rawMessage);
			}// fi
			if (error != null)
			{
				out.println (" <error>"+error+"</error>");
			}// fi
			out.println (" <duration>" + duration + "</duration>");
			out.println ("</exec-receive>");
			
			out.flush ();
			
			closed = true;
		}// fi 
	}// toXml
	
	/**
	 * Writes only the closing part, with the given status and the time elapsed since timestamp,
	 * for a receive whose element is still open.
	 */
	public void complete (String status, PrintWriter out)
		throws Exception
	{
		if (closed)
		{
			return;
		}//fi
		
		duration = System.currentTimeMillis () - timestamp;
		out.println (" <status>" + status + "</status>");
		out.println (" <duration>" + duration + "</duration>");
		out.println ("</exec-receive>");
		
		out.flush ();
	}// complete
	
}// ExecReceive
