package zenvizo.process.bpel.trace;

import java.io.PrintWriter;
import java.util.HashMap;

import zenvizo.process.bpel.Value;

/**
 * Trace class for BPEL assign activity
 */

public class ExecAssign extends Exec
{
  Value in;
  Value out;
  String from;
  String to;
  boolean iterate;
  String result;
  
  /**
   * Fill ExecAssign object
   */
   
  public void fill(int parentSeq, int mySeq, String actName, boolean it, Value i, Value o)
  {
    if(contextSequence>mySeq)
      skip=true; // Forward replaying
    containerSequence=parentSeq;
    sequence=mySeq;
    name=actName;
    iterate=it;
    in=i;
    out=o;
    if(in!=null && in.getConstant()!=null)
    {
      HashMap extra=new HashMap();
      extra.put("constant", "");
      from=traceSession.dataToXml(in.getConstant(), "jb-from", extra, " ");
    }
    if(in==null)
      from=" <jb-from>null</jb-from>"+TraceSession.nl;
  }
  
  /**
   * Method to set from string (element text to string)
   */
   
  public void setFrom(String val)
  {
    from=val;
  }

  /**
   * Method to get from
   */
   
  public String getFrom()
  {
    return from;
  }

  /**
   * Method to convert 'from' to XML, if required
   */
   
  public void setInput(Object input)
  {
    if(in!=null)
    {
      HashMap extra=new HashMap();
      if(in.getMessage()!=null)
        extra.put("message", TraceSession.toCdata(in.getMessage()));
      else if(in.getVariable()!=null)
        extra.put("variable", in.getVariable());
      else if(in.getConstant()!=null)
        extra.put("constant", TraceSession.toCdata(in.getConstant()));
      extra.put("type", in.getMessageType());
      if(in.getPart()!=null)
        extra.put("part", in.getPart());
      from=traceSession.dataToXml(input, "jb-from", extra, " ");
    }
    else
      from=" <jb-from>null</jb-from>"+TraceSession.nl;
  }
  
  /**
   * Method to set 'to' string (element text to string)
   */
   
  public void setTo(String val)
  {
    to=val;
  }

  /**
   * Method to get 'to' string
   */
   
  public String getTo()
  {
    return to;
  }

  /**
   * Method to convert 'to' to XML, if required
   */
   
  public void setOut(Object o)
  {
    if(out!=null)
    {
      HashMap extra=new HashMap();
      if(out.getMessage()!=null)
        extra.put("message", TraceSession.toCdata(out.getMessage()));
      else if(out.getVariable()!=null)
        extra.put("variable", out.getVariable());
      else if(out.getConstant()!=null)
        extra.put("constant", TraceSession.toCdata(out.getConstant()));
      extra.put("type", out.getMessageType());
      if(out.getPart()!=null)
        extra.put("part", out.getPart());
      to=traceSession.dataToXml(o, "jb-to", extra, " ");
    }
    else
      to=" <jb-to>null</jb-to>"+TraceSession.nl;
  }
  
  /**
   * Method to set result string (element text to string)
   */
   
  public void setResult(String val)
  {
    result=val;
  }

  /**
   * Method to get result string
   */
   
  public String getResult()
  {
    return result;
  }

  /**
   * Convert the output data to XML after end of method call, and 
   * set activity duration.
   */
   
  public void endFill(Object res)
  {
    if(out!=null)
    {
      result=traceSession.dataToXml(res, "jb-result", " ");
    }
    else
      result=" <jb-result>null</jb-result>"+TraceSession.nl;
    duration=System.currentTimeMillis()-timestamp;
  }

  /**
   * Convert assign trace object to XML format
   */

  public void toXml(String indent, PrintWriter output) throws Exception
  {
    if(skip)
      return;
    output.println("<exec-assign name=\""+name+"\">");
    commonToXml(indent, output);
    output.println(" <iterate>"+iterate+"</iterate>");
    if(from!=null)
      output.print(from);
    if(to!=null)
      output.print(to);
    if(result!=null)
      output.print(result);
    output.println(" <status>ok</status>");
    output.println(" <duration>"+duration+"</duration>");
    output.println("</exec-assign>");
    output.flush();
  }  
}
