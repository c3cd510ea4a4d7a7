package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

/**
 * Trace class for BPEL empty activity
 */

public class ExecEmpty extends Exec
{
  /**
   * Fill ExecEmpty object
   */
   
  public void fill(int parentSeq, int mySeq, String actName)
  {
    if(contextSequence>mySeq)
      skip=true; // Forward replaying
    containerSequence=parentSeq;
    sequence=mySeq;
    name=actName;
  }

  /**
   * Convert to XML format
   */

  public void toXml(String indent, PrintWriter output) throws Exception
  {
    if(skip)
      return;
    duration=System.currentTimeMillis()-timestamp;
    output.println("<exec-empty name=\""+name+"\">");
    commonToXml(indent, output);
    output.println(" <duration>"+duration+"</duration>");
    output.println("</exec-empty>");
    output.flush();
  }  
}
