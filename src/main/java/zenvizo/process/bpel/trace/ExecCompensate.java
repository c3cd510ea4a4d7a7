package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

/**
 * Trace class for BPEL compensate activity
 */

public class ExecCompensate extends Exec
{
  String scopeName;
  
  /**
   * Fill ExecCompensate object
   */
   
  public void fill(int parentSeq, int mySeq, String actName, String scName)
  {
    if(contextSequence>mySeq)
      skip=true; // Forward replaying
    containerSequence=parentSeq;
    sequence=mySeq;
    name=actName;
    if(!"null".equals(scName))
      scopeName=scName;
  }
  
  /**
   * Method to set scopeName 
   */
   
  public void setScopeName(String val)
  {
    scopeName=val;
  }

  /**
   * Method to get scopeName
   */
   
  public String getScopeName()
  {
    return scopeName;
  }


  /**
   * Convert compensate trace object to XML format
   */

  public void toXml(String indent, PrintWriter output) throws Exception
  {
    if(skip)
      return;
    duration=System.currentTimeMillis()-timestamp;
    output.println("<exec-compensate name=\""+name+"\">");
    commonToXml(indent, output);
    if(scopeName!=null)
      output.println(" <scope-name>"+scopeName+"</scope-name>");
    output.println(" <duration>"+duration+"</duration>");
    output.println("</exec-compensate>");
    output.flush();
  }  
}
