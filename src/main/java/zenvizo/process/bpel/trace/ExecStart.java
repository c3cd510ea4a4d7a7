/*
 * Records the start of a process session as an exec-start element. fill reads the process name and
 * session id from the dispatcher and the serialization UID of the process engine class as hex. It
 * also takes the trigger kind and the optional trigger value and message, then stamps the current
 * time.
 */
package zenvizo.process.bpel.trace;

import java.io.ObjectStreamClass;
import java.io.PrintWriter;

import zenvizo.util.HexaBytes;

public class ExecStart extends Exec {

	/**
	 * Trigger kinds, each an index into trgNames, so TIMER maps to timer and REPLAY to replay.
	 */
	public static final int TIMER = 0;
	public static final int MESSAGE = 1;
	public static final int USER = 2;
	public static final int REPLAY = 3;

	final static String[] trgNames = new String[] {"timer", "message", "user", "replay"};

	String process;
	int version = 1;
	String sessionId;
	String serialUid;
	String trigger;
	String triggerValue;
	String triggerMessage;
	
	public void fill (int trg, String tv, Object data)
	{
		process = traceSession.getDispatcher ().getProcessName ();
		sessionId = traceSession.getDispatcher ().getSessionId ();
		// ObjectStreamClass.lookup returns null for a class that is not Serializable, so the
		// engine class must implement Serializable for the next line to work.
		ObjectStreamClass osc = ObjectStreamClass.lookup (
			traceSession.getProcessEngine ().getClass ());
		serialUid = HexaBytes.toHexa (osc.getSerialVersionUID ());
		// trg must be between 0 and 3, otherwise the array lookup throws
		// ArrayIndexOutOfBoundsException.
		trigger = trgNames [trg];
		triggerValue = tv;
		if (data != null)
		{
			triggerMessage  = traceSession.dataToXml (data, "trigger-message", " ");
		}// fi
		
		timestamp = System.currentTimeMillis ();
	}// fill
	
	public void setProcess (String val)
	{
		process = val;
	}// setProcess
	
	public void setSessionId (String val)
	{
		sessionId = val;
	}// setSessionId
	
	public String getSessionId ()
	{
		return sessionId;
	}// getSessionId
	
	public void setSerialUid (String val)
	{
		serialUid = val;
	}// setSerialUid
	
	public String getSerialUid ()
	{
		return serialUid;
	}// getSerialUid
	
	public void setVersion (int val)
	{
		version = val;
	}// setVersion
	public void setTrigger (String val)
	{
		trigger = val;
	}// setTrigger
	public void setTriggerValue (String val)
	{
		triggerValue = val;
	}// setTriggerValue
	
	public void toXml (String indent, PrintWriter out)
		throws Exception
	{
		out.println ("<exec-start>");
		out.println (" <process>" + process + "</process>");
		out.println (" <version>" + version + "</version>");
		out.println (" <session-id>" + sessionId + "</session-id>");
		out.println (" <serial-uid>" + serialUid + "</serial-uid>");
		out.println (" <date>" + formatDate() + "</date>");
		out.println (" <trigger>"+trigger+"</trigger>");
		if (triggerValue != null)
		{
			out.println (" <trigger-value>"+triggerValue+"</trigger-value>");
		}// fi

		if (triggerMessage != null)
		{
			out.print (triggerMessage);
		}// fi
		out.println ("</exec-start>");
		
		out.flush ();
	}// toXml
	
}// ExecStart
