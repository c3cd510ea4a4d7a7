/*
 * Records the end of a traced process run and writes its closing XML. fill captures the error
 * text, timestamp, duration and status. When a process context is available, it also captures XML
 * for the Environment message and, for terminated runs, the reply message that Environment names.
 * toXml writes exec-end, closes the enclosing exec-process element, flushes and closes the trace
 * session. It therefore has to be the last record written.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.process.NormalizedMessage;
import zenvizo.process.ProcessContext;
import zenvizo.record.cci.DomMappedRecord;

/**
 * Trace class for process termination
 */

public class ExecEnd extends Exec
{
  String error;
  String environment;
  String reply;
  
  /**
   * Fill ExecEnd object
   */
   
  public void fill(Throwable executionError)
  {
    error=TraceSession.errorToString(executionError);
    timestamp=System.currentTimeMillis();
    // Duration is measured from the trace session's creation and stays unset without a session.
    if(traceSession!=null)
      duration=timestamp-traceSession.getCreationTime();
    status="terminated";
    // Without an engine context, status stays "terminated" unless there was an error, in which
    // case it becomes "faulted".
    if(engine!=null && engine.getProcessContext()!=null)
    {
      ProcessContext ctx=engine.getProcessContext();
      // Note, we may not be in ACTIVE state; maybe terminated or faulted?
      status=ctx.getStateString();
      NormalizedMessage env=ctx.getMessage("Environment");
      if(env!=null)
      {
        environment=traceSession.dataToXml(env.getContent(), null, " ");
        // A reply is captured only for runs that ended in the terminated state.
        if("terminated".equals(status))
        {
          DomMappedRecord rec=(DomMappedRecord) env.getContent();
          // The Environment record's output-message-name field names the message holding the
          // process reply.
          String retName=(String) rec.getFirstValue("output-message-name");
          if(retName!=null)
          {
            NormalizedMessage ret=ctx.getMessage(retName);
            if(ret!=null)
              reply=traceSession.dataToXml(ret, "jb-reply", " ");
          }
        }
      }
    }
    else if(error!=null)
      status="faulted";
  }

  /**
   * Method to set error string
   */
   
  public void setError(String val)
  {
    error=val;
  }

  /**
   * Method to set environment
   */
   
  public void setEnvironment(String val)
  {
    environment=val;
  }

  /**
   * Convert to XML format
   */

  public void toXml(String indent, PrintWriter output) throws Exception
  {
    output.println("<exec-end>");
    output.println(" <date>"+formatDate()+"</date>");
    output.println(" <duration>"+duration+"</duration>");
    output.println(" <status>"+status+"</status>");
    if(error!=null)
    {
      // The error text is written on its own lines between the tags.
      output.println(" <error>\n"+error+" </error>");
    }
    if(environment!=null)
      output.print(environment);
    if(reply!=null)
      output.print(reply);
    output.println("</exec-end>");
    // Also closes the enclosing exec-process element and the session, so nothing can be traced
    // after this.
    output.println("</exec-process>");
    output.flush();
    traceSession.close();
  }  
}
